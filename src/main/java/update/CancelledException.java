/*
 * Unchecked exception whose message is always the fixed cancellation text.
 */
package update;

public final class CancelledException extends RuntimeException {
    public CancelledException() {
        super("Update cancelled");
    }
}
