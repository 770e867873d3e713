/*
 * Lets an editor pass new data and a change kind to one registered listener; calls with null data
 * or no listener do nothing, and dispose clears the listener.
 */
package quasalor.javafx.editors;

public abstract class NotifyingEditor<T> extends AbstractEditor<T> {

	protected EditorUpdateListener<Object> updateListener;

	protected void notifyEditorUpdateListener(Object newData, NotifyType type) {
		if (updateListener != null  &&  newData != null) {
			updateListener.updated(newData, type);
		}
	}

	public void setEditorUpdateListener(EditorUpdateListener<Object> listener) {
		updateListener = listener;
	}

	@Override
	protected void doDispose() {
		updateListener = null;
	}
}
