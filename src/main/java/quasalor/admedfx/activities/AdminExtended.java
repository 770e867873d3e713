/*
 * Extends the appointment admin editor with an assistant name, an authorisation number and a table
 * of appointment procedures, and keeps enough bookkeeping to save only what changed. Procedures
 * enter the table from the code search box, from an appointment type or from editor updates, and
 * leave it through removal. Each move updates the added and removed lists, the per-code duplicate
 * counters and the note listeners together. Baselines of the stored assistant, authorisation and
 * per-procedure notes, plus a count of edited stored notes, let isDirty and save decide what to
 * write. After a database refresh, local changes are merged with the stored procedures, and any
 * differences are reported through a clash viewer.
 */
package quasalor.admedfx.activities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

import quasalor.admedfx.consultation.ActivityWrapper;
import quasalor.admedfx.consultation.AppointmentTypeSelector;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentProcedure;
import quasalor.admedfx.tables.ProcedureCode;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPaneStage;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.TableRowStyler;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.editors.ClashAwareEditor;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.hansolo.enzo.Notifier;
import others.ngopal.control.AutoFillTextBox;

/**
 * Acts as the update listener for activity wrappers, so procedure codes delivered by another
 * activity can be added to this appointment's table.
 */
public class AdminExtended extends Admin implements EditorUpdateListener<ActivityWrapper<?>> {

  @FXML
  TextField authorisation;
  @FXML
  UpperCaseField assistant;
  @FXML
  AutoFillTextBox<ProcedureCode> procedureList;
  @FXML
  Button aptTypeButton;
  @FXML
  Button removeProcButton;
  @FXML
  TableView<AppointmentProcedure> procedureTable;
  /**
   * Procedures created here and not yet committed. Removing one simply forgets it, and save drops
   * each one once it is committed.
   */
  private final List<AppointmentProcedure> proceduresAdded = new ArrayList<>();
  /**
   * Stored procedures taken out of the table, kept so their removal can be written on save; adding
   * the same code again takes them back out.
   */
  private final List<AppointmentProcedure> proceduresRemoved = new ArrayList<>();
  /**
   * Holds one counter per procedure code. It is 0 while one row has the code and grows by one for
   * each extra row, and every row with that code listens to it.
   */
  private final Map<String, IntegerProperty> procedureDuplicates = new TreeMap<>();
  /**
   * Holds each procedure's note by ID as last read from or saved to the database, used to tell
   * local edits apart from database changes.
   */
  private final Map<Object, String> dbProcedureNotes = new TreeMap<>();
  /**
   * A single listener instance is shared by every note property, so it can later be removed from
   * each of them by identity.
   */
  private final ChangeListener<String> duplicateChecker = this::duplicateCodeNoteCheck;
  /**
   * Number of rows styled mandatory-cell at the last isDirty call; a positive value makes save
   * warn and return ERROR.
   */
  private int badProcedures;
  /**
   * Number of stored procedures whose edited note differs from their stored note. It rises when an
   * edit moves away from the stored text and falls when it comes back.
   */
  private int dbNotesChanged;
  /**
   * Assistant and authorisation text as last loaded, saved or refreshed, compared with the fields
   * to detect edits.
   */
  private String dbAssistant = "";
  private String dbAuthorisation = "";

  @Override
  @FXML
  protected void initialize() {
    super.initialize();

    initializeProcedureSection();
    showDiagnosis();
  }

  private void initializeProcedureSection() {
    // Procedure Tab
    aptTypeButton.disableProperty().bind(editableProperty().not());
    // The search box and the type button follow the editable state, so procedures can't be added
    // while read-only.
    procedureList.disableProperty().bind(editableProperty().not());
    procedureList.getTextField().setPromptText("Codes and Description List");
    // Pressing Enter in the search field adds the chosen or typed code.
    procedureList.getTextField().setOnAction(event -> {
      handleAddProcedure();
    });
    // Lists at most 20 codes whose text contains the typed characters.
    procedureList.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
    procedureList.getListview().setMaxHeight(226);
    procedureList.setFilterMode(true);
    procedureList.setListLimit(20);
    removeProcButton.setGraphic(IconManager.getIconFor(IconManager.IconType.CANCEL));
    // Removal needs both a selected row and an editable editor.
    removeProcButton.disableProperty().bind(procedureTable.getSelectionModel().selectedItemProperty().isNull().or(editableProperty().not()));
    procedureTable.setRowFactory(tv -> {
      return new TableRowStyler<>();
    });
    procedureTable.editableProperty().bind(editableProperty());

    // Codes are fetched off the JavaFX thread, while Task.succeeded runs on the JavaFX thread, so
    // the search data is set there; until then the search box has no data.
    new Thread(new Task<List<ProcedureCode>>() {

      @Override
      public List<ProcedureCode> call() {
        return VisionsMap.getProcedureCodes();
      }

      public void succeeded() {
        procedureList.setData(FXCollections.observableList(getValue()));
      }
    }, "AdminExtended.initializeProcedureSection").start();
  }

