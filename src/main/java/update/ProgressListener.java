package update;

public interface ProgressListener {
    /**
     * UpdateSync reports percent values between 20 and 60 through this.
     */
    void onProgress(int percent, String message);

    default boolean isCancelled() {
        return false;
    }

    default void onItemState(String status, boolean isSuccess) {
    }

    /**
     * Called once when an update ends, with its final message.
     */
    default void onComplete(String message, boolean success) {
    }

    /**
     * True while the work may go on; the opposite of isCancelled.
     */
    default boolean shouldContinue() {
        return !isCancelled();
    }

    default boolean isActive() {
        return !isCancelled();
    }
}
