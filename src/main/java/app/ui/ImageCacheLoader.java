package app.ui;

import androidx.lifecycle.MutableLiveData;

/**
 * Shared poster cache state of the films screen: {@link #images} changes when cached posters
 * change, {@link #loadingState} tells whether posters are being loaded.
 */
public final class ImageCacheLoader {
    private static ImageCacheLoader instance;

    public final MutableLiveData<Object> images = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loadingState = new MutableLiveData<>(false);
    /** Cloud sync service role (u_2.c): the merger (k2) and the snapshot reader (MultiDispatcher). */
    public final Object merger;
    public final Object dispatcher;

    public ImageCacheLoader() {
        this(null, null);
    }

    public ImageCacheLoader(Object merger, Object dispatcher) {
        this.merger = merger;
        this.dispatcher = dispatcher;
    }

    public static synchronized ImageCacheLoader getInstance() {
        if (instance == null) {
            instance = new ImageCacheLoader();
        }
        return instance;
    }
}
