package quasalor.admedfx.activities.eye;

import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;

import quasalor.admedfx.activities.ActivityEditorAbstract;

/**
 * Controller of the Surgery Report data form, which DB_FORM2FXML generates from the database.
 * The form's top Panel names this class as its controller with the fx:id "rootNode", as in
 * "quasalor.admedfx.activities.eye.SurgeryEditor:rootNode". Its fields are the activity results
 * with the same id, bound by ActivityResultEditor.
 */
public class SurgeryEditor extends ActivityEditorAbstract
{
	/** Initialises the quick actions of the form's fields, as in Clinical. */
	@Override
	@FXML
	protected void initialize()
	{
		rootNode.addEventFilter(KeyEvent.KEY_PRESSED, event ->
		{
			if (isEditable())
			{
				switch (event.getCode())
				{
						case F3 : // Quick Field Values
							quickFieldValues(event.getTarget());
							event.consume();
							break;
						case F4 : // Copy Across Field
							copyValueFrom(event.getTarget());
							event.consume();
							break;
						case F6 : // Previous Field Values
							previousFieldValue(event.getTarget());
							event.consume();
							break;
						case F7 : // Normal Field Values
							loadDefaultValues(event.getTarget());
							event.consume();
							break;
						case F8 : // Previous Activity Values
							previousActivityValues(event.getTarget());
							event.consume();
							break;
						case F9 : // Accept Value
							acceptValue(event.getTarget(), true);
							event.consume();
							break;
						default :
							break;
				}
			}
		});

		Platform.runLater(() ->
		{
			configurePreviousActivitiesPopup();
			configurePreviousFieldValuePopup(375);
			configureQuickValuesPopup();
		});
		super.initialize();
	}

	/**
	 * The name of the language the report is written in. Without one, English is used, as for
	 * the quick values.
	 */
	public String getLanguage()
	{
		return valueLanguage == null ? "English" : valueLanguage.getName();
	}

	/**
	 * The key surgery details for the appointment summary: every filled single-line field as
	 * "\nfield: value" and every ticked check box as "\nfield", in form order. Multi-line notes
	 * are left out. Empty when nothing is filled.
	 */
	public String getSummary()
	{
		final StringBuilder summary = new StringBuilder();
		for (Map.Entry<String, TextInputControl> field : fields.entrySet())
		{
			final String text = field.getValue().getText();
			if (!(field.getValue() instanceof TextArea) && text != null && !text.isBlank())
			{
				summary.append("\n").append(field.getKey()).append(": ").append(text.trim());
			}
		}
		for (Map.Entry<String, CheckBox> check : chkBoxFields.entrySet())
		{
			if (check.getValue().isSelected())
			{
				summary.append("\n").append(check.getKey());
			}
		}
		return summary.toString();
	}

	@Override
	public String getTitle()
	{
		return "Surgery";
	}
}