  @FXML
  private void changeAppointmentType() {
    /* This popup to allow appointment type lookup / change */
    AppointmentTypeSelector aptTypeEdit = FxmlBase.loadController(AppointmentTypeSelector.class);
    DragableTitledPaneStage popup = new DragableTitledPaneStage(getView().getScene().getWindow(), "Change Appointment Type", aptTypeEdit.getView());
    popup.getScene().getStylesheets().add("/styles/base.css");
    popup.setOnHidden(event -> {
      aptTypeEdit.dispose();
    });
    ((Region) aptTypeEdit.getView()).setPadding(new Insets(12));
    // Once a type is chosen, the appointment's current type supplies the procedures; codes already
    // on a row are skipped and new rows are styled check-cell.
    aptTypeEdit.setEditorUpdateListener((newData, type) -> {
      // Appointment type changed, so add its procedures to the table
      theApt.getAppointmentType().ifPresent(appType -> addProcedures(appType.getProcedures(), "check-cell"));
      popup.hide();
    });

    // Places the popup at the window origin plus the button's scene position, shifted 310 left and
    // 100 up; a window at x 500 with the button at scene x 400 gives x 590.
    double scrnX = getView().getScene().getWindow().getX() - 310;
    double scrnY = getView().getScene().getWindow().getY() - 100;
    Point2D p2d = aptTypeButton.localToScene(0, 0);
    popup.show(scrnX + p2d.getX(), scrnY + p2d.getY());
    aptTypeEdit.setData(theApt);
  }

  /**
   * Runs on every note change of a registered procedure, whose note property has the procedure as
   * its bean. The duplicate check happens only when the code is on more than one row.
   */
  private void duplicateCodeNoteCheck(ObservableValue<? extends String> ov, String oldValue, String newValue) {
    AppointmentProcedure aptProc = (AppointmentProcedure) ((ReadOnlyProperty<?>) ov).getBean();
    IntegerProperty dupCount = procedureDuplicates.get(aptProc.getCode());
    boolean duplicateFound = false;
    if (dupCount != null && dupCount.get() > 0) {
      ObservableList<AppointmentProcedure> guiItems = procedureTable.getItems();
      // Taking the row out first lets the binary search find another row that compares equal.
      // Because removeProcedure also detaches this listener, restoring the old note below does not
      // call it again.
      removeProcedure(aptProc);
      duplicateFound = Collections.binarySearch(guiItems, aptProc) > -1;
      if (duplicateFound) {
        aptProc.noteProperty().set(oldValue);
        Notifier.INSTANCE.notifyWarning("Duplicate Procedure Detected !", new StringBuilder("\"").append(newValue).append("\" already exists for this procedure.").toString());
      }
      // Undoes the list, counter and listener changes of removeProcedure, so the row ends as it
      // started apart from a reverted note.
      putProcedureBack(aptProc);
    }
    if (duplicateFound) {
      // Highlight the duplicate and place into edit mode
      redoEditNote(aptProc);
    } else {
      // A 45-character note against a maximum of 40 gives 5 and a warning; the note is kept and
      // its cell reopened for editing.
      int exceededLength = newValue.length() - aptProc.getNoteMaxLength();
      if (exceededLength > 0) {
        Notifier.INSTANCE.notifyWarning("Procedure Note too long !", new StringBuilder("The note exceeds the maximum length by: ").append(exceededLength).toString());
        redoEditNote(aptProc);
      }
      // Carry out a check on db changes here
      if (!proceduresAdded.contains(aptProc)) {
        String dbNote = dbProcedureNotes.get(aptProc.getID());
        if (dbNote != null) {
          // Counts only crossings of the stored note: leaving it raises the count, and returning
          // to it lowers it. An edit between two texts that both differ from the stored note
          // leaves the count unchanged.
          if (oldValue.compareTo(dbNote) == 0) {
            // A note has been changed on an existing procedure
            if (newValue.compareTo(dbNote) != 0) {
              dbNotesChanged++;  // Not the same as db version so carry out db update
            }
          } else if (dbNotesChanged > 0 && newValue.compareTo(dbNote) == 0) {
            // User has returned back to the db note
            dbNotesChanged--;
          }
        }
      }
    }
  }

