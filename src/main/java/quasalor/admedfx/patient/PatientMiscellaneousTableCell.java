/*
 * Builds the value cells for the miscellaneous field table, and each cell picks its control from
 * the row's field type. Checkbox fields always show a check box that commits whenever it is ticked
 * or unticked. Choicebox fields edit through a choice list that commits on selection. Other fields
 * edit through a text field that commits on Enter or Tab. Every commit passes the row's field ID
 * as a string, together with the new value, to the writeBack callback.
 */
package quasalor.admedfx.patient;

import java.util.function.BiConsumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

import quasalor.admedfx.tables.MiscellaneousField;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.SafeTextField;

/** Generic control for a patient's miscellanous fields */
class PatientMiscellaneousTableCell implements Callback<TableColumn<MiscellaneousField, String>, TableCell<MiscellaneousField, String>>
{
	/**
	 * The callback receives the field ID string and the new value, where null means cleared.
	 */
	private BiConsumer<String, String> commit;
	
	public PatientMiscellaneousTableCell(BiConsumer<String, String> writeBack)
	{
		commit = writeBack;
	}
	
	@Override
	public TableCell<MiscellaneousField, String> call(TableColumn<MiscellaneousField, String> param)
	{
		return new TableCell<>()
		{
			private CheckBox checkField;
			private ChangeListener<Boolean> commitCheckBox; // set lazily
			
			{
				getStyleClass().add("cell-center-alignment");
			}
			
			@Override
			public void startEdit()
			{
				// Empty rows never enter edit mode.
				if(isEmpty()) {
					return;
				}
				super.startEdit();
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setGraphic(createEditingNode());
			}

			@Override
			public void cancelEdit()
			{
				super.cancelEdit();
				setContentDisplay(ContentDisplay.TEXT_ONLY);
				setGraphic(null);
			}
			
			@Override
			public void commitEdit(String newValue)
			{
				// The value is handed to the callback first, and super then ends edit mode.
				commit.accept(getTableRow().getItem().getID() + "", newValue);
				super.commitEdit(newValue);
			}

			private Node createEditingNode()
			{
				switch(getTableRow().getItem().getFieldType()) {
					case "Checkbox":
						// This is the check box that updateItem created for this cell.
						return checkField;
					case "Choicebox":
						ChoiceBox<String> choices = new ChoiceBox<>();
						choices.setValue(getItem());
						choices.getItems().setAll(getTableRow().getItem().getChoiceList());
						// Choosing an item commits it at once, and a null selection is ignored.
						choices.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>)(observable, oldValue, choice) -> {
							if(choice != null) {
								commitEdit(choice);							
							}
						});
						DelayedFx.runLater(60, () -> choices.show());
						return choices;
					default: // SafeTextField
						SafeTextField textEditor = new SafeTextField();
						textEditor.setOnKeyPressed(keyEvent -> {
							if (keyEvent.getCode() == KeyCode.ENTER || keyEvent.getCode() == KeyCode.TAB) {
								String text = textEditor.getText();
								// Blank text commits null, which clears the value.
								commitEdit(text.isBlank() ? null : text);
							} else if (keyEvent.getCode() == KeyCode.ESCAPE) {
								cancelEdit();
							}
						});
						// Losing focus cancels the edit, so clicking away discards typed text.
						textEditor.focusedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, focus) -> {
							if(!focus) {
								cancelEdit();
							}
						});
						DelayedFx.runLater(60, () -> textEditor.requestFocus());
						textEditor.setText(getItem());
						return textEditor;
				}
			}
			
			@Override
			public void updateItem(String value, boolean empty)
			{
				super.updateItem(value, empty);
				
				// Recycled or unbound cells are cleared so they show no leftover value.
				if (empty || getTableRow() == null || getTableRow().getItem() == null) {
					setGraphic(null);
					setText(null);
				} else {
					switch(getTableRow().getItem().getFieldType()) {
						case "Checkbox":
							// a value starting with t, T, Y, y or 1 counts as ticked
							updateCheckBox(value != null && !value.isBlank() && "tTYy1".indexOf(value.charAt(0)) >= 0);
							break;
						case "Choicebox":
						default:
							setContentDisplay(ContentDisplay.TEXT_ONLY);
							setGraphic(null);
							setText(value);
							// Text cells stay editable, while checkbox cells are set not editable
							// because a tick commits directly.
							setEditable(true);
					}
				}
			}
			
			private void updateCheckBox(boolean value)
			{
				// The check box and its listener are created once per cell and reused each time
				// the cell is given a new item.
				if(checkField == null) {
					checkField = new CheckBox();
					commitCheckBox = (observable, oldValue, tick) -> {
						// Ticking writes "true", and unticking writes null, which clears the
						// value.
						commit.accept(getTableRow().getItem().getID() + "", tick ? "true" : null);
					};
				}
				// don't commit while the value is set from the item:
				BooleanProperty selectProp = checkField.selectedProperty();
				selectProp.removeListener(commitCheckBox);
				checkField.setSelected(value);
				selectProp.addListener(commitCheckBox);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setGraphic(checkField);
				setEditable(false);
			}
		};
	}
}
