package core;

/** Process-wide state shared by the screens: whether the network was reachable at the last check. */
public final class AppState {
    public static volatile boolean networkConnected = true;

    private AppState() {
    }
}
