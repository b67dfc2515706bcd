package billing;

import errors.RedeemError;

/**
 * The redeem field's state: 1 idle, 2 sending, 3 accepted, 4 refused (with its error).
 */
public final class RedeemState {
    public final int status;
    public final RedeemError error;

    public RedeemState(int status, RedeemError error) {
        this.status = status;
        this.error = error;
    }
}
