package app.ui;

/** Partial-bind payloads of the group management list. */
public enum GroupPayload {
    /** Only the selected row changed. */
    SELECTION
}
