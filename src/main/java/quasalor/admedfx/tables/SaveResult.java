/*
 * Outcomes a save operation can report back to its caller.
 */
package quasalor.admedfx.tables;

public enum SaveResult {
    SUCEEDED,
    SUCCEDED_NEW_INSTANCE,
    FAILED,
    DUPLICATE_ERROR,
    HAS_CHANGED;
}