  /**
   * Reverses removeProcedure: a stored procedure leaves proceduresRemoved, while a new one goes
   * back into proceduresAdded. The table is re-sorted because the binary searches over it need
   * sorted items.
   */
  private void putProcedureBack(AppointmentProcedure reinstate) {
    procedureTable.getItems().add(reinstate);
    FXCollections.sort(procedureTable.getItems());
    registerDuplicates(reinstate);
    if (!proceduresRemoved.remove(reinstate)) {
      proceduresAdded.add(reinstate);
    }
  }

  private void redoEditNote(AppointmentProcedure aptProc) {
    // The row index is found before selecting, and the edit of the second column is deferred with
    // runLater so it starts after the current change has been handled.
    int editRow = Collections.binarySearch(procedureTable.getItems(), aptProc);
    procedureTable.getSelectionModel().select(aptProc);
    Platform.runLater(() -> {
      procedureTable.edit(editRow, procedureTable.getColumns().get(1));
    });
  }

  @FXML
  void gotoNextField(ActionEvent event) {
    // Enter moves focus from the assistant field to the authorisation field, then to the procedure
    // search box.
    if (event.getSource() == assistant) {
      authorisation.requestFocus();
    } else if (event.getSource() == authorisation) {
      procedureList.requestFocus();
    }
  }

  @FXML
  void handleAddProcedure() {
    ProcedureCode code = procedureList.getItem();
    // With nothing picked from the list, exactly four typed characters are tried as a code by
    // binary search over the search data, which must be sorted in ProcedureCode order.
    if (code == null && procedureList.getText().length() == 4) {
      // Try to find the procedure code from the typed text
      ProcedureCode findCode = new ProcedureCode();
      findCode.setCode(procedureList.getText());
      int foundIndex = Collections.binarySearch(procedureList.getData(), findCode);
      if (foundIndex > -1) {
        code = procedureList.getData().get(foundIndex);
      }
    }
    if (code != null) {
      // A code matching a removed stored procedure brings that same procedure back rather than
      // creating a new one, so its database row is kept.
      int index = proceduresRemoved.indexOf(code);
      if (index > -1) {
        AppointmentProcedure reinstate = proceduresRemoved.remove(index);
        procedureTable.getItems().add(reinstate);
        registerDuplicates(reinstate);
        String dbNote = reinstate.getNote();
        // Mirrors the decrement in handleRemoveProcedure: a reinstated procedure whose edited note
        // differs from its stored note counts again as a pending database change.
        if (dbNote.compareTo(reinstate.noteProperty().get()) != 0) {
          // Not the same as db version so carry out db update
          dbNotesChanged++;
        }
        FXCollections.sort(procedureTable.getItems());
      } else {
        addProcedure(code);
      }
    }
    // The search box is cleared whether or not a code was added.
    procedureList.clear();
  }

  /**
   * This method is called from {@link #updated(ActivityWrapper, NotifyType)},
   * from {@link #changeAppointmentType()} and when the procedure table is populated,
   * all of which deliver their code parameter as a List<ProcedureCode>
   * 
   * @param codeList list of codes to be added
   * @param cellStyle row style given to each added procedure
   */
  private void addProcedures(List<ProcedureCode> codeList, String cellStyle) {
    // A null list adds nothing. Each code already on a row is skipped, which relies on the table
    // being sorted.
    if (codeList != null) {
      for (ProcedureCode code : codeList) {
        if (Collections.binarySearch(procedureTable.getItems(), code) < 0) {
          addProcedure(code).rowStyleProperty().set(cellStyle);
        }
      }
    }
  }

  // This is used by handleAddProcedure and addProcedures
  private AppointmentProcedure addProcedure(ProcedureCode code) {
    // New procedures always go into proceduresAdded, so they are inserted whole on save and not
    // counted as note changes.
    AppointmentProcedure newAptProc = new AppointmentProcedure();
    newAptProc.setProcedure(code);
    procedureTable.getItems().add(newAptProc);
    FXCollections.sort(procedureTable.getItems());
    proceduresAdded.add(newAptProc);
    registerDuplicates(newAptProc);
    return newAptProc;
  }

  /**
   * The counter starts at -1, so the first row with a code brings it to 0 and each further row
   * adds 1. The row subscribes to the counter before the increment, so it sees its own arrival.
   */
  private void registerDuplicates(AppointmentProcedure aptProc) {
    String code = aptProc.getCode();
    IntegerProperty dupCnt = procedureDuplicates.get(code);
    if (dupCnt == null) {
      dupCnt = new SimpleIntegerProperty(-1);
      procedureDuplicates.put(code, dupCnt);
    }
    aptProc.noteProperty().addListener(duplicateChecker);
    dupCnt.addListener(aptProc);
    dupCnt.set(dupCnt.get() + 1);
  }

