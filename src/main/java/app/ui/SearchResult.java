package app.ui;

/**
 * One result of the global search: a film, a series, a channel or a programme, with what the
 * result card shows. type is "film", "serie", "channel" or "program"; item is the entity.
 */
public class SearchResult {
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String type;
    public Object item;

    /** The entity, as the search list's film loader (DispatchRunnable) reads it. */
    public Object getData() {
        return item;
    }
}
