package callbacks;

import android.view.View;

/** Told when the user chooses one result of a list. */
public interface ResultListener {
    void onResultClick(View view, Object result);
}
