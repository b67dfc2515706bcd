/*
 * Holds an ApplicationComponentManager built when the object is constructed and hands out its
 * generated component. onCreate first runs a one-time injection step, which casts the generated
 * component and this instance to their concrete types, and then runs the framework's onCreate.
 */
package com.albevo.wave_iptv;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;

import app.listener.DelegatingHandler;

import dagger.hilt.internal.GeneratedComponentManagerHolder;

import app.ui.Listener;

public abstract class Hilt_MyApplication extends Application implements GeneratedComponentManagerHolder {

    /**
     * Set on the first call to hiltInternalInject, so any later call does nothing.
     */
    private boolean injected = false;

    private final ApplicationComponentManager componentManager =
            new ApplicationComponentManager(new DelegatingHandler(this, 14));

    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    public void hiltInternalInject() {
        if (!injected) {
            injected = true;
            Listener component = (Listener) generatedComponent();
            MyApplication application = (MyApplication) this;
            component.getClass();
        }
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the component is fetched before the base Application's
        // own startup.
        hiltInternalInject();
        super.onCreate();
    }
}
