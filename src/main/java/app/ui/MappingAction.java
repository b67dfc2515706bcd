package app.ui;

/** A button of the remote mapping screen; RESET puts every key back to its default. */
public final class MappingAction {
    public static final int RESET = 0;

    public final int type;

    public MappingAction(int type) {
        this.type = type;
    }
}
