package quasalor.javafx.editors;

import quasalor.javafx.viewers.IView;

public interface IEditor<T> extends IView<T> {

	/**
	 * Convenience enum used as a return type for editors when asked to save
	 * their content.
	 * <p>
	 * This is mainly to alert the caller if an editor has performed the save
	 * on another thread and therefore may not have saved the data by the time
	 * that call returns. This way the caller does not unfairly update the
	 * saved version of the data for the editor.
	 */
	enum EditorSaveResult {
		SAVED,
		SAVING_ON_THREAD,
		NOT_SAVED, // may or may not be error !
		ERROR,
	}

	/**
	 * Returns whether the change took effect; UnlockPrompt swaps the padlock icon only on true.
	 */
	public boolean setEditable(boolean  allow);

	public boolean isEditable();

	public boolean isReadOnly();

	public boolean isDirty();

	/**
	 * MultipleViewer counts SAVED and SAVING_ON_THREAD alike as saved.
	 */
	public EditorSaveResult save();

	/** If the editor can load multiple classes of data, this method is called when the second data
	 * class is to be displayed.
	 * @param data {@literal non-null} object of the second class expected.
	 */
	public default void switchData(T data) { }

}
