/*
 * Prints a specialist's appointments for one date as a Swing table, either as a contact list or as
 * a sheet of account or procedure codes. The constructor only stores its inputs; print schedules
 * run on the Swing event thread. There, run builds the chosen layout as a PrintableTable over a
 * CayenneTableModel and packs it into a frame that is never shown. It then hands the table to a
 * PrinterJob through PageableTable once the user accepts the print dialog. Both layout methods set
 * renderers and widths by column index, so those indices must follow the order of the column
 * definitions they build.
 */
package quasalor.admedfx.organizer;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import quasalor.admedfx.patient.PatientMiscellaneousSwingCell;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.MiscellaneousField;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.User;
import quasalor.swing.PageableTable;
import quasalor.swing.PrintableTable;

/** Swing is used to print any Table in JavaFX. This is for <b>day planner</b> and <b>contact list</b> */
class SwingDayPlannerPrint implements Runnable {

    private final User userSpecialist;
    private final List<? extends Appointment> aptLst;
    private final Codes2Print displayCode;
    private final String dateString;

    /** Create a printable day planner or contact list */
    public SwingDayPlannerPrint(User specialist, List<? extends Appointment> appointments, String formattedDate, Codes2Print codeType) {
        userSpecialist = specialist;
        dateString = formattedDate;
        displayCode = codeType;
        aptLst = appointments;
    }

    /**
     * Returns at once; the table is built and printed later on the Swing event thread, as Swing
     * components require.
     */
    public void print() {
        SwingUtilities.invokeLater(this);
    }

