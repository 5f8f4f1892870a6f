/*
 * Names the three AppDialog buttons passed to a ButtonCallback.
 */
package unnamed;

/**
 * The AppDialog button that was pressed.
 */
public enum DialogButton {
    POSITIVE, NEUTRAL, NEGATIVE
}
