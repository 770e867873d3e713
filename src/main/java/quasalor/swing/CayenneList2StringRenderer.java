package quasalor.swing;

import com.jidesoft.swing.StyledLabel;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import quasalor.admedfx.tables.CayenneInterface;

/**
 * Renders a cell as wrapped styled text. A list of database objects becomes one string: chosen
 * properties of each object are joined by the field separator, and the objects by the item
 * separator, which defaults to ", ". Other values show their toString, and the row is then grown
 * to fit.
 */
public class CayenneList2StringRenderer extends StyledLabel implements TableCellRenderer {

	private final String[] fields;
	private final String fieldSpacer;
	private String itemSpacer;

	public CayenneList2StringRenderer(String fieldNames, String fieldSeparator) {
		super();
		setLineWrap(true);
		setTruncated(false);
		// Property names come as one plus-separated string: "surname+title" reads two properties
		// in that order.
		fields =    fieldNames.split("\\+");
		fieldSpacer = fieldSeparator;
		itemSpacer  = ", ";
	}
	public CayenneList2StringRenderer(String fieldNames, String fieldSeparator, String listItemSeperator) {
		this(fieldNames, fieldSeparator);
		itemSpacer = listItemSeperator;
	}

	@Override
	public Component getTableCellRendererComponent(JTable tbl, Object val, boolean selected,
												   boolean focus, int row, int col) {
		String text = "";

		if( val instanceof List ) {
			for (CayenneInterface dbObj : (List<CayenneInterface>) val) {

				if( !text.isBlank() ) {
					text += itemSpacer;
				}

				String subTxt = "";
				for( String fld : fields) {
					Object obj = dbObj.readProperty(fld);
					// Null or blank properties add nothing, not even a separator: with a blank
					// title, "Smith" stands alone.
					if( obj != null && ! obj.toString().isBlank() ) {
						if( ! subTxt.isBlank() ) {
							subTxt += fieldSpacer;
						}
						subTxt += obj;
					}
				}
				text += subTxt;
			}
		}
		else if( val != null ) {
			text = val.toString();
		}

		setFont(tbl.getFont());
		setText(text);
		
		int colWidth = tbl.getColumnModel().getColumn(col).getWidth();
		setSize(colWidth, 0);

// The following increases row heights to ensure all cell data is visible
		int height = getPreferredSize().height;
		if (row !=  prevRow || height > maxHeight) {
			if (height < tbl.getRowHeight()) height = tbl.getRowHeight();
			tbl.setRowHeight(row, height);
			prevRow = row;
			maxHeight = height;
		}
		return this;
	}
	
	/**
	 * Static, so shared by all instances: a row's height is set when a different row is rendered
	 * or when a cell is taller than the last height set, and never below the table's row height.
	 */
	private static int prevRow    = 0;
	private static int maxHeight  = 0;			
}
