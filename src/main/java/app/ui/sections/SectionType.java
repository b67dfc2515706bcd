package app.ui.sections;

/** Kinds of rows in a section of the remote mapping screen, in focus order. */
public enum SectionType {
    OPTION,
    ACTION
}
