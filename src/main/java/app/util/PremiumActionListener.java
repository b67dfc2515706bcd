package app.util;

/**
 * What a premium gate or a message calls back: the action once access is granted (or the message
 * closed), and the refusal when a free user closes the premium overlay instead.
 */
public interface PremiumActionListener {
    void onActionClick();

    default void onPremiumDenied() {
    }
}
