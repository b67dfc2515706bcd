/*
 * Supplies a Builder component made from the stored Context. Kind 0 uses helper d, 1 uses b, and
 * any other value uses e. Each get call invokes the helper again without caching the result.
 */
package androidx.media3.exoplayer.source.preload;

import android.content.Context;

import common.ObjectSupplier;

public final class f_2 implements ObjectSupplier {
    // Selects which context-based builder component is supplied.
    public final int kind;
    public final Context context;

    public f_2(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return DefaultPreloadManager.Builder.d(this.context);
            case 1:
                return DefaultPreloadManager.Builder.b(this.context);
            default:
                return DefaultPreloadManager.Builder.e(this.context);
        }
    }
}
