/*
 * Edits one MiscellaneousField record: a name, a type picked from a combo box, and a '|'-separated
 * list of choices used only by the multiple-choice type. setData fills the controls and snapshots
 * their values, and isDirty compares the current controls against that snapshot. save checks the
 * choices, creates a new record when none was loaded, writes the controls into it and notifies
 * listeners with ADD or UPDATE. A nested converter maps the combo box labels to the stored type
 * codes and back.
 */
package quasalor.admedfx.patient;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import quasalor.admedfx.tables.MiscellaneousField;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;

public class MiscellaneousFieldEditor extends NotifyingEditor<MiscellaneousField>
{

	@FXML private Node          rootNode;
	@FXML private SafeTextField fieldName;
	@FXML private SafeTextField fieldChoices;
	@FXML private ComboBox<String>      fieldType;
	@FXML private HBox          choiceBox;
	@FXML private Label         message;
	/**
	 * dbName, dbType and dbChoices hold the control values captured at the end of setData and are
	 * the baseline for isDirty.
	 */
	private String              dbName;
	private String              dbType;
	private String              dbChoices;
	/**
	 * Style class that marks fieldChoices as failing validation; save refuses to proceed while it
	 * is present.
	 */
	private final String CHECK = "check";
	/**
	 * Null until a record is loaded; save then creates a new one and reports ADD instead of
	 * UPDATE.
	 */
	private MiscellaneousField  miscField;

	@FXML private void initialize()
	{
		// The blank-name check is re-evaluated whenever the text of fieldName changes, so OK
		// follows the name at each keystroke.
		okBut.disableProperty().bind(fieldType.getSelectionModel().selectedItemProperty().isNull()
		        .or(Bindings.createBooleanBinding(() -> fieldName.getText().isBlank(), fieldName.textProperty())));
		// The choices row is enabled only while "Multiple Choice" is selected.
		fieldType.getSelectionModel().selectedItemProperty()
		        .addListener((ChangeListener<String>) (observable, oldValue, newValue) ->
		                choiceBox.setDisable(!newValue.equals("Multiple Choice")));

		fieldChoices.focusedProperty().addListener((ChangeListener<Boolean>) (v, oldValue, focused) ->
		{
			// Removing the marker first means gaining focus clears it, and losing focus re-adds it
			// only for bad input.
			fieldChoices.getStyleClass().remove(CHECK);
			if (!focused)
			{
				// Choices are separated by '|' and at least two are required
				String[] choices = fieldChoices.getText().split("\\|");
				// For example "Yes|No" gives two non-blank parts and passes, while "Yes" gives one
				// part and "|No" has a blank first part, so both fail; split drops trailing
				// empties, so "Yes|" also gives one part.
				if (choices.length < 2  ||  choices[0].isBlank()  ||  choices[1].isBlank())
				{
					message.setText("Specify more than one choice.");
					fieldChoices.getStyleClass().add(CHECK);
				}
				else
					message.setText("");
			}
		});
		// Preferred column counts come from the record's maximum lengths.
		fieldChoices.setPrefColumnCount(MiscellaneousField.getFieldChoicesMaxLength());
		fieldName.setPrefColumnCount(MiscellaneousField.getFieldNameMaxLength());
	}

	@Override
	public void setData(MiscellaneousField data)
	{
		// With null data the controls keep their contents, and the snapshot below is taken from
		// them, so a fresh editor starts clean.
		if (data != null)
		{
			fieldName.setText(data.getFieldName());
			String type = FieldTypeConverter.fromDbType(data.getFieldType());
			fieldType.setValue(type);
			// Choices are only loaded for the multiple-choice type; otherwise fieldChoices keeps
			// its current text.
			if (type.equals("Multiple Choice"))
				fieldChoices.setText(data.getChoices());
		}
		// The snapshot is taken after filling so that isDirty is false immediately after loading.
		dbChoices = fieldChoices.getText();
		dbType = fieldType.getValue();
		dbName = fieldName.getText();
		this.miscField = data;
	}

	@Override
	public boolean isDirty()
	{
		if (!fieldName.getText().equals(dbName)) return true;
		// Objects.equals is used because the type is null while nothing is selected.
		if (!Objects.equals(fieldType.getValue(), dbType))   return true;
		if (!fieldChoices.getText().equals(dbChoices)) return true;
		return false;
	}

	@Override
	public IEditor.EditorSaveResult save()
	{
		// The choices are checked again here because the focus listener only runs when
		// fieldChoices loses focus.
		if ("Multiple Choice".equals(fieldType.getValue()) && !hasValidChoices())
		{
			message.setText("Specify more than one choice.");
			return IEditor.EditorSaveResult.ERROR;
		}
		// This also blocks saving when the focus check flagged the choices while a
		// non-multiple-choice type is selected.
		if (fieldChoices.getStyleClass().contains(CHECK))
			return IEditor.EditorSaveResult.ERROR;

		// The update type must be decided before a new record is assigned to miscField.
		NotifyType updateType = (miscField != null) ? NotifyType.UPDATE : NotifyType.ADD;
		if (miscField == null)
			miscField = MiscellaneousField.createNew();
		miscField.setFieldName(fieldName.getText());
		miscField.setFieldType(FieldTypeConverter.toDbType(fieldType.getValue()),
		        fieldChoices.getText());

		switch (miscField.save())
		{
		case SUCEEDED:
			notifyEditorUpdateListener(miscField, updateType);
			return IEditor.EditorSaveResult.SAVED;
		case HAS_CHANGED:
			// Reloads the controls from miscField and resets the dirty baseline before reporting
			// the error.
			setData(miscField);
			message.setText("Someone has saved changes !?");
			return IEditor.EditorSaveResult.ERROR;
		default:
			message.setText("There was a save error !?");
			return IEditor.EditorSaveResult.ERROR;
		}
	}

	/**
	 * Applies the same two-choice rule as the focus listener.
	 */
	private boolean hasValidChoices()
	{
		String[] choices = fieldChoices.getText().split("\\|");
		return choices.length >= 2  &&  !choices[0].isBlank()  &&  !choices[1].isBlank();
	}

	@Override
	public String getTitle()
	{
		return "Miscellaneous Field Editor";
	}

	@Override
	public Node getView()
	{
		return rootNode;
	}

	@Override
	protected void doDispose()
	{
		super.doDispose();
		miscField = null;
	}

	/**
	 * Unrecognised values map to null in both directions.
	 */
	private static class FieldTypeConverter
	{
		// Choicebox, Checkbox, Text
		static String toDbType(String description)
		{
			switch (description)
			{
			case "Multiple Choice":
				return "Choicebox";
			case "Check Box":
				return "Checkbox";
			case "Text Entry":
				return "Text";
			}
			return null;
		}
		static String fromDbType(String type)
		{
			switch (type)
			{
			case "Choicebox":
				return "Multiple Choice";
			case "Checkbox":
				return "Check Box";
			case "Text":
				return "Text Entry";
			}
			return null;
		}
	}
}
