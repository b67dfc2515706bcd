package redeem;

import billing.RedeemListener;
import app.network.DeviceIdentity;
import errors.RedeemError;
import premium.VerificationCallback;
import premium.VerificationError;

/**
 * Stand-in for the client of the app's licence backend, the server that accepts redeem codes,
 * grants the one-time trial and confirms linked devices; that server can't be reached here.
 * It refuses everything with the error kinds the app handles: every code is NOT_FOUND, every
 * trial is refused, and every check of a linked code answers NOT_FOUND. Answers come at once, on
 * the caller's thread.
 */
public class RedeemClient {

    public void redeem(String code, DeviceIdentity identity, RedeemListener callback) {
        callback.onRedeemFailed(new RedeemError(RedeemErrorCode.NOT_FOUND, null));
    }

    /** The refusal, or null once the trial is granted. */
    public RedeemError activateTrial(DeviceIdentity identity) {
        return new RedeemError(RedeemErrorCode.UNKNOWN, "trial refused by the licence server");
    }

    public void verify(String code, DeviceIdentity identity, VerificationCallback callback) {
        callback.onVerificationFailed(VerificationError.NOT_FOUND);
    }
}
