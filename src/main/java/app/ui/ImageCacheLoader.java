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

    public static synchronized ImageCacheLoader getInstance() {
        if (instance == null) {
            instance = new ImageCacheLoader();
        }
        return instance;
    }
}
