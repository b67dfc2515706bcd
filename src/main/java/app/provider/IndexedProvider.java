package app.provider;

import javax.inject.Provider;

import app.ui.DependencyProvider;

/**
 * The application component's switching provider: one class serves every binding, chosen by
 * its index. The component declares no binding that any class injects, so no index has an
 * instance to build.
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
        throw new AssertionError(index);
    }
}