  @FXML
  void handleRemoveProcedure() {
    AppointmentProcedure selected = procedureTable.getSelectionModel().getSelectedItem();
    procedureTable.getSelectionModel().clearSelection();
    if (selected != null) {
      String dbNote = selected.getNote();
      // A new row's note was never counted, as it is inserted whole.
      if (!proceduresAdded.contains(selected) && dbNote.compareTo(selected.noteProperty().get()) != 0) {
        // The note change no longer needs a db update
        dbNotesChanged--;
      }
      removeProcedure(selected);
    }
  }

  @FXML
  void procedureListKeyEvent(KeyEvent keyEvent) {
    // The Delete key removes the selected row only while the editor is editable.
    if (isEditable() && keyEvent.getCode() == KeyCode.DELETE) {
      handleRemoveProcedure();
    }
  }

  /**
   * The procedure must already be registered, because its code's counter is read and changed
   * directly.
   */
  private void removeProcedure(AppointmentProcedure selectedProc) {
    if (selectedProc == null) {
      return;
    }
    // The row style is cleared so the procedure carries no highlight if it is put back.
    selectedProc.rowStyleProperty().set(null);
    selectedProc.noteProperty().removeListener(duplicateChecker);
    IntegerProperty dupCnt = procedureDuplicates.get(selectedProc.getCode());
    dupCnt.removeListener(selectedProc);
    dupCnt.set(dupCnt.get() - 1);
    procedureTable.getItems().remove(selectedProc);
    if (!proceduresAdded.remove(selectedProc)) {
      // Existing procedures are kept so that their removal can be saved
      proceduresRemoved.add(selectedProc);
    }
  }

  @Override
  public void setData(Appointment app) {
    super.setData(app);
    // The value returned by setTextControl becomes the baseline that isDirty and prepareSave
    // compare against.
    dbAssistant = setTextControl(assistant, aptAdminNotes.getAssistant());
    dbAuthorisation = setTextControl(authorisation, aptAdminNotes.getAuthorisationNo());

    // Populate procedure table via a background thread
    Thread loadProcedures = new Thread(new PopulateProcedureTable());
    loadProcedures.setDaemon(true);
    loadProcedures.start();
  }

  /* 
    Procedures marked as mandatory are counted as bad procedures,
    so that save() can warn that they were not saved to the database.
  */
  @Override
  public boolean isDirty() {
    // With no admin record loaded there is nothing to save, and an open clash always counts as
    // dirty.
    if (aptAdminNotes == null) {
      return false;
    } else if (hasUnprocessedClash()) {
      return dirty = true;
    }
    dirty = super.isDirty();
    // Set for the length of the check and finally left equal to the result, so it stays set only
    // while there are unsaved changes.
    blockBackgroundRefresh = true;
    if (!dbAssistant.equals(assistant.getText())) {
      dirty = true;
    }
    if (!dbAuthorisation.equals(authorisation.getText())) {
      dirty = true;
    }
    // Removed procedures or changed stored notes are enough on their own; otherwise only an added
    // row not styled mandatory-cell counts. For example, two added rows that are both
    // mandatory-cell, with nothing else changed, gives false and a badProcedures value of 2.
    if (!proceduresRemoved.isEmpty() || dbNotesChanged > 0) {
      dirty = true;
    } else {
      for (AppointmentProcedure newProc : proceduresAdded) {
        if (newProc.rowStyleProperty().get() != "mandatory-cell") {
          dirty = true;
          break;
        }
      }
    }
    badProcedures = 0;
    for (AppointmentProcedure aptProc : procedureTable.getItems()) {
      if (aptProc.rowStyleProperty().get() == "mandatory-cell") {
        badProcedures++;
      }
    }
    blockBackgroundRefresh = dirty;
    return dirty;
  }
  
  private void resetFieldStyling() {
    // With removeMarkup set, all change markers and clash listeners are taken off the fields;
    // otherwise only the not-saved markers are removed.
    if (showClash != null) {
      if (removeMarkup) {
        assistant.focusedProperty().removeListener(showClash);
        authorisation.focusedProperty().removeListener(showClash);
        authorisation.getStyleClass().removeAll("changed", "check", "not-saved");
        assistant.getStyleClass().removeAll("changed", "check", "not-saved");
        procedureTable.focusedProperty().removeListener(showClash);
      } else {
        authorisation.getStyleClass().removeAll("not-saved");
        assistant.getStyleClass().removeAll("not-saved");
      }
    }
    if (removeMarkup) {
      for (AppointmentProcedure aptProc : procedureTable.getItems()) {
        // Mandatory Styles (indicating a failure to save procedures) are not to be removed
        if (aptProc.rowStyleProperty().get() != "mandatory-cell") {
          aptProc.rowStyleProperty().set(null);
        }
      }
    } else {
      for (AppointmentProcedure aptProc : procedureTable.getItems()) {
        // Remove the "not-saved-cell" styles
        if (aptProc.rowStyleProperty().get() == "not-saved-cell") {
          aptProc.rowStyleProperty().set(null);
        }
      }
    }
  }

