package billing;

/** Carries the billing manager to the answer of a device revocation. */
public final class BillingCallback {
    public final Object target;

    public BillingCallback(Object target) {
        this.target = target;
    }
}
