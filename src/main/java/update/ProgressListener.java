package update;

public interface ProgressListener {
    /**
     * UpdateSync reports percent values between 20 and 60 through this.
     */
    void onProgress(int percent, String message);
    boolean isCancelled();
    void onItemState(String status, boolean isSuccess);
}
