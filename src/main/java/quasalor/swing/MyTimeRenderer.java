/*
 * Centred cell renderer that shows a time value as 24-hour hours and minutes, and a blank cell for
 * null.
 */
package quasalor.swing;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MyTimeRenderer extends DefaultTableCellRenderer {

    public MyTimeRenderer() {
        super();
        this.setHorizontalAlignment(CENTER);
    }

    /**
     * SimpleDateFormat formats a Date, or a Number of epoch milliseconds, in the default time
     * zone; any other value throws IllegalArgumentException. Each renderer instance has its own
     * format.
     */
    private final DateFormat timeDisplay = new SimpleDateFormat("HH:mm"); // Format the time value

    @Override
    public Component getTableCellRendererComponent( JTable tbl, Object val, boolean selected,
                                                    boolean focus, int row, int col) {
        return super.getTableCellRendererComponent(             // Inherit display properties
                tbl,
                (val != null ? timeDisplay.format(val) : ""),  // Passed value is formatted as HH:mm
                selected,
                focus,
                row,
                col
        );
    }
}
