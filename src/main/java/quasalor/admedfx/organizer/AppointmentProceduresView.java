/*
 * Shows an appointment's procedures in a two-column table, plus a read-only text area that sums up
 * its account notes and ICD10 diagnosis codes, with a button that copies the procedure codes to
 * the system clipboard. setData fills the table from the appointment's admin record and builds the
 * text area from the admin notes and the diagnosis list. It clears both when given null or an
 * appointment with an empty client id. The host shows the VBox returned by getView.
 */
package quasalor.admedfx.organizer;

import java.util.Collections;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.admedfx.tables.AppointmentProcedure;
import quasalor.admedfx.tables.ProcedureCode;
import quasalor.javafx.viewers.IView;

import others.hansolo.enzo.Notifier;

public class AppointmentProceduresView implements IView<Appointment> {
  private final VBox root = new VBox(8.0d);
  private final TableView<AppointmentProcedure> procedureTable  = new TableView<>();
  private final TextArea accountCodes = new TextArea();
  
  public AppointmentProceduresView() {
    // PROCEDURE TABLE:
    TableColumn<AppointmentProcedure, ProcedureCode> procedureCol =  new TableColumn<>("Procedure");
    // PropertyValueFactory finds the "procedure" property by reflection, through a
    // procedureProperty() method or else a getProcedure() getter on each row object.
    procedureCol.setCellValueFactory(new PropertyValueFactory<AppointmentProcedure, ProcedureCode>("procedure"));
    procedureCol.setMinWidth(96.0d);
    
    TableColumn<AppointmentProcedure, String> noteCol = new TableColumn<>("Note");
    noteCol.setCellValueFactory(new PropertyValueFactory<AppointmentProcedure, String>("note"));
    noteCol.setMinWidth(48.0d);
    
    // Lets the table take whatever vertical space the VBox has left over, above the text area and
    // the button.
    VBox.setVgrow(procedureTable, Priority.ALWAYS);
    procedureTable.getColumns().addAll(procedureCol,noteCol);
    procedureTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    procedureTable.setPlaceholder(new Label("None"));
    procedureTable.setPrefHeight(138.0d);
    
    // TEXT AREA:
    accountCodes.prefWidthProperty().bind(root.widthProperty());
    accountCodes.setStyle("-fx-background-color: grey, darkgrey;");
    accountCodes.setPromptText("\t\t\t\t\tAccount  &  ICD10  Codes");
    accountCodes.setEditable(false);
    accountCodes.setWrapText(true);
    accountCodes.setPrefHeight(46.0d);
    
    // BUTTON:
    final Button copyBut = new Button("Copy CODES to Clipboard");
    copyBut.setOnAction( event  -> copyToClipboard() );
    
    root.getChildren().addAll(procedureTable, accountCodes, copyBut);
    root.setPadding(new Insets(16.0d, 2.0d, 2.0d, 0.0d));
    root.setAlignment(Pos.TOP_RIGHT);
    root.setMaxWidth(460.0d);
  }
  
  private void copyToClipboard() {
    // Each row gives one line of output from getCode(), so three procedures copy as three lines;
    // an empty table copies an empty string.
    final String codeList = procedureTable.getItems().stream().map(AP->AP.getCode()).collect(Collectors.joining("\n"));
    Clipboard.getSystemClipboard().setContent(Collections.singletonMap(DataFormat.PLAIN_TEXT, codeList));
    Notifier.INSTANCE.notifySuccess("Patient Procedure Codes", "Copied to Clipboard");
  }

  @Override
  public void setData(Appointment apt) {
    // A null appointment, or one whose client id is empty, falls through to the else branch, which
    // empties both controls.
    if (apt != null && !apt.getClient_id().isEmpty()) {
      final AppointmentAdmin admin = apt.getAdmin();
      final String accNotes = admin.getAccountsAndNotes();
      procedureTable.setItems(FXCollections.observableArrayList(admin.getProcedures()));
      // With no notes the area is cleared, and appending the empty notes leaves it empty;
      // otherwise the area becomes "Accounts:  " followed by the notes.
      if(accNotes.isEmpty()) {
        accountCodes.clear();
      } else {
        accountCodes.setText("Accounts:  ");
      }
      accountCodes.appendText(accNotes);
      // Each diagnosis becomes its ICD code, plus " / " and its secondary codes when those are not
      // empty, and the entries are joined by ";  ". For example "X / Y" and "Z" give "X / Y;  Z".
      // String.valueOf turns a null code into "null".
      final String icd10 = apt.getDiagnosis()
                                 .stream()
                                 .map(dg->new StringBuilder(String.valueOf(dg.getIcdCode()))
                                         .append(dg.getSdxCodes().isEmpty() ? "" :  new StringBuilder(" / ").append(dg.getSdxCodes()).toString())
                                         .toString())
                                         .collect(Collectors.joining(";  "));
      if(!icd10.isEmpty()) {
        // The newline is added only when an accounts line is already there, so an ICD10-only text
        // starts on the first line.
        if(!accNotes.isEmpty()) {
          accountCodes.appendText("\n");
        }
        accountCodes.appendText("ICD10:  ");
        accountCodes.appendText(icd10);
      }
    } else {
      procedureTable.getItems().clear();
      accountCodes.clear();
    }
  }

  @Override
  public String getTitle() {
    return "Procedures";
  }

  @Override
  public Node getView() {
    return root;
  }

  @Override
  public void dispose() throws Exception {
  }
}
