package app.provider;

import javax.inject.Provider;

import app.ui.DependencyProvider;

/**
 * The application component's switching provider: one class serves every binding, chosen by
 * its index. Index 6 builds the OpenSubtitles repository; no other index has an instance to
 * build.
 */
public final class IndexedProvider implements Provider<Object> {
    public final DependencyProvider component;
    public final int index;

    public IndexedProvider(DependencyProvider component, int index) {
        this.component = component;
        this.index = index;
    }

    @Override
    public Object get() {
        if (index == 6) {
            return new ra.RepositoryRef(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(component.emojiConfig));
        }
        throw new AssertionError(index);
    }
}
