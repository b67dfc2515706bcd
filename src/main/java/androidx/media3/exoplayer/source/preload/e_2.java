/*
 * Supplies one DefaultPreloadManager.Builder component, created from the stored source by the
 * Builder helper that kind selects. Nothing is built until get is called. The source must be of
 * the type that kind expects, or the cast in get fails.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import common.ObjectSupplier;

public final class e_2 implements ObjectSupplier {
    // Selects which builder component is supplied.
    public final int kind;
    /**
     * Kind 0 expects a LoadControl, 1 a RenderersFactory, 2 a BandwidthMeter, and any other value
     * a MediaSource.Factory.
     */
    public final Object source;

    public e_2(Object obj, int i) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return DefaultPreloadManager.Builder.f((LoadControl) this.source);
            case 1:
                return DefaultPreloadManager.Builder.g((RenderersFactory) this.source);
            case 2:
                return DefaultPreloadManager.Builder.a((BandwidthMeter) this.source);
            default:
                return DefaultPreloadManager.Builder.c((MediaSource.Factory) this.source);
        }
    }
}
