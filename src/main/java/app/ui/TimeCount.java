/*
 * A mutable holder that pairs an int count with a long timestamp.
 */
package app.ui;

public final class TimeCount {
    public int count;
    public long timestamp;
}
