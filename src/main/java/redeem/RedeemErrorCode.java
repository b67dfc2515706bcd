package redeem;

/**
 * Why the licence backend refused a code. The order is the one the subscription screen maps to
 * its messages: invalid, not found, revoked, quota, expired, cooldown, then any other.
 */
public enum RedeemErrorCode {
    INVALID_FORMAT,
    NOT_FOUND,
    REVOKED,
    QUOTA_EXCEEDED,
    EXPIRED,
    TOO_MANY_ATTEMPTS,
    UNKNOWN
}
