package androidx.media3.exoplayer.video;

import common.ObjectSupplier;

/**
 * Returns the result of ReflectiveDefaultVideoFrameProcessorFactory.a() on each get call.
 */
public final class i_2 implements ObjectSupplier {
    @Override
    public final Object get() {
        return PlaybackVideoGraphWrapper.ReflectiveDefaultVideoFrameProcessorFactory.a();
    }
}
