/*
 * Lets a caller ask whether the implementing object is currently active.
 */
package app.ui;

public interface ActiveStateProvider {
    boolean isActive();
}
