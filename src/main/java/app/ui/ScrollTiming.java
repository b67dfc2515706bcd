/*
 * Immutable value pairing a scroll duration with a focus delay, both longs, with equality, hashing
 * and text all built from the two fields.
 */
package app.ui;

import app.text.LogMessageBuilder;

public final class ScrollTiming {
    public final long scrollDurationMs;
    public final long focusDelayMs;

    public ScrollTiming(long scrollDurationMs, long focusDelayMs) {
        this.scrollDurationMs = scrollDurationMs;
        this.focusDelayMs = focusDelayMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ScrollTiming)) return false;
        ScrollTiming that = (ScrollTiming) other;
        // Equal only when both fields match exactly.
        if (this.scrollDurationMs != that.scrollDurationMs) return false;
        return this.focusDelayMs == that.focusDelayMs;
    }

    @Override
    public final int hashCode() {
        // Combines the two long hashes as 31 times the first plus the second; for 300 and 100,
        // which hash to themselves, the result is 9400.
        int result = Long.hashCode(this.scrollDurationMs);
        result = result * 31 + Long.hashCode(this.focusDelayMs);
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ScrollTiming(scrollDurationMs=");
        sb.append(this.scrollDurationMs);
        sb.append(", focusDelayMs=");
        // The focus delay and closing parenthesis are appended through LogMessageBuilder.build,
        // which returns the finished string.
        return LogMessageBuilder.build(sb, this.focusDelayMs, ")");
    }
}
