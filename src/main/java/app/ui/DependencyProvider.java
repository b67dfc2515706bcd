package app.ui;

import app.contract.ListenerContract;
import app.lazy.LazyProvider;
import app.lazy.LazyProviders;
import app.provider.IndexedProvider;

/**
 * Holds six lazy providers built around this object. Each wraps an IndexedProvider with its own
 * index, and 0 to 5 are each used once.
 */
public final class DependencyProvider implements Listener, ListenerContract {
    public final dagger.hilt.android.internal.modules.ApplicationContextModule emojiConfig;
    public final LazyProvider metadataLoader;
    public final LazyProvider glyphChecker;
    public final LazyProvider emojiCompat;
    public final LazyProvider spanFactory;
    public final LazyProvider typefaceCache;
    public final LazyProvider configuration;

    public DependencyProvider(dagger.hilt.android.internal.modules.ApplicationContextModule emojiConfig) {
        this.emojiConfig = emojiConfig;
        metadataLoader = LazyProviders.of(new IndexedProvider(this, 4));
        glyphChecker = LazyProviders.of(new IndexedProvider(this, 3));
        emojiCompat = LazyProviders.of(new IndexedProvider(this, 2));
        spanFactory = LazyProviders.of(new IndexedProvider(this, 1));
        typefaceCache = LazyProviders.of(new IndexedProvider(this, 5));
        configuration = LazyProviders.of(new IndexedProvider(this, 0));
    }
}
