package premium;

import java.util.Map;

/** The licence backend's answer when a linked code is checked again. */
public interface VerificationCallback {
    void onVerified(Map<String, Object> result);

    void onVerificationFailed(VerificationError error);
}
