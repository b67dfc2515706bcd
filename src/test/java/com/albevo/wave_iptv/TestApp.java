package com.albevo.wave_iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.billing.BillingManager;
import app.data.GroupCacheStore;
import app.session.SessionManager2;

/** What the tests share: fresh app singletons and database work off the main thread. */
public final class TestApp {
    private TestApp() {
    }

    /** Billing set to paid, by test code alone (the billing stand-in answers unpaid). */
    public static void paid(Context context) {
        context.getSharedPreferences("SubscriptionPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("remotePremiumActive", true).putBoolean("isLifetimePremium", true).commit();
    }

    /**
     * The database, the session, the group locks' store, billing, the view-model factory (which keep the first test's application), WorkManager
     * and its start-up, and the local broadcasts are singletons that outlive a test: drops them so that the next test
     * starts afresh.
     */
    public static void reset() throws Exception {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        for (Class<?> c : new Class<?>[]{AppDatabase.class, SessionManager2.class, BillingManager.class,
                ViewModelProvider.AndroidViewModelFactory.class, WorkManagerImpl.class, AppInitializer.class, LocalBroadcastManager.class,
                GroupCacheStore.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** The update service that the settings screen binds, as the system would hand it over. */
    public static ServiceController<UpdateService> bindUpdateService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UpdateService.class);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        return service;
    }

    /** A profile, as the profile screen stores it. */
    public static long user(AppDatabase db, String name) {
        UserEntity user = new UserEntity();
        user.name = name;
        user.createdAt = new Date();
        return db.userDao().insert(user);
    }

    /** A playlist of the profile, not stored yet: its name, type, server and whether it is the active one. */
    public static PlaylistEntity playlist(long owner, String name, String type, String serverUrl, boolean active) {
        PlaylistEntity playlist = new PlaylistEntity();
        playlist.userOwnerId = owner;
        playlist.name = name;
        playlist.type = type;
        playlist.serverUrl = serverUrl;
        playlist.isActive = active;
        return playlist;
    }

    /** Lets the main looper and the screen's worker threads run until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Room refuses queries on the main thread, which is the test's thread here. */
    public static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
