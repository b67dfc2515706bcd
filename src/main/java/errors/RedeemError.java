package errors;

import redeem.RedeemErrorCode;

/**
 * A refused redeem: its kind and, for kinds without a message of their own, the text to show.
 */
public final class RedeemError {
    public final RedeemErrorCode kind;
    public final String message;

    public RedeemError(RedeemErrorCode kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    @Override
    public String toString() {
        return "RedeemError(" + kind + (message != null ? ", " + message : "") + ")";
    }
}
