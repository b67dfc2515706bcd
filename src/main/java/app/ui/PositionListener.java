/*
 * Callback interface with a single method that reports a selected position as an int.
 */
package app.ui;

public interface PositionListener {
    void onPositionSelected(int position);
}
