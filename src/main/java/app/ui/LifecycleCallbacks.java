/*
 * Interface with two no-argument callbacks, onStart2 and onStop2, for implementers.
 */
package app.ui;

public interface LifecycleCallbacks {
    void onStart2();
    void onStop2();
}
