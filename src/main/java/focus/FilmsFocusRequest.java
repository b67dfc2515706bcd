package focus;

/** A request to move focus on the films screen (host), run by androidx.activity.DispatchRunnable kind 27. */
public final class FilmsFocusRequest {
    public final Object host;

    public FilmsFocusRequest(Object host) {
        this.host = host;
    }
}