  private void prepareSave() {
    // -------------------------------- UPDATE ----------------------------------------
    if (!dbAssistant.equals(assistant.getText())) {
      aptAdminNotes.setAssistant(assistant.getText());
    }
    if (!dbAuthorisation.equals(authorisation.getText())) {
      aptAdminNotes.setAuthorisationNo(authorisation.getText());
    }

    // A new procedure is added by linking it to the admin record; rows styled mandatory-cell stay
    // unlinked.
    for (AppointmentProcedure newProc : proceduresAdded) {
      // Note that if badProcedures > 0 then an information message on 'Not all procedures were saved' is sent back - see save()
      if (newProc.rowStyleProperty().get() != "mandatory-cell") {
        newProc.setAppointmentAdmin(aptAdminNotes);
      }
    }
    if (!proceduresRemoved.isEmpty()) {
      proceduresRemoved.forEach(aptAdminNotes::removeFromProcedures);
    }

    // Copies each row's edited note into its stored note.
    for (AppointmentProcedure aptProc : procedureTable.getItems()) {
      // Note that if badProcedures > 0 then an information message on 'Not all procedures were saved' is sent back - see save()
      if (aptProc.rowStyleProperty().get() != "mandatory-cell") {
        aptProc.setNote(aptProc.noteProperty().get());
      }
    }

    if (!hasUnprocessedClash()) {
      resetFieldStyling();
    }
    // The status is set to F only when a stored note was edited.
    if (dbNotesChanged > 0) {
      aptAdminNotes.setFstatus("F");
    }
  }

  @Override
  public IEditor.EditorSaveResult save() {
    // A read-only editor never saves. When dirty has not been computed yet, isDirty runs first,
    // and a clean editor returns NOT_SAVED.
    if (!isEditable()) {
      return IEditor.EditorSaveResult.NOT_SAVED;
    } else if (dirty == null && !isDirty()) {
      return IEditor.EditorSaveResult.NOT_SAVED;
    } else if (dirty & !isEditable()) {
      return IEditor.EditorSaveResult.ERROR;
    } else if (dirty) {
      // When the failure message contains "no matching row", pending changes are undone: new
      // procedures are unlinked, the record is rolled back and the view is refreshed against the
      // database. Any other failure propagates.
      try {
        prepareSave();
      } catch (Exception ex) {
        if (ex.getMessage().contains("no matching row")) {
          proceduresAdded.forEach(ap -> ap.setAppointmentAdmin(null));
          aptAdminNotes.rollbackChanges();
          refreshAndShowConflicts(true);
          return IEditor.EditorSaveResult.ERROR;
        } else {
          throw ex;
        }
      }
      IEditor.EditorSaveResult result = super.save();
      if (result == IEditor.EditorSaveResult.ERROR) {
        // After more than four failed attempts, the user is told to review the highlighted
        // procedures.
        if (saveAttempts > 4 && isEditable()) {
          procedureTable.getSelectionModel().clearSelection();
          DialogWrapper
              .showErrorDialog(
                  getView().getScene().getWindow(),
                  "Review & Edit procedures highlighted and then Save again.",
                  "Highlighted procedures were NOT saved !",
                  "Patient Procedures");
        }
        return result;
      } else if (!clashFound) {
        dbAssistant = assistant.getText();
        dbAuthorisation = authorisation.getText();

        dbNotesChanged = 0;
        dbProcedureNotes.clear();
        for (AppointmentProcedure aptProc : aptAdminNotes.getProcedures()) {
          dbProcedureNotes.put(aptProc.getID(), aptProc.getNote());
        }
        Iterator<AppointmentProcedure> it = proceduresAdded.iterator();
        while (it.hasNext()) {
          AppointmentProcedure newProc = it.next();
          if (newProc.isCommited()) {
            dbProcedureNotes.put(newProc.getID(), newProc.getNote());
            it.remove();
          }
        }
        proceduresRemoved.clear();
      }
    }
    // If bad procedures are left then warn that they were not saved
    if (badProcedures > 0) {
      procedureTable.getSelectionModel().clearSelection();
      StatusBar.setText("Not all procedures were saved !");
      DialogWrapper.
          showWarningDialog(
              getView().getScene().getWindow(),
              "Review & Edit procedures highlighted and then Save again.",
              "Highlighted procedures were NOT saved !",
              "Patient Procedures");
      return IEditor.EditorSaveResult.ERROR;
    }

    return IEditor.EditorSaveResult.SAVED;
  }

