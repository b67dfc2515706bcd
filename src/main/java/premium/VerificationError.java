package premium;

/**
 * Why the licence backend did not confirm a linked code. The first five clear premium on this
 * device; COOLDOWN only asks to wait; the rest leave the state as it is.
 */
public enum VerificationError {
    PERMISSION_DENIED,
    NOT_FOUND,
    EXPIRED,
    DEVICE_MISMATCH,
    INVALID_RESPONSE,
    COOLDOWN,
    NETWORK_ERROR,
    UNKNOWN
}
