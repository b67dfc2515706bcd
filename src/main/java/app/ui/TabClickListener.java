package app.ui;

/** The host of a tab list shown by SelectableAdapter in tab mode (a Fragment). */
public interface TabClickListener {
}
