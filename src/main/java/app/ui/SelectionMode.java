/*
 * Enum whose only value is SELECTION; it carries no fields.
 */
package app.ui;

public enum SelectionMode {
    SELECTION
}
