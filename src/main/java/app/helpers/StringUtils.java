package app.helpers;

/**
 * Message classes of a failed parental PIN check (PinCheckResult.resultCode): 1 no PIN set,
 * 2 PIN inactive, 3 wrong PIN, 4 any other failure.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static int classifyResult(int resultCode) {
        switch (resultCode) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 4;
        }
    }
}
