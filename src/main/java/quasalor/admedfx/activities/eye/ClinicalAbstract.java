/*
 * Manages a grid of checkboxes, each paired by node id with a text field, that mark field values
 * for copying into a summary. configureCheckBoxes keeps each unselected box disabled while its
 * field is empty or styled "unconfirmed" or "check". getCheckBoxResults writes one labelled line
 * for each selected, enabled box and then locks that box. Labels drop the id's last three
 * characters and replace the getIdBase text with the eye side, or use VisionsMap when a
 * non-English language is given.
 */
package quasalor.admedfx.activities.eye;

import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.VisionsMap;

abstract public class ClinicalAbstract
{
	@FXML private GridPane chkBoxes;
	
	public void setCheckBoxesVisible(boolean b) { chkBoxes.setVisible(b); }
	
	public void configureCheckBoxes(Map<String,TextInputControl> fields)
	{
		// Binding is deferred to the FX thread; fields must hold a control for every unselected
		// box id, or txtbox is null and the bind call throws.
		Platform.runLater(() -> {
			// A single tooltip instance is installed on every bound box.
			final Tooltip tip = new Tooltip("Copy to Appointment Summary.");
			for (Node chkbox : chkBoxes.getChildren())
			{
				if (chkbox instanceof CheckBox)
				{
					if (!((CheckBox) chkbox).isSelected())
					{
						final TextInputControl txtbox = fields.get(chkbox.getId());
						// The binding re-evaluates on any text change or style class change, so a
						// box enables once its field has text and neither flag class.
						chkbox.disableProperty().bind(txtbox.textProperty().isEqualTo("").or(new StyleClassBinding(txtbox)));
						Tooltip.install(chkbox,tip);
					}
				}
			}
		});
	}

	// True while the node is styled as unconfirmed or needing a check
	private static class StyleClassBinding extends BooleanBinding
	{
		private final ObservableList<String> styleList;
		public StyleClassBinding(Node node)
		{
			styleList = node.getStyleClass();
			// Binding to the list invalidates this binding whenever classes are added or removed.
			super.bind(styleList);
		}
		@Override protected boolean computeValue()
		{
			if (styleList.contains("unconfirmed")||styleList.contains("check")) return true;
			return false;
		}	
	}

	/**
	 * Collected boxes are disabled by getCheckBoxResults, so this is true only while a selected
	 * box has not yet been copied.
	 */
	public boolean isDirty()
	{
		if (chkBoxes.isVisible())
		{
			for (Node chkbox : chkBoxes.getChildren())
			{
				if (chkbox instanceof CheckBox)
				{
					if (!chkbox.isDisabled()&&((CheckBox) chkbox).isSelected()) return true;
				}
			}
		}
		return false;
	}
	
	public String getCheckBoxResults(final Language lang,final Map<String,TextInputControl> fields)
	{
		final StringBuilder retVal = new StringBuilder();
		final String language = lang != null ? lang.getName() : null;
		boolean translate = false;
		// A null language, a blank name or "English" uses the untranslated description instead.
		if ( language != null && !language.isBlank() && !language.equals("English") ) translate = true;
		if (chkBoxes.isVisible())
		{
			for (Node chkbox : chkBoxes.getChildren())
			{
				if (chkbox instanceof CheckBox)
				{
					if (!chkbox.isDisabled()&&((CheckBox) chkbox).isSelected())
					{
						final String NODE_ID = chkbox.getId();
						if (translate) 
						{
							retVal.append("\n"+VisionsMap.translateLabel(getSide(NODE_ID),language));
							// An id ending in "_OD" is written as the translated "Right" followed
							// by the translated rest of the id without its suffix.
							retVal.append( " "+VisionsMap.translateLabel(NODE_ID.substring(0,NODE_ID.length()-3),language));
						}
						else retVal.append("\n"+getCheckBoxDescription(NODE_ID));
						retVal.append(": "+fields.get(NODE_ID).getText());
						// Unbinding before disabling keeps the box locked even if its field later
						// changes, so the same value is not copied twice.
						chkbox.disableProperty().unbind();
						chkbox.setDisable(true);
					}
				}
			}
		}
		return retVal.toString();
	}
	
	protected String getCheckBoxDescription(final String nodeId)
	{
		// For example, with base "Adnexa", the id "AdnexaLid_OS" gives "LeftLid"; an unrecognised
		// suffix gives no side, so the base text is simply removed.
		return nodeId.substring(0,nodeId.length()-3)
				.replace(getIdBase(),getSide(nodeId));
	}
	
	abstract protected String getIdBase();
	
	private String getSide(final String nodeId) 
	{ 
		// Any suffix other than "_OD" or "_OS" gives an empty side.
		if (nodeId.endsWith("_OD")) return "Right";
		if (nodeId.endsWith("_OS")) return "Left";
		return "";
	}
	
	public void dispose()
	{
		for (Node chkbox : chkBoxes.getChildren())
		{
			if (chkbox instanceof CheckBox)
			{
				// Only the disable bindings are released; selection and disabled state stay as
				// they are.
				chkbox.disableProperty().unbind();
			}
		}
	}
}
