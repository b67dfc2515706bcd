package ui;

/**
 * Sort state of a group's channel list in the channel visibility screen: the stored order, A to Z
 * or Z to A.
 */
public enum FilterState {
    NONE,
    ALPHA_ASC,
    ALPHA_DESC
}
