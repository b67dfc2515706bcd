package com.albevo.wave_iptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ui.DispatchRunnable;
import app.util.AppUtils;
import app.util.ZoneGuard;

/**
 * The application. Keeps the instance for code that has no context at hand, and runs the
 * deferred initialisation once the main looper is free.
 */
public class MyApplication extends Hilt_MyApplication {

    public static volatile MyApplication instanceRef;

    public static Context appContext() {
        return instanceRef.getApplicationContext();
    }

    public static void runDeferredInit(MyApplication application) {
        ZoneGuard.INSTANCE.initThreeTen(application);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanceRef = this;
        AppUtils.detectTvDevice(this);
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this, 5));
    }
}
