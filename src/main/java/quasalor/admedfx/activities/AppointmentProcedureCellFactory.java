package quasalor.admedfx.activities;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import quasalor.admedfx.tables.AppointmentProcedure;
import quasalor.admedfx.tables.ProcedureCode;

public class AppointmentProcedureCellFactory implements Callback<TableColumn<AppointmentProcedure, String>, TableCell<AppointmentProcedure, String>> {

    private final DefaultStringConverter converter = new DefaultStringConverter();

    @Override
    public  TableCell<AppointmentProcedure, String> call(TableColumn<AppointmentProcedure, String> TC) {

        return new TextFieldTableCell<>(converter) {

            @Override public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Only an empty item in a row styled "mandatory-cell" shows a prompt, and not while
                // it is edited. Null items and other rows pass through unchanged, and only the
                // displayed text changes, so the editor starts empty and commits no prompt.
                if (!isEditing() && item != null && item.isEmpty() && getTableRow().getStyleClass().contains("mandatory-cell")) {

                    String prompt = null;
                    ProcedureCode proc = this.getTableRow().getItem().getProcedure();
                    if ( proc.isNoteMandatory() ) {
                        prompt = proc.getNotePrompt();
                    }

                    // Used when the procedure has no mandatory note or its prompt is null or
                    // empty, so the cell is never blank.
                    if ( prompt == null || prompt.isEmpty() ) {
                        prompt = " ?";
                    }

                    setText(prompt);
                }
            }

            // A cancelled edit shows the item's text again, so the prompt is put back.
            @Override public void cancelEdit() {
                super.cancelEdit();
                updateItem(getItem(), isEmpty());
            }
        };
   }

}
