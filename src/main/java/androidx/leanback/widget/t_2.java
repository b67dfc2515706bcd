package androidx.leanback.widget;

import com.google.firebase.functions.FirebaseFunctionsException;

/**
 * App class the minifier put in this package: why a cloud sync step failed. a counts from 1:
 * 1 invalid code, 2 expired code, 3 too many tries, 4 not signed in or not allowed, 5 not premium,
 * 6 network, 7 anything else.
 */
public final class t_2 {
    public static final int INVALID_CODE = 1;
    public static final int EXPIRED = 2;
    public static final int RATE_LIMITED = 3;
    public static final int PERMISSION = 4;
    public static final int NOT_PREMIUM = 5;
    public static final int NETWORK = 6;
    public static final int UNKNOWN = 7;

    public final int a;

    public t_2(int kind) {
        a = kind;
    }

    /** An error of unknown cause. */
    public static t_2 c() {
        return new t_2(UNKNOWN);
    }

    /** The kind of a failed Cloud Functions call, from the code the backend answered. */
    public static t_2 from(Exception error) {
        if (!(error instanceof FirebaseFunctionsException)) {
            return c();
        }
        switch (((FirebaseFunctionsException) error).getCode()) {
            case NOT_FOUND:
            case INVALID_ARGUMENT:
                return new t_2(INVALID_CODE);
            case DEADLINE_EXCEEDED:
                return new t_2(EXPIRED);
            case RESOURCE_EXHAUSTED:
                return new t_2(RATE_LIMITED);
            case PERMISSION_DENIED:
            case UNAUTHENTICATED:
                return new t_2(PERMISSION);
            case FAILED_PRECONDITION:
                return new t_2(NOT_PREMIUM);
            case UNAVAILABLE:
                return new t_2(NETWORK);
            default:
                return c();
        }
    }
}
