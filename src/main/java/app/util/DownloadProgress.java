package app.util;

import android.content.Context;

/**
 * How far a programme has run: whether it is on now and its progress in percent, with the
 * catch-up offset applied to its times.
 */
public final class DownloadProgress {
    public final long start;
    public final long end;
    /** The programme is on now. */
    public final boolean active;
    /** 0..100. */
    public final int progress;

    private DownloadProgress(long start, long end, long now) {
        this.start = start;
        this.end = end;
        this.active = now >= start && now < end;
        this.progress = end > start ? (int) Math.max(0L, Math.min(100L, (now - start) * 100L / (end - start))) : 0;
    }

    /** The progress of the programme from startMillis to endMillis now; null when a time is unset. */
    public static DownloadProgress compute(Context context, long startMillis, long endMillis) {
        if (startMillis <= 0 || endMillis <= 0) return null;
        return new DownloadProgress(AppUtils.applyCatchupOffset(context, startMillis),
                AppUtils.applyCatchupOffset(context, endMillis), System.currentTimeMillis());
    }

    public boolean isActive() {
        return active;
    }

    public boolean isValid() {
        return end > start;
    }
}
