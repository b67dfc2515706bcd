/*
 * Value type that pairs a threshold in milliseconds with a scroll duration in milliseconds.
 * Equality and the hash use both fields, and toString renders them as Stage(thresholdMs=...,
 * scrollDurationMs=...).
 */
package app.ui;

import app.text.LogMessageBuilder;


public final class ScrollStage {
    public final long thresholdMs;
    public final long scrollDurationMs;

    public ScrollStage(long thresholdMs, long scrollDurationMs) {
        this.thresholdMs = thresholdMs;
        this.scrollDurationMs = scrollDurationMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScrollStage)) {
            return false;
        }
        ScrollStage stage = (ScrollStage) other;
        if (this.thresholdMs != stage.thresholdMs) {
            return false;
        }
        return this.scrollDurationMs == stage.scrollDurationMs;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the threshold's hash plus the duration's hash. For example, a
        // threshold of 500 and a duration of 200 give 500*31 + 200 = 15700.
        int thresholdMsHash = Long.hashCode(this.thresholdMs) * 31;
        return Long.hashCode(this.scrollDurationMs) + thresholdMsHash;
    }

    @Override
    public final String toString() {
        return LogMessageBuilder.build(new StringBuilder("Stage(thresholdMs=").append(this.thresholdMs).append(", scrollDurationMs="), this.scrollDurationMs, ")");
    }
}
