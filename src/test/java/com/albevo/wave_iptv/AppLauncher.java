/*
 * Runs the app from its launch intent under Robolectric and prints what the front activity shows;
 * it is a manual tool, not a check. start() opens the launch activity. For each key from the keys
 * property, it sends a down and an up event, idles the main looper and follows any activity that
 * was started. open() and follow() call each other, so a chain of started activities is followed
 * to its end. The final screen is printed as a tree of visible views, with their resource names
 * and texts.
 */
package com.albevo.wave_iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part and no more. Boots the application and the launcher activity
 * under Robolectric, lets the main looper run, follows the activities that are started and prints
 * what the screen shows. Keys to send: -Dkeys=DPAD_DOWN,DPAD_CENTER,... (KeyEvent names without KEYCODE_).
 * Not matched by surefire's default includes: run with  mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(launch);
        // With no keys property, the default "" splits into one empty entry, which is skipped, so
        // only the launch screen is printed.
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle();
            System.out.println("key " + key);
            activity = follow(activity);
        }
        print(activity);
    }

    private static Activity open(Intent intent) throws Exception {
        // The activity class is loaded by name from the intent's component, so only intents with
        // an explicit component reach here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return follow(activity);
    }

    /** Follows the chain of started activities to the one in front. */
    private static Activity follow(Activity activity) throws Exception {
        // Starts made through the application are checked before starts made through the activity;
        // no intent, or one without a component, ends the chain.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? activity : open(next);
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within 5 s of simulated time, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    private static void print(Activity activity) {
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName());
        View focused = activity.getCurrentFocus();
        System.out.println("Focused:     " + (focused == null ? "none" : describe(focused)));
        dump(activity.getWindow().getDecorView(), "");
    }

    private static void dump(View v, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + describe(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String describe(View v) {
        String id = "";
        try {
            // Only ids with a nonzero top byte, the package part of a resource id, are looked up,
            // since generated ids have none; a failed lookup just leaves the name out.
            if (v.getId() > 0 && (v.getId() >>> 24) != 0) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception ignored) {
        }
        String text = v instanceof TextView ? "  \"" + ((TextView) v).getText() + "\"" : "";
        return v.getClass().getSimpleName() + id + text;
    }
}
