package ui;

/**
 * Host of a GroupVisibilityListFragment, told where the focus went inside the list.
 */
public interface VisibilityInteractionListener {
    void updateFocusState();
}
