/*
 * Right-aligned cell renderer in a fixed colour. Null and "1-01-01" show as empty, and other
 * values get a trailing space, so 42 becomes "42 ".
 */
package quasalor.swing;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

public class MyRightJustified extends DefaultTableCellRenderer {

	public MyRightJustified(Color c) {

		super();
		setHorizontalAlignment(RIGHT);
		setForeground(c);
	}

	protected void setValue(Object value){

		if(value == null || value.equals("1-01-01")){
			value = "";
		}else {
			value = value + " ";
		}
		super.setValue(value);
	}
}
