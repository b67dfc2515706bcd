package app.ui;

/** Follow-up run once the films drawer has shown a newly loaded group list. */
public interface GroupsLoadedTask extends Runnable {
}