  @Override
  protected boolean refreshAndShowConflicts(boolean refresh) {
    // Only a successful parent refresh updates the fields and the table.
    boolean success = super.refreshAndShowConflicts(refresh);

    if (success) {
      // +++++++++++++++++++++++ UPDATES WITHOUT CONFLICTS +++++++++++++++++++
      String savedBy = User.getFormalName(aptAdminNotes.getFuser());
      // Each refreshed field returns its new baseline, and savedBy names the user recorded on the
      // admin record.
      dbAuthorisation = refreshTextControl(authorisation, dbAuthorisation, aptAdminNotes.getAuthorisationNo(), savedBy);
      dbAssistant = refreshTextControl(assistant, dbAssistant, aptAdminNotes.getAssistant(), savedBy);
      refreshProcedureTable();
    }
    return success;
  }

  /*
    Rebuilds the procedure table from the database procedures.
    
    When there are no changes made in this activity the table is simply rebuilt, marking the notes that were updated 
    in the database. Otherwise the added, removed and changed procedures are merged with the database procedures,
    and any conflicting code : note combinations are marked and reported through the clash viewer.
  */
  private void refreshProcedureTable() {
    // Collects one line per update, revert or conflict; any text collected here is passed to the
    // clash viewer at the end.
    StringBuilder dbAptProcString = new StringBuilder();
    // With no local procedure changes, the table is simply replaced by the stored procedures.
    if (proceduresAdded.isEmpty() && proceduresRemoved.isEmpty() && dbNotesChanged <= 0) {
      if (showClash != null) {
        procedureTable.focusedProperty().removeListener(showClash);
      }
      // Old rows are detached from their counters and listeners before the map is cleared, since
      // the rows are replaced by the record's procedures.
      for (AppointmentProcedure aptProc : procedureTable.getItems()) {
        procedureDuplicates.get(aptProc.getCode()).removeListener(aptProc);
        aptProc.noteProperty().removeListener(duplicateChecker);
        aptProc.rowStyleProperty().set(null);
      }
      procedureDuplicates.clear();
      proceduresRemoved.clear();
      for (AppointmentProcedure aptProc : aptAdminNotes.getProcedures()) {
        String noteRefresh = aptProc.getNote();
        aptProc.noteProperty().setValue(noteRefresh);
        // The put call returns the previous stored note, and a different value means the note
        // changed in the database. For example, a note stored as "left" and now "right" adds an
        // Updated line and a changed-cell row.
        String prevNote = dbProcedureNotes.put(aptProc.getID(), noteRefresh);
        if (prevNote != null && noteRefresh.compareTo(prevNote) != 0) {
          aptProc.rowStyleProperty().set("changed-cell");
          dbAptProcString.append("Updated: ").append(aptProc.getCode()).append("  ").append(noteRefresh).append(".  The note was: ").append(prevNote).append("\n");
        }
        registerDuplicates(aptProc);
      }
      procedureTable.setItems(FXCollections.observableArrayList(aptAdminNotes.getProcedures()));
      FXCollections.sort(procedureTable.getItems());
    } else {
      // Sorted because proceduresAdded is binary searched below.
      Collections.sort(proceduresAdded);
      ObservableList<AppointmentProcedure> guiItems = procedureTable.getItems();
      Comparator<AppointmentProcedure> disjointCompare = this::guiDbCodeNoteComparator;
      // Every current row is detached here, and each row of the rebuilt list is registered again
      // at the end.
      for (AppointmentProcedure aptProc : guiItems) {
        procedureDuplicates.get(aptProc.getCode()).removeListener(aptProc);
        aptProc.noteProperty().removeListener(duplicateChecker);
      }
      for (AppointmentProcedure aptProc : aptAdminNotes.getProcedures()) {
        String newDbNote = aptProc.getNote();
        String oldDbNote = dbProcedureNotes.put(aptProc.getID(), newDbNote);
        // No previous stored note means the procedure reached the database after the last load.
        if (oldDbNote == null) {
          // A procedure new to the database - it may match a procedure created in the gui with the same code / note
          int codeAndNoteFound = Collections.binarySearch(guiItems, aptProc);
          if (codeAndNoteFound > -1) {
            AppointmentProcedure duplicateProc = guiItems.get(codeAndNoteFound);
            // A matching new row is dropped because the stored procedure already holds the same
            // code and note. A match on another stored row instead has its edit discarded and its
            // change count taken back.
            if (proceduresAdded.contains(duplicateProc)) {
              proceduresAdded.remove(duplicateProc);
            } else if (aptAdminNotes.getProcedures().contains(duplicateProc)) {
              aptProc.rowStyleProperty().set("changed-cell");
              duplicateProc.noteProperty().set(null);
              dbNotesChanged--;
            }
          } else {
            int codeFound = Collections.binarySearch(proceduresAdded, aptProc.getCode());
            if (codeFound > -1) {
              AppointmentProcedure newAptProc = proceduresAdded.get(codeFound);
              // When only the codes match, an empty new note yields to the stored one, and an
              // empty stored note takes the new note and counts as a change. Two different
              // non-empty notes are both marked check-cell.
              if (newAptProc.getNote().isEmpty()) {
                aptProc.rowStyleProperty().set("changed-cell");
                proceduresAdded.remove(newAptProc);
              } else if (aptProc.getNote().isEmpty()) {
                // Give the db procedure the new procedure's note and organise a database update
                proceduresAdded.remove(newAptProc);
                aptProc.noteProperty().set(newAptProc.getNote());
                dbNotesChanged++;
              } else {
                // Both procedures have notes, so mark both for checking
                newAptProc.rowStyleProperty().set("check-cell");
                aptProc.rowStyleProperty().set("check-cell");
              }
            }
          }
        } else {
          String noteValue = aptProc.noteProperty().get();
          // The stored note is unchanged since load and the procedure is still present, so only a
          // local edit can differ.
          if (newDbNote.compareTo(oldDbNote) == 0 && !proceduresRemoved.contains(aptProc)) {  // No db update & not set for removal 
            // The note has been changed locally
            if (newDbNote.compareTo(noteValue) != 0) {
              // If the edited note equals another stored procedure's code and note, the edit is
              // dropped and reported as reverted.
              int codeAndNoteFound = Collections.binarySearch(aptAdminNotes.getProcedures(), aptProc, disjointCompare);
              if (codeAndNoteFound > -1) {
                // The changed note already exists in the database, so revert it
                dbAptProcString.append("Reverted: ").append(aptProc.getCode()).append("  ").append(newDbNote).append(".  Your note already exists: ").append(noteValue).append("\n");
                aptProc.rowStyleProperty().set("check-cell");
                aptProc.noteProperty().set(null);
                dbNotesChanged--;
              } else {
                aptProc.rowStyleProperty().set("not-saved-cell"); // Changed note still to be saved
              }
            }
          } else if (noteValue.compareTo(oldDbNote) != 0) {  // The note was changed by the user and in the database
            if (noteValue.compareTo(newDbNote) != 0) {
              int codeAndNoteFound = Collections.binarySearch(proceduresAdded, aptProc, disjointCompare);
              if (codeAndNoteFound > -1) {
                AppointmentProcedure newAptProc = proceduresAdded.get(codeAndNoteFound);
                newAptProc.noteProperty().set(noteValue);
                aptProc.noteProperty().set(null);
                dbNotesChanged--;
              } else {
                dbAptProcString.append("Conflict on: ").append(aptProc.getCode()).append("  ").append(noteValue).append(".  Note has changed to: ").append(newDbNote).append("\n");
                aptProc.rowStyleProperty().set("check-cell");
                clashFound = true;
              }
            }
          } else {  // The user did not alter the note, so take the database note unless a new procedure replaces it
            // The user kept the stored note, so the newer database note is taken. A new row
            // matching by code and note is dropped, and if this procedure had been removed it
            // stays as it is instead.
            boolean duplicateReplacement = false;
            int codeAndNoteFound = Collections.binarySearch(proceduresAdded, aptProc, disjointCompare);
            if (codeAndNoteFound > -1) {
              // A new procedure and a removed procedure both have the same note
              duplicateReplacement = proceduresRemoved.remove(aptProc);
              AppointmentProcedure newAptProc = proceduresAdded.get(codeAndNoteFound);
              proceduresAdded.remove(newAptProc);
            }
            if (!duplicateReplacement) {
              // Update the procedure with the database note and report the change
              aptProc.rowStyleProperty().set("changed-cell");
              aptProc.noteProperty().set(newDbNote);
              // A change from an empty note is applied without a report line.
              if (!noteValue.isEmpty()) {
                dbAptProcString.append("Updated: ").append(aptProc.getCode()).append("  ").append(newDbNote).append(".  The note was: ").append(noteValue).append("\n");
              }
            }
          }
        }
      }
      // The table is rebuilt from the stored procedures, minus removed ones, plus added ones, then
      // sorted and registered again so the counters match the rows.
      procedureDuplicates.clear();
      guiItems = FXCollections.observableArrayList(aptAdminNotes.getProcedures());
      guiItems.removeAll(proceduresRemoved);
      guiItems.addAll(proceduresAdded);
      FXCollections.sort(guiItems);
      for (AppointmentProcedure aptProc : guiItems) {
        registerDuplicates(aptProc);
      }
      procedureTable.setItems(guiItems);
    }

    if (dbAptProcString.length() > 0) {
      // The clash viewer is created on first use; otherwise the focus listener is removed before
      // being added, so it is attached only once.
      if (showClash == null) {
        createClashViewer();
      } else {
        procedureTable.focusedProperty().removeListener(showClash);
      }
      procedureTable.focusedProperty().addListener(showClash);
      procedureTable.setUserData(new ClashAwareEditor.ClashData(procedureTable, null, dbAptProcString.toString()));
    }
  }

