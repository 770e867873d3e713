/*
 * Receives the request to close a given view.
 */
package quasalor.javafx.viewers;

public interface CloseListener {

	void closeView(IView<?> view);
}
