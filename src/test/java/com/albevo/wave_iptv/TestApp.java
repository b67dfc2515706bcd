package com.albevo.wave_iptv;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

import app.session.SessionManager2;

/** What the tests share: fresh app singletons and database work off the main thread. */
public final class TestApp {
    private TestApp() {
    }

    /** The database and the session are singletons that outlive a test: closes them so that the next test starts afresh. */
    public static void reset() throws Exception {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        for (Class<?> c : new Class<?>[]{AppDatabase.class, SessionManager2.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Room refuses queries on the main thread, which is the test's thread here. */
    public static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
