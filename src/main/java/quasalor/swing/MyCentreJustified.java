/*
 * Centred cell renderer in a fixed text colour that shows null and the string "1-01-01" as empty
 * cells.
 */
package quasalor.swing;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

public class MyCentreJustified extends DefaultTableCellRenderer  {

	public MyCentreJustified(Color c) {

		super();
		setHorizontalAlignment(CENTER);
		setForeground(c);
	}

	@Override
	protected void setValue(Object value){
		if(value == null || value.equals("1-01-01")){
			value = "";
		}
		super.setValue(value);
	}
}
