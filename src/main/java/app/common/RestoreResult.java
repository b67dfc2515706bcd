package app.common;

/**
 * Outcome of a restored backup: the session it was made in (rangeStart: the active user id,
 * rangeEnd: the active playlist id, -1 when none) and how many tables it brought back.
 */
public final class RestoreResult {
    public final long rangeStart;
    public final long rangeEnd;
    public final int tableCount;

    public RestoreResult(long rangeStart, long rangeEnd, int tableCount) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.tableCount = tableCount;
    }
}
