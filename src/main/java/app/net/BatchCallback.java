/*
 * Callback that receives one batch list along with its processed and accepted counts.
 */
package app.net;

import java.util.ArrayList;

public interface BatchCallback {
    void onBatch(ArrayList batch, int processed, int accepted);
}
