/*
 * Makes table cells that show their item as text through the converter and swap in a NumberField
 * while editing. Each cell builds its field on the first startEdit and reuses it afterwards.
 * startEdit loads the converter's text into the field, and commitEdit or cancelEdit return the
 * cell to text-only display. updateItem keeps the field's text in step with the item while an edit
 * is in progress. The field's length, decimal and sign limits come from the factory's constructor
 * arguments.
 */
package quasalor.javafx;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Cell factory for editable table cells that are edited in a NumberField.
 * The typed text is turned into the column's value by the given converter,
 * as TextFieldTableCell does for a plain TextField.
 */
public class NumberFieldTableCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

	private final int maxNoChars, decimalPlaces;
	private final boolean allowNegative;
	private final StringConverter<T> converter;

	public NumberFieldTableCellFactory(int maxNoChars, int decimalPlaces, boolean allowNegative, StringConverter<T> converter) {
		this.maxNoChars = maxNoChars;
		this.decimalPlaces = decimalPlaces;
		this.allowNegative = allowNegative;
		this.converter = converter;
	}

	@Override
	public TableCell<S, T> call(TableColumn<S, T> param) {
		return new TableCell<>() {
			private NumberField numberField; // created on the first edit

			@Override
			public void startEdit() {
				// An edit starts only on a filled cell when the cell, the table and the column all
				// allow editing; otherwise the cell stays in text display.
				if (isEmpty() || !isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable())
					return;
				super.startEdit();
				if (numberField == null)
					numberField = createNumberField();
				numberField.setText(converter.toString(getItem()));
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setGraphic(numberField);
				// With all text selected, the first keystroke replaces the old value.
				numberField.selectAll();
				numberField.requestFocus();
			}

			@Override
			public void cancelEdit() {
				super.cancelEdit();
				setContentDisplay(ContentDisplay.TEXT_ONLY);
				setGraphic(null);
			}

			@Override
			public void commitEdit(T newValue) {
				super.commitEdit(newValue);
				setContentDisplay(ContentDisplay.TEXT_ONLY);
				setGraphic(null);
			}

			@Override
			public void updateItem(T item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setText(null);
					setGraphic(null);
				} else if (isEditing() && numberField != null) {
					numberField.setText(converter.toString(item));
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					setGraphic(numberField);
				} else {
					setText(converter.toString(item));
					setContentDisplay(ContentDisplay.TEXT_ONLY);
					setGraphic(null);
				}
			}

			private NumberField createNumberField() {
				NumberField field = new NumberField(maxNoChars, decimalPlaces);
				field.setAllowNegative(allowNegative);
				// Enter or Tab commits the text through the converter, Escape drops it.
				field.setOnKeyPressed(keyEvent -> {
					if (keyEvent.getCode() == KeyCode.ENTER || keyEvent.getCode() == KeyCode.TAB) {
						commitEdit(converter.fromString(field.getText()));
						keyEvent.consume();
					} else if (keyEvent.getCode() == KeyCode.ESCAPE) {
						cancelEdit();
						keyEvent.consume();
					}
				});
				return field;
			}
		};
	}
}
