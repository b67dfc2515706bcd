package app.data;

/**
 * Outcome of a parental PIN check. resultCode: 1 match, 2 no PIN set, 3 PIN inactive, 4 wrong PIN,
 * 5 error.
 */
public final class PinCheckResult {
    public final boolean valid;
    public final int resultCode;

    public PinCheckResult(boolean valid, int resultCode) {
        this.valid = valid;
        this.resultCode = resultCode;
    }
}
