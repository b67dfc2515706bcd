/*
 * Plain holder of a session's label and creation time, with no behaviour.
 */
package app.ui;

public final class SessionInfo {
    public String label;
    public long createdAt;
}
