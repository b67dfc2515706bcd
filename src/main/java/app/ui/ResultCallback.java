/*
 * One-method callback that receives an ActivityResult through deliver.
 */
package app.ui;

public interface ResultCallback {
    void deliver(androidx.activity.result.ActivityResult result);
}