  /**
   * Compares code-plus-note strings ignoring case, so code AB12 with note "Left" equals AB12 with
   * "left". The first procedure always uses its stored note; the second uses its stored note when
   * the first is new, and its edited note otherwise.
   */
  private int guiDbCodeNoteComparator(AppointmentProcedure aProc1, AppointmentProcedure aProc2) {
    String otherCodeNote = aProc2.getCode();
    if (aProc1.isNew()) {
      // When aProc1 is a new procedure compare against the stored note of aProc2
      otherCodeNote += aProc2.getNote();
    } else {
      otherCodeNote += aProc2.noteProperty().get();
    }
    String thisCodeNote = aProc1.getCode();
    thisCodeNote += aProc1.getNote();
    return thisCodeNote.compareToIgnoreCase(otherCodeNote);
  }

  @Override
  public void updated(ActivityWrapper<?> newData, NotifyType type) {
    // Acts only on ADD notifications while editable, and only for a wrapper whose appointment has
    // the same date as this one.
    if (isEditable() && type == NotifyType.ADD) {
      Optional<Appointment> dataApt = newData.getAppointment();
      // Only update when the correct appointment
      if (dataApt.isPresent() && theApt != null && dataApt.get().getAppointmentDate().equals(theApt.getAppointmentDate())) {
        // Add the delivered procedure codes to the table
        addProcedures(newData.getProcedureCodes(), "changed-cell");
      }
    }
  }

