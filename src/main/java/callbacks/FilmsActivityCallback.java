package callbacks;

/** Refreshes the films screen (host) and its selection, run by androidx.activity.DispatchRunnable kind 28. */
public final class FilmsActivityCallback {
    public final Object host;

    public FilmsActivityCallback(Object host) {
        this.host = host;
    }
}
