package quasalor.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders cells as booleans. True uses the table's default boolean renderer, and false shows an
 * empty cell. Text is read by its first letter, and anything that cannot be read stays plain text.
 */
public class MyBooleanRenderer extends DefaultTableCellRenderer {
	private TableCellRenderer booleanRenderer;
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object val, boolean selected,
			boolean focus, int row, int col) {
    	if( booleanRenderer == null) {
    		// Fetched once from the first table rendered, then reused for every later call.
    		booleanRenderer = table.getDefaultRenderer(Boolean.class);
    	}
    	if( ! (val instanceof Boolean) ) {
        	if( val != null && val.toString().length() > 0)  {
                String first = val.toString().substring(0,1).toLowerCase();
                // Matches the first character, case-insensitive: "No", "false" and "0" read as
                // false, and "Yes", "T" and "1" read as true. "maybe" stays text.
                if( "fn0".indexOf(first) > -1 ) {
                	val = false;
                }
                else if( "ty1".indexOf(first) > -1) {
                    val = true;
                }
        	}
        	if( ! (val instanceof Boolean)) {
                return super.getTableCellRendererComponent(table, val, selected, focus, row, col);
        	}
        }        	
        if( ((Boolean)val).booleanValue() ) {
        	return booleanRenderer.getTableCellRendererComponent(table, val, selected, focus, row, col);
        }
        else {
        	return super.getTableCellRendererComponent(table, null, selected, focus, row, col);
        }
    }
}