  @Override
  protected void doDispose() {
    // Unbinds the controls and detaches every row from its counter and note listener before
    // clearing the bookkeeping; the parent is disposed last.
    aptTypeButton.disableProperty().unbind();
    removeProcButton.disableProperty().unbind();
    procedureList.disableProperty().unbind();
    for (AppointmentProcedure aptProc : procedureTable.getItems()) {
      procedureDuplicates.get(aptProc.getCode()).removeListener(aptProc);
      aptProc.noteProperty().removeListener(duplicateChecker);
      aptProc.rowStyleProperty().set(null);
    }
    if (showClash != null) {
      procedureTable.focusedProperty().removeListener(showClash);
    }
    procedureDuplicates.clear();
    proceduresRemoved.clear();
    proceduresAdded.clear();
    super.doDispose();
  }

  // Prepares the procedure lists in the background, then fills the table from succeeded()
  private class PopulateProcedureTable extends Task<Void> {

    /**
     * Whether call acquired a busyLock permit; only then may failed release it.
     */
    private boolean locked;

    @Override
    protected Void call() throws Exception {
      // If the permit is already taken, the load fails at once instead of waiting.
      locked = busyLock.tryAcquire();
      if (!locked) {
        throw new Exception("Saving / Disposing ?");
      }

      // Prepare lists for notes changes sensing
      dbNotesChanged = 0;
      dbProcedureNotes.clear();
      procedureDuplicates.clear();
      aptAdminNotes.getProcedures().forEach(aptProc -> {
        dbProcedureNotes.put(aptProc.getID(), aptProc.getNote());
        registerDuplicates(aptProc);
      });
      proceduresRemoved.clear();
      proceduresAdded.clear();
      return null;
    }

    // The table needs to be sorted, and then if editing is able to be carried out add the appointment type's procedures if empty
    protected void succeeded() {
      // Runs on the JavaFX thread, so the table is filled here, and the permit is released only
      // after any default procedures have been added.
      procedureTable.setItems(FXCollections.observableArrayList(aptAdminNotes.getProcedures()));
      FXCollections.sort(procedureTable.getItems());
      if (isEditable() && procedureTable.getItems().isEmpty()) {
        theApt.getAppointmentType().ifPresent(appType -> AdminExtended.this.addProcedures(appType.getProcedures(), null));
      }
      busyLock.release();
    }

    protected void failed() {
      // A load that found the lock taken never held a permit.
      if (locked) {
        busyLock.release();
      }
    }
  }
}
