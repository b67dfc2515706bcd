package app.network;

import android.os.Build;

import java.util.HashMap;

/**
 * This device as the licence backend knows it: a stable id and the short hash shown to the user.
 */
public final class DeviceIdentity {
    public final String deviceId;
    public final String deviceHash;
    /** What the device is, as cloud sync pairing tells the backend. */
    public final HashMap<String, Object> deviceInfo = new HashMap<>();

    public DeviceIdentity(String deviceId, String deviceHash) {
        this.deviceId = deviceId;
        this.deviceHash = deviceHash;
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("sdk", Build.VERSION.SDK_INT);
    }
}
