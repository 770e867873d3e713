/*
 * An editable ComboBox that narrows its drop-down as the user types. On each key release, the
 * editor text (leading spaces stripped) is matched case-insensitively against each item's
 * toString, by prefix or by substring depending on the filter mode. The matches then replace the
 * shown items. The full list is kept in a field that an items listener updates, and the
 * isFiltering flag blocks that update while the filtered list is being set.
 */
package quasalor.javafx;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

public class AutoCompleteCombo<T> extends ComboBox<T>
{
	public enum AutoCompleteMode
	{
		STARTS_WITH, CONTAINING
	}

	private ObservableList<T> data;

	private AutoCompleteMode filterMode = AutoCompleteMode.STARTS_WITH;

	/**
	 * True only while the filtered list is being installed, so the items listener keeps data
	 * pointing at the full list.
	 */
	private boolean isFiltering = false;

	public AutoCompleteCombo()
	{
		setEditable(true);

		// Keep the full item list; filtered lists set while filtering must not replace it
		itemsProperty().addListener((ob, ov, newList) -> data = isFiltering ? data : newList);
		data = getItems();

		addEventHandler(KeyEvent.KEY_RELEASED, (event) -> autoComplete(event));
		// Pressing hides the popup, and the matching release reopens it through autoComplete when
		// there are matches.
		addEventHandler(KeyEvent.KEY_PRESSED, (event) -> hide());
	}

	public AutoCompleteCombo(ObservableList<T> items, AutoCompleteMode mode)
	{
		this();
		setItems(items);
		filterMode = mode;
	}

	public void setNullStringConverter()
	{
		setConverter(new StringConverter<T>()
		{
			@Override
			public T fromString(String text)
			{
				T current = getValue();
				// Text that differs from the current value's string yields null rather than a new
				// item, which clears the value.
				if (current != null && current.toString().equals(text))
				{
					return current;
				} else
					return null;
			}

			@Override
			public String toString(T obj)
			{
				return obj == null ? null : obj.toString();
			}
		});
	}

	private void autoComplete(KeyEvent KE)
	{
		switch (KE.getCode())
		{
			// Deletions fall through to filtering just like typed characters.
			case BACK_SPACE:
			case DELETE:
				break;
			// DOWN opens the popup and then falls through to return, so it does no filtering.
			case DOWN:
				if (!isShowing())
					show();
			case TAB:
			case END:
			case HOME:
			case LEFT:
			case RIGHT:
				return;
			// Passing -1 puts the caret at the end of the text.
			case UP:
				moveCaret(-1);
				return;
			default:
				// Shortcut combinations such as copy leave the list unchanged.
				if (KE.isShortcutDown())
					return;
		}

		int caretPos = getEditor().getCaretPosition();
		String editorText = getEditor().getText();

		if (editorText == null)
			return;

		editorText = editorText.stripLeading();
		String filterText = editorText.toLowerCase();
		List<T> filteredList;

		if (data == null)
		{
			filteredList = Collections.emptyList();
		} else
		{
			Predicate<? super T> filterCondition;
			if (filterMode.equals(AutoCompleteMode.STARTS_WITH))
			{
				// With the text "ap", STARTS_WITH keeps "Apple" but not "Grape", while CONTAINING
				// keeps both.
				filterCondition = (item) -> item.toString().toLowerCase()
						.startsWith(filterText);
			} else
			{
				filterCondition = (item) -> item.toString().toLowerCase()
						.contains(filterText);
			}

			filteredList = data.stream()
					.filter(filterCondition)
					.collect(Collectors.toList());
		}

		isFiltering = true;

		setItems(FXCollections.observableArrayList(filteredList));
		// Writes back the stripped text, so any leading spaces the user typed are removed from the
		// editor.
		getEditor().setText(editorText);
		moveCaret(caretPos);

		isFiltering = false;

		if (filteredList.isEmpty())
		{
			hide();
		} else if (!isShowing())
		{
			show();
		}
	}

	private void moveCaret(int caretPos)
	{
		// -1 moves the caret to the end of the text
		if (caretPos != -1)
			getEditor().positionCaret(caretPos);
		else
			getEditor().positionCaret(getEditor().getText().length());
	}

	public void setFilterMode(AutoCompleteMode mode)
	{
		this.filterMode = mode;
	}

	public void setText(String text)
	{
		getEditor().setText(text);
	}

	public String getText()
	{
		return getEditor().getText();
	}

	@Override
	public void show()
	{
		// Skip the popup when its only item is already the selected value
		if (!(!getItems().isEmpty() && getItems().size() == 1
				&& getItems().get(0) == getValue()))
			super.show();
	}
}
