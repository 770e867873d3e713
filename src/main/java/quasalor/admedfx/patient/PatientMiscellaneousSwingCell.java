/*
 * Renders one miscellaneous field in a Swing table column whose cell values are a patient's
 * miscellaneous JSON text. Each call parses the text. A true value in a Checkbox field is drawn
 * with the table's Boolean renderer, and everything else is drawn as plain text by the default
 * renderer.
 */
package quasalor.admedfx.patient;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import quasalor.admedfx.tables.MiscellaneousField;

import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;
import others.ralleytn.simple.json.JSONParser;

/** Cell renderer for the Patient Miscellaneous fields in a Swing table
 */
public class PatientMiscellaneousSwingCell extends DefaultTableCellRenderer
{
	private TableCellRenderer boolRenderer;
	private boolean isCheckBox;
	private String fieldKey;

	public PatientMiscellaneousSwingCell(MiscellaneousField field)
	{
		// The field type must match "Checkbox" exactly.
		isCheckBox = field.getFieldType().equals("Checkbox");
		fieldKey = field.getID() + "";
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object val, boolean selected, boolean focus, int row, int col)
	{
		// Null or blank text is read as an empty object, so the cell renders empty.
		String miscData = val != null ? val.toString() : "{}";
		if(miscData.isBlank()) {
			miscData = "{}";
		}
		try {
			JSONObject miscValues = (JSONObject) new JSONParser().parse(miscData);
			if(isCheckBox) {
				// The Boolean renderer is fetched from the first table that asks for it and is
				// reused after that.
				if(boolRenderer == null) {
					boolRenderer = table.getDefaultRenderer(Boolean.class);
				}
				Boolean fieldVal = miscValues.getBoolean(fieldKey);
				if(fieldVal != null && fieldVal) {
					return boolRenderer.getTableCellRendererComponent(table, fieldVal, selected, focus, row, col);
				}
				// else drop to use super
				val = null;
			} else {
				val = miscValues.getString(fieldKey, "");
			}
		} catch (JSONParseException ex) {
			System.err.println("RAW: " + miscData);
			ex.printStackTrace();
			// Unparseable text shows as an error label in the cell, and the raw text is printed to
			// stderr.
			val = "Error!?";
		}
		
		return super.getTableCellRendererComponent(table, val, selected, focus, row, col);
	}
	
	public boolean isCheckBox()
	{
		return isCheckBox;
	}

}
