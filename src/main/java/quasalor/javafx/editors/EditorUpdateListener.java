/*
 * Callback that receives new editor data together with the kind of change.
 */
package quasalor.javafx.editors;

public interface EditorUpdateListener<T> {

	void updated(T newData, NotifyType type);
}
