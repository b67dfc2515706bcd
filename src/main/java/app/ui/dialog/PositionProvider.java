package app.ui.dialog;

/** Gives the list position a dialog scrolls to when it shows (the selected row), or -1. */
public interface PositionProvider {
    int getPosition();
}
