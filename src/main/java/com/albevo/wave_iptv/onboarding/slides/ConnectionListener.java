package com.albevo.wave_iptv.onboarding.slides;

/** The screen hosting the connection slides: told how the user connects. */
public interface ConnectionListener {
    /** "url", "xtream" or "qr". */
    void onConnectionSelected(String method);

    default void onConnectionFailed(String error) {
    }

    /** A playlist address (and its optional guide address) received through the QR code. */
    default void onQRCodeDataReceived(String url, String epgUrl) {
    }
}
