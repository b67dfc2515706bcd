package billing;

import errors.RedeemError;

import java.util.Map;

/** The licence backend's answer to a redeem request. */
public interface RedeemListener {
    /** result holds "ownerUid", "expiryMillis" (absent for lifetime) and "lifetime". */
    void onRedeemed(Map<String, Object> result);

    void onRedeemFailed(RedeemError error);
}
