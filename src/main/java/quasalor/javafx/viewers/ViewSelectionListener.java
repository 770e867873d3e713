/*
 * Generic single-method callback that is handed a value of type T.
 */
package quasalor.javafx.viewers;

public interface ViewSelectionListener<T> {
	void selectionChanged(T view);
}