    @Override
    public void run() { // setup Swing components and print
        // NO_CODES selects the contact list, while account or procedure codes select the code
        // sheet.
        PrintableTable prnTbl =  displayCode == Codes2Print.NO_CODES  ? getContactTableLayout() :  getCodeTableLayout();
        prnTbl.setPreferredScrollableViewportSize();

        final JFrame frame = new JFrame("Day Planner Print Preview");
        frame.add(new JScrollPane(prnTbl));
          // The frame is packed but never shown, so the table gets real layout sizes for printing.
          // It is disposed once printing is done.
          frame.pack();

        // Create instance of PrinterJob for printing
        final java.awt.print.PrinterJob prnJob = java.awt.print.PrinterJob.getPrinterJob();
        prnJob.setJobName(userSpecialist.getFormalName() + " Appointments");
        prnJob.setPageable(new PageableTable(prnTbl, displayCode != Codes2Print.NO_CODES));

        if (prnJob.printDialog()) { // Don't proceed, if user cancels
            try  { prnJob.print();  }
            catch (java.awt.print.PrinterException PE) {
                JOptionPane.showMessageDialog(null, "Printing failed: " + PE.getMessage(), "Day Planner Print", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Runs after printing, after a cancelled dialog and after a caught PrinterException alike.
        frame.dispose();
    }

    /** Set columns and title to the <code>PrintableTable</code> */
    private PrintableTable getCodeTableLayout() { // <-- Print codes  version -------
        // Each pair is a property path and a column header; the sixth pair takes both from
        // displayCode, so the same layout shows either account or procedure codes.
        final quasalor.swing.CayenneTableModel model = new quasalor.swing.CayenneTableModel(aptLst);
        model.setColumnNames(new String[][] {
                {"timeFrom", "From"}, {"patientInfo.formalName", "Patient"},
                {"patientInfo.dateOfBirth", "DOB"}, {"patientInfo.fileNo", "File No."}, {"diagnosis", "ICD10"},
                {displayCode.getColumnField(), displayCode.getColumnTitle()}, {"patientInfo.medicalScheme.schemeName", "Medical Aid"},
                {"admin.authorisationNo", "Authorisation"}, {null, "Paid"}, {"admin.assistant", "Assistant"},
            });
        final PrintableTable prnTbl = new PrintableTable(model, false);
        final String title = userSpecialist.getFormalName() + "  for  " + dateString;
        prnTbl.setToolTipText("Press Ctrl+P to Print");
        prnTbl.setShowHorizontalLines(true);
        prnTbl.setPrintTitle(title);
        prnTbl.setRowHeight(40);

        final TableColumnModel colModel = prnTbl.getColumnModel();
            // Indices follow the pairs above: 0 is From, 2 is DOB, 4 is ICD10 and 5 is the code
            // column.
            colModel.getColumn(0).setCellRenderer(new quasalor.swing.MyTimeRenderer());
            colModel.getColumn(2).setCellRenderer(new quasalor.swing.MyCentreJustified(java.awt.Color.BLACK));
            colModel.getColumn(4).setCellRenderer(new quasalor.swing.CayenneList2StringRenderer("icdCode+sdxCodes", "/", "\n"));
            colModel.getColumn(5).setCellRenderer(new quasalor.swing.CayenneList2StringRenderer(displayCode.getFormat(), ": "));
            colModel.getColumn(0).setMinWidth(34);
            colModel.getColumn(1).setMinWidth(195);
            colModel.getColumn(2).setMinWidth(74);
            colModel.getColumn(3).setMinWidth(64);
            colModel.getColumn(4).setMinWidth(76);
            colModel.getColumn(5).setMinWidth(160);     // procedure code is the biggest
            colModel.getColumn(6).setMinWidth(100);
            colModel.getColumn(7).setMinWidth(100);
            colModel.getColumn(8).setMinWidth(46);
            colModel.getColumn(9).setMinWidth(80);
        // Only the ICD10 and code columns hold lists that can span several lines, so only they get
        // per-row heights.
        calcRowHeights(prnTbl, 4);
        calcRowHeights(prnTbl, 5);
        return prnTbl;
    }

    /** Call the cell renderer for all cells in a specific column to establish the ideal row height for that column. This
     *  is specifically for cells that contain report and thus may have multiple rows */
    private void calcRowHeights(PrintableTable prnTbl, int column) {
        final javax.swing.table.TableCellRenderer cl2sr = prnTbl.getColumnModel().getColumn(column).getCellRenderer();
        for(int row = 0; row < aptLst.size(); row++) {
            cl2sr.getTableCellRendererComponent(prnTbl, prnTbl.getValueAt(row, column), false, false, row, column);
        }
    }

    /** Set columns and title to the <code>PrintableTable</code> */
    @SuppressWarnings("unchecked")
    private PrintableTable getContactTableLayout() { // <-- Print contact list version -------
        // A list is used because the number of columns depends on how many miscellaneous fields
        // are set to print.
        final java.util.ArrayList<String[]> modelCol = new java.util.ArrayList<>(20);

        modelCol.add(new String[] {"timeFrom", "From"});
        modelCol.add(new String[] {"patientInfo.formalName", "Patient"});
        modelCol.add(new String[] {"patientInfo.dateOfBirth", "DOB"});
        modelCol.add(new String[] {"patientInfo.fileNo", "File No."});
        modelCol.add(new String[] {"patientInfo.telCell", "Cellphone"});
        modelCol.add(new String[] {"patientInfo.telHome", "Home Number"});
        modelCol.add(new String[] {"patientInfo.medicalScheme.schemeName", "Medical Aid"});
        modelCol.add(new String[] {"patientInfo.tandCsSigned", "T&C"});

        // Marks where the miscellaneous columns begin, right after the eight fixed columns, i.e.
        // index 8.
        int miscFldCol = modelCol.size();
        for(MiscellaneousField field : MiscellaneousField.getFields(false)) {
            if(field.isPrint())
                modelCol.add(new String[] {"patientInfo.miscellaneous.data", field.getColumnName()});
        }

        // The description follows the miscellaneous columns; with two printable fields it sits at
        // 10 and Paid at 11.
        int DESCRIPTION_COLUMN = modelCol.size();
        modelCol.add(new String[] {"description", null});
        modelCol.add(new String[] {null, "Paid"});

        final quasalor.swing.CayenneTableModel model = new quasalor.swing.CayenneTableModel(aptLst);
        model.setColumnNames(modelCol.toArray(new String[0][0]));

        final PrintableTable prnTbl = new PrintableTable(model, false);
        final String title = userSpecialist.getFormalName() + "  for  " + dateString;

        prnTbl.setToolTipText("Press Ctrl+P to Print");
        prnTbl.setShowHorizontalLines(true);
        prnTbl.setPrintTitle(title);
        prnTbl.setRowHeight(30);

        final TableColumnModel colModel = prnTbl.getColumnModel();
            colModel.getColumn(0).setCellRenderer(new quasalor.swing.MyTimeRenderer());
            // Strikes out the patient name when the description is exactly "Cancelled" or
            // "Gekanselleer", since matches tests the whole string. The renderer gets the
            // description index before any later decrement, which is its position in the model.
            colModel.getColumn(1).setCellRenderer(new quasalor.swing.MyStrikethrough<String>(DESCRIPTION_COLUMN,
                description -> description.matches("Cancelled|Gekanselleer")));
            colModel.getColumn(2).setCellRenderer(new quasalor.swing.MyCentreJustified(java.awt.Color.BLACK));
            // Column 7 is the T&C flag.
            colModel.getColumn(7).setCellRenderer(new quasalor.swing.MyBooleanRenderer());
            colModel.getColumn(0).setMinWidth(40);
            colModel.getColumn(1).setMinWidth(195);
            colModel.getColumn(2).setMinWidth(74);
            colModel.getColumn(3).setMinWidth(64);
            colModel.getColumn(4).setMinWidth(90);
            colModel.getColumn(5).setMinWidth(90);
            colModel.getColumn(6).setMinWidth(100);
            colModel.getColumn(7).setMaxWidth(35);
            colModel.getColumn(8).setMinWidth(46);

        // Create and set cell renders for miscellaneous fields
        for(MiscellaneousField field : MiscellaneousField.getFields(false)) {
            if(field.isPrint()) {
                final TableColumn col = colModel.getColumn(miscFldCol++);
                final PatientMiscellaneousSwingCell renderer = new PatientMiscellaneousSwingCell(field);
                // Check-box fields get a fixed 35-pixel width.
                if(renderer.isCheckBox()) {
                    col.setMinWidth(35);
                    col.setMaxWidth(35);
                }
                col.setCellRenderer(renderer);
            }
        }

        // Removing a column from the column model shifts every later view index down by one, so
        // the description's view index is decremented to keep the next removal aimed at it; e.g.
        // 10 becomes 9.
        if( ! Settings.getValue(Settings.BooleanValue.REQUIRE_PATIENT_TandCs)) {
            colModel.removeColumn(colModel.getColumn(7));
            DESCRIPTION_COLUMN--;
        }
        // The column leaves only the view; the model keeps the data the strikethrough renderer
        // reads.
        colModel.removeColumn(colModel.getColumn(DESCRIPTION_COLUMN));  // we want desc used for strikeout but not to display

        return prnTbl;
    }
}
