package app.avatar;

/** Told which avatar (a drawable resource id) the user picked in SelectableAdapter. */
public interface AvatarSelectionListener {
    void onItemSelected(int avatarResId);
}
