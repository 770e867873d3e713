/*
 * Kinds of change reported to an EditorUpdateListener.
 */
package quasalor.javafx.editors;

public enum NotifyType {

	ADD,
	REMOVE,
	UPDATE,
	OPEN_OTHER,

}
