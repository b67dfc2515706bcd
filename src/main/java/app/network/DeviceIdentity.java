package app.network;

/**
 * This device as the licence backend knows it: a stable id and the short hash shown to the user.
 */
public final class DeviceIdentity {
    public final String deviceId;
    public final String deviceHash;

    public DeviceIdentity(String deviceId, String deviceHash) {
        this.deviceId = deviceId;
        this.deviceHash = deviceHash;
    }
}
