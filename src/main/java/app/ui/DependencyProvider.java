/*
 * Holds the application context module and seven lazily built providers. Each provider wraps an
 * IndexedProvider in DoubleCheck, so each object is created once and then reused. Only the
 * subtitle repository provider is exposed through an interface method.
 */
package app.ui;

import app.contract.ListenerContract;
import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import app.provider.IndexedProvider;

public final class DependencyProvider implements Listener, ListenerContract, AppComponent {
    public final dagger.hilt.android.internal.modules.ApplicationContextModule emojiConfig;
    public final Provider<Object> metadataLoader;
    public final Provider<Object> glyphChecker;
    public final Provider<Object> emojiCompat;
    public final Provider<Object> spanFactory;
    public final Provider<Object> typefaceCache;
    public final Provider<Object> configuration;
    /** The OpenSubtitles repository (ra.RepositoryRef), index 6. */
    public final Provider<Object> subtitleRepositoryProvider;

    public DependencyProvider(dagger.hilt.android.internal.modules.ApplicationContextModule emojiConfig) {
        this.emojiConfig = emojiConfig;
        // The only thing that differs between these IndexedProviders is the index, so swapping two
        // numbers swaps what the two fields yield. DoubleCheck.provider memoizes the first result
        // under a lock, so threads that race on the first get() receive the same instance.
        metadataLoader = DoubleCheck.provider(new IndexedProvider(this, 4));
        glyphChecker = DoubleCheck.provider(new IndexedProvider(this, 3));
        emojiCompat = DoubleCheck.provider(new IndexedProvider(this, 2));
        spanFactory = DoubleCheck.provider(new IndexedProvider(this, 1));
        typefaceCache = DoubleCheck.provider(new IndexedProvider(this, 5));
        configuration = DoubleCheck.provider(new IndexedProvider(this, 0));
        subtitleRepositoryProvider = DoubleCheck.provider(new IndexedProvider(this, 6));
    }

    @Override
    public Provider<Object> getSubtitleRepositoryProvider() {
        return subtitleRepositoryProvider;
    }
}
