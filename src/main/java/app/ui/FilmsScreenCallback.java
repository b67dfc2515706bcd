package app.ui;

/** The films screen as the poster grid sees it: a chosen item is opened there. */
public interface FilmsScreenCallback {
    void openItem(Object item);
}
