package quasalor.swing;

import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import java.awt.Component;
import java.awt.Font;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This class strikethroughs cells before rendering.
 * It prefixes the word Cancelled: to the front of the String.
 */

public class MyStrikethrough<T>  extends StyledLabel implements TableCellRenderer {

	private Predicate<T> conditionEval;
	private int conditionCol;

	public MyStrikethrough(int testCol, Predicate<T> strikeTest) {
		super();
		conditionEval = strikeTest;
		conditionCol  = testCol;
	}

	@Override
	public Component getTableCellRendererComponent(JTable tbl, Object val, boolean selected,
												   boolean focus, int row, int col) {
		setFont(tbl.getFont());
		setText(Objects.toString(val, ""));

		int colWidth = tbl.getColumnModel().getColumn(col).getWidth();
		setSize(colWidth, 0); //setSize(int,0) -> generates a preferred size so autowrap can work

		// The strike condition is read from column conditionCol of the model, in the same row. Its
		// value must suit T, or test throws ClassCastException.
		T conditionVal = (T) tbl.getModel().getValueAt(row, conditionCol);

		if( ! conditionEval.test(conditionVal)) {
			// One label renders every cell, so ranges left by a previous cell must be cleared.
			clearStyleRanges();
		} else {
			clearStyleRanges();
			setText("Cancelled: " + getText());
			// Starts at 11, the length of "Cancelled: ", so only the cell text gets the extra
			// style.
			addStyleRange( new StyleRange(11, getText().length() - 11, Font.PLAIN, 1) );
		}
		return this;
	}
}
