/*
 * Lets the user edit the diagnoses of one Appointment. Each diagnosis is a primary ICD10 code with
 * a description and an anatomical location, followed by a chain of secondary codes. The spinner
 * picks one working entry at a time. diagnosisSpinnerChanged unbinds the previous entry, rebuilds
 * the extra secondary rows in the grid and binds the chosen entry's properties to the fields, so
 * typing writes straight into that entry. Choosing a code starts a background task that loads the
 * list for the next secondary box, based on the code before it. save() checks that required
 * external causes are present, copies the entries into the appointment with prepareSave and saves
 * it, while lookup lists are static and shared by every editor instance.
 */
package quasalor.admedfx.activities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.beans.binding.When;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Diagnosis;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IEditor;

import jfxtras.scene.control.ListSpinner;
import jfxtras.scene.control.ListSpinnerIntegerList;
import others.ngopal.control.AutoFillTextBox;

/**
 * Rows 0 and 1 of rootNode hold the fixed primary and first secondary fields. The secondary at
 * position n (n ≥ 1) is placed in grid row n + 1, in columns CODE_FIELD and DESCRIPTION_FIELD.
 */
public class DiagnosisEditor extends AbstractEditor<Appointment> {
  @FXML
  private GridPane rootNode;
  @FXML
  private ListSpinner<Integer> diagSpin;
  @FXML
  private AutoFillTextBox<Diagnosis> pdxDiagnosis;
  @FXML
  private AutoFillTextBox<Diagnosis> sdxPrimaryDiagnosis;
  @FXML
  private TextField pdxCode;
  @FXML
  private TextField sdxPrimaryCode;
  @FXML
  private TextField pdxAnatomical;
  @FXML
  private Button diagAdd;
  @FXML
  private Button diagDel;
  @FXML
  private ComboBox<String> mru;
  /**
   * The entry whose properties are currently bound to the text fields. It must be unbound before
   * the fields are refilled; otherwise the refill would overwrite this entry's values.
   */
  private GUIDiagnosis prevDiag;
  /**
   * Working entries in spinner order, so spinner index i shows diagList.get(i).
   */
  private List<GUIDiagnosis> diagList;
  /**
   * Deleted entries that came from the appointment. isDirty counts them, and prepareSave removes
   * them from the appointment after all other changes.
   */
  private List<GUIDiagnosis> dbDiagDel;
  /**
   * The listener references are kept so that doDispose and diagnosisSpinnerChanged can remove
   * exactly these instances.
   */
  private ChangeListener<Boolean> pdxFocus;
  private ChangeListener<Boolean> sdxFoxus;
  private ChangeListener<Integer> spinChange;
  /**
   * The primary secondary code, followed by "/" plus the code of each extra row whose code is not
   * empty. Primary "A", row 1 "B" and a blank row 2 give "A/B". The shown entry's sdxCodesProp is
   * bound to it.
   */
  private StringExpression sdxBinding;
  /**
   * The number of extra secondary rows in the grid. Each extra row's text field stores its 1-based
   * position as user data, and the primary secondary box stores 0.
   */
  private int sdxRowCount = 0;

  /**
   * These lists are static, so they are loaded at most once and shared by all editors. The
   * practice list is loaded in the first initialize, the asterisk/sequelae list on a background
   * thread, and the rest on first use.
   */
  private static ObservableList<Diagnosis> practiceDiagnosisList;
  private static ObservableList<Diagnosis> allPdxDiagnosisList;
  private static ObservableList<Diagnosis> asteriskOnlyList;
  private static ObservableList<Diagnosis> asteriskSequelaeList;
  private static ObservableList<Diagnosis> sequelaeEccList;
  private static ObservableList<Diagnosis> noSequelaeEccList;

  private static final int CODE_FIELD = 2;
  private static final int DESCRIPTION_FIELD = 3;
  /**
   * The prompt text set by setSdxStyle is read back in showSdxWarning to choose which warning to
   * show, so these constants serve as both display text and keys.
   */
  private static final String SEQULEA_MANIFESTATION_PROMPT = "Sequlea or Manifestation ?";
  private static final String SEQUELAE_CAUSE_PROMPT = "Provide cause of Sequelae !";
  private static final String EXTERNAL_CAUSE_PROMPT = "Provide external cause !";
  private static final String MANIFESTATION_PROMPT = "Provide manifestation ?";

  /**
   * Set while a warning dialog is open, so the focus loss the dialog causes does not make
   * pdxFocusChanged show a second warning.
   */
  private boolean diagnosisWarningShowing = false;
  /**
   * Kept false while setEditable refills the primary list, so handleMRUcombo does not take focus
   * then. It is true afterwards for combo changes made by the user.
   */
  private boolean requestPdxFocus = false;

  private Appointment theApt;

  /**
   * Working copy of one diagnosis. Its string properties are bound to the fields while the entry
   * is shown. sdxList holds the secondary Diagnosis objects by position and may hold null
   * placeholders for blank rows.
   */
  private static class GUIDiagnosis {
    private Diagnosis newDiag;
    /**
     * The stored diagnosis this entry edits. Null means a new entry, which prepareSave adds to the
     * appointment.
     */
    private final PatientDiagnosis ptDiag;
    StringProperty icdCodeProp;
    StringProperty descriptionProp;
    StringProperty locationProp;
    StringProperty sdxCodesProp;
    ArrayList<Diagnosis> sdxList;
    /**
     * Set as a side effect of checkNeedsExternalCause and read by save() for its error message.
     */
    String icdRequiringCause;

    public GUIDiagnosis() {
      ptDiag = null;
      icdCodeProp = new SimpleStringProperty("");
      descriptionProp = new SimpleStringProperty("");
      locationProp = new SimpleStringProperty("");
      sdxCodesProp = new SimpleStringProperty("");
      sdxList = new ArrayList<>();
    }

    /**
     * newDiag stays null for entries loaded from the appointment. sdxFocusChanged then falls back
     * to ptDiag.getPdxDiagnosis() as the context of the first secondary.
     */
    public GUIDiagnosis(PatientDiagnosis ptPdx) {
      ptDiag = ptPdx;
      icdCodeProp = new SimpleStringProperty(ptPdx.getIcdCode());
      descriptionProp = new SimpleStringProperty(ptPdx.getDescription());
      locationProp = new SimpleStringProperty(ptPdx.getLocation());
      sdxCodesProp = new SimpleStringProperty(ptPdx.getSdxCodes());
      sdxList = ptPdx.getSdxDiagnosis();
    }

    /**
     * The primary Diagnosis picked in pdxChosenAction during this session. It gives the context
     * for the first secondary box's list and style.
     */
    public void setNewDiagnosis(Diagnosis diagItem) {
      newDiag = diagItem;
    }

    public Diagnosis getNewDiagnosis() {
      return newDiag;
    }

    /**
     * Makes two checks. First, the chosen primary needs an external cause but no first secondary
     * exists. Second, with two or more secondaries, the second-to-last needs a cause and the last
     * is null. For sdxList [X, null] where X needs a cause, the result is true and
     * icdRequiringCause is X's code. If newDiag is null, the first check yields false.
     */
    private boolean isExternalCauseMissing() {
      boolean retVal = false;
      Diagnosis firstSdx = null;

      // Holds the size first, and is then decremented into the last two indexes.
      int lastSdxPos = sdxList.size();
      if (lastSdxPos > 0) {
        firstSdx = sdxList.get(0);
      }

      retVal = checkNeedsExternalCause(getNewDiagnosis(), firstSdx);

      if (!retVal && lastSdxPos > 1) {
        Diagnosis lastSdx = sdxList.get(--lastSdxPos);
        Diagnosis prevSdx = sdxList.get(--lastSdxPos);
        retVal = checkNeedsExternalCause(prevSdx, lastSdx);
      }
      return retVal;
    }

    /**
     * Returns true only when the parent exists, needs a cause and has no following item. It
     * records the parent's code for the error text.
     */
    private boolean checkNeedsExternalCause(Diagnosis parent, Diagnosis sibling) {
      if (parent != null && parent.needsExternalCause() && sibling == null) {
        icdRequiringCause = parent.getIcdCode();
        return true;
      }
      return false;
    }
  }

  @FXML
  protected void initialize() {

    // Only the first editor instance loads the static lists.
    if (practiceDiagnosisList == null) {
      practiceDiagnosisList = FXCollections.observableList(VisionsMap.getDiagnosisForPractice());

      // Loaded on a low-priority thread so initialize does not wait for it. setSdxAutoFillData
      // hands out this list by default.
      Thread diagListLoader = new Thread(() -> {
        asteriskSequelaeList = FXCollections
                .observableList(VisionsMap.getDiagnosisAsteriskSequelae());
      });
      diagListLoader.setName("DiagnosisEditor.initialize");
      diagListLoader.setPriority(Thread.MIN_PRIORITY);
      diagListLoader.start();
    }

    diagSpin.indexProperty().addListener(spinChange = this::diagnosisSpinnerChanged);
    mru.setTooltip(new Tooltip("Relevant to Practice | All ICD10 Codes"));

    diagList = new ArrayList<>();

    pdxDiagnosis.getTextField().setOnAction(this::pdxChosenAction);
    pdxDiagnosis.getTextField().setPromptText("Diagnosis Description or ICD10 Code");
    pdxDiagnosis.getTextField().focusedProperty()
            .addListener(pdxFocus = this::pdxFocusChanged);
    pdxDiagnosis.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
    pdxDiagnosis.setFilterMode(true);
    pdxDiagnosis.setListLimit(500);

    sdxPrimaryDiagnosis.getTextField().setOnAction(this::sdxChosenAction);
    sdxPrimaryDiagnosis.getTextField().focusedProperty()
            .addListener(sdxFoxus = this::sdxFocusChanged);
    // Position 0 marks the primary secondary box. sdxChosenAction and sdxFocusChanged use this
    // user data to find the matching row.
    sdxPrimaryDiagnosis.getTextField().setUserData(0);
    sdxPrimaryDiagnosis.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
    sdxPrimaryDiagnosis.setFilterMode(true);
    sdxPrimaryDiagnosis.setListLimit(1000);

    diagDel.setGraphic(IconManager.getIconFor(IconManager.IconType.CANCEL));
    diagDel.setTooltip(new Tooltip("Remove This Diagnosis."));

    diagAdd.setGraphic(IconManager.getIconFor(IconManager.IconType.ADD));
    diagAdd.setTooltip(new Tooltip("Add Another Diagnosis."));

    dbDiagDel = new ArrayList<>();
  }

  /**
   * Switches the primary list according to the combo text. "All ICD" is loaded on the FX thread
   * the first time it is chosen. "Top 100" and any other value leave the current list in place.
   */
  @FXML
  protected void handleMRUcombo() {
    switch (mru.getValue()) {
      case "Relevant":
        pdxDiagnosis.setData(practiceDiagnosisList);
        break;

      case "All ICD":
        if (allPdxDiagnosisList == null) {
          allPdxDiagnosisList = FXCollections.observableList(VisionsMap.getDiagnosisAllPdxCodes());
        }
        pdxDiagnosis.setData(allPdxDiagnosisList);
        break;

      case "Top 100":

        break;
    }

    // Focus returns to the primary field only when requestPdxFocus is set, which it is not during
    // setEditable's own refill.
    if (requestPdxFocus) {
      pdxDiagnosis.requestFocus();
      pdxDiagnosis.getTextField().end();
    }
  }

  /**
   * The new blank entry goes last and the spinner moves to it, which fires diagnosisSpinnerChanged
   * and binds the fields to it. With 2 entries, the items become 1..3, the postfix becomes "/3"
   * and the index becomes 2. Add stays disabled until a primary is chosen.
   */
  @FXML
  protected void handleDiagnosisAdd() {
    diagAdd.setDisable(true);
    diagDel.setDisable(false);

    diagList.add(new GUIDiagnosis());

    diagSpin.setPostfix(new StringBuilder("/").append(diagList.size()).toString());
    diagSpin.setItems(FXCollections.observableList(new ListSpinnerIntegerList(1, diagList.size())));
    diagSpin.last();
  }

  @FXML
  protected void handleDiagnosisDelete() {
    // The index is read before the spinner moves, so the entry removed below is the one that was
    // shown.
    int diagPos = diagSpin.getIndex();
    // A lone entry is never left as an empty list. A blank entry is appended (the spinner moves to
    // it), and the original at index 0 is then removed.
    if (diagList.size() == 1) {
      /*
      * By adding a diag, we force an empty row to appear for when it gets deleted too.
       */
      handleDiagnosisAdd();
      diagDel.setDisable(true);
    } else if (diagPos == 0) {
      // Moves the spinner off index 0 first, so the listener unbinds the entry about to be
      // removed.
      diagSpin.increment();
    } else if (diagPos == diagList.size() - 1) {
      diagAdd.setDisable(false);
    }
    // Entries never stored in the appointment are simply dropped. Stored ones are kept for removal
    // at save.
    GUIDiagnosis diag2Del = diagList.remove(diagPos);
    if (diag2Del.ptDiag != null) {
      dbDiagDel.add(diag2Del);
    }

    diagSpin.setPostfix(new StringBuilder("/").append(diagList.size()).toString());
    diagSpin.setItems(FXCollections.observableList(new ListSpinnerIntegerList(1, diagList.size())));
    // Moving to the first entry rebinds the fields to a still existing entry.
    diagSpin.first();
  }

  @Override
  public void setData(Appointment app) {
    theApt = app;
    dbDiagDel.clear();
    // Index -1 makes the listener unbind the old entry and clear the extra rows, then return
    // without binding anything.
    diagSpin.setIndex(-1);
    diagList = app.getDiagnosis().stream().map(GUIDiagnosis::new)
            .collect(Collectors.toList());

    // The "bluespin" style is applied only when there is more than one diagnosis.
    if (!diagList.isEmpty()) {
      diagSpin.getStyleClass().remove("bluespin");
      ListSpinnerIntegerList diagSpinList = new ListSpinnerIntegerList(1,
              diagList.size());
      if (diagList.size() > 1) {
        diagSpin.getStyleClass().add("bluespin");
      }

      diagSpin.setItems(FXCollections.observableList(diagSpinList));
      diagSpin.setPostfix(new StringBuilder("/").append(diagList.size()).toString());
      diagSpin.first();
      diagAdd.setDisable(false);
      diagDel.setDisable(false);
    } else {
      // An appointment without diagnoses gets one blank entry. Delete stays disabled because there
      // is nothing to remove.
      handleDiagnosisAdd();
      diagDel.setDisable(true);
    }

    // dirty is null only if isDirty has not run since the last load, and then editability follows
    // the appointment date. Otherwise dirty is reset to null and editability is left as it is, as
    // when save() reloads.
    if (dirty == null) {
      setEditable(Settings.isEditable(app.getAppointmentDate()));
    } else {
      dirty = null;
    }
  }

  @Override
  public void switchData(Appointment app) {
    theApt = app;
  }

  @Override
  public String getTitle() {
    return "Diagnosis Editor";
  }

  @Override
  public Node getView() {
    return rootNode;
  }

  /**
   * Once dirty is TRUE, this method never sets it back to FALSE; only setData resets it to null.
   * Stored entries are compared field by field, with null stored values treated as "". A new entry
   * counts only with a non-empty code and a non-blank description.
   */
  @Override
  public boolean isDirty() {
    if (dirty == null) {
      dirty = Boolean.FALSE;
    }
    if (!dbDiagDel.isEmpty()) {
      dirty = Boolean.TRUE;
    }
    for (GUIDiagnosis aDiag : diagList) {
      PatientDiagnosis ptDiag = aDiag.ptDiag;
      if (ptDiag != null) {
        // Rebuilds the "description  (code)" form so it can be compared with ptDiag.toString().
        // "Cataract" with "H26.9" gives "Cataract  (H26.9)". A null description becomes "null".
        String aDiagStr = new StringBuilder(String.valueOf(aDiag.descriptionProp.get())).append("  (")
                .append(aDiag.icdCodeProp.get()).append(")").toString();
        if (!aDiagStr.equals(ptDiag.toString())) {
          dirty = Boolean.TRUE;
        }
        String dbLocation = (ptDiag.getLocation() == null) ? "" : ptDiag.getLocation();
        String guiLocation = aDiag.locationProp.getValueSafe();
        if (!guiLocation.equals(dbLocation)) {
          dirty = Boolean.TRUE;
        }
        String dbSdxCodeStr = (ptDiag.getSdxCodes() == null) ? "" : ptDiag.getSdxCodes();
        String guiSdxCodeStr = aDiag.sdxCodesProp.getValueSafe();
        if (!guiSdxCodeStr.equals(dbSdxCodeStr)) {
          dirty = Boolean.TRUE;
        }
      } else if (!aDiag.icdCodeProp.get().isEmpty()
              && !(aDiag.descriptionProp.get()).isBlank()) {
        dirty = Boolean.TRUE;
      }
    }

    return dirty;
  }

  /**
   * Copies the working entries into the appointment objects. New entries are added, stored entries
   * whose code was emptied are removed, and others are updated only in the fields that differ.
   * Deleted stored entries are removed last.
   */
  private void prepareSave() {
    for (GUIDiagnosis aDiag : diagList) {
      PatientDiagnosis ptDiag = aDiag.ptDiag;
      if (ptDiag == null) {
        // Blank new entries, such as the empty row added by handleDiagnosisAdd, are skipped.
        if (!aDiag.icdCodeProp.get().isEmpty()
                && !(aDiag.descriptionProp.get()).isBlank()) {
          theApt.addToDiagnosis(aDiag.icdCodeProp.get(), aDiag.descriptionProp.get(),
                  aDiag.locationProp.get(), aDiag.sdxCodesProp.get());
        }
        continue;
      }

      if (aDiag.icdCodeProp.get().isEmpty()) {
        theApt.removeFromDiagnosis(ptDiag);
        continue;
      }

      String aDiagStr = new StringBuilder(String.valueOf(aDiag.descriptionProp.get())).append("  (")
              .append(aDiag.icdCodeProp.get()).append(")").toString();
      if (!aDiagStr.equals(ptDiag.toString())) {
        ptDiag.setIcdCode(aDiag.icdCodeProp.get());
        ptDiag.setDescription(aDiag.descriptionProp.get());
      }
      String dbLocation = (ptDiag.getLocation() == null) ? "" : ptDiag.getLocation();
      String guiLocation = aDiag.locationProp.getValueSafe();
      if (!guiLocation.equals(dbLocation)) {
        ptDiag.setLocation(guiLocation);
      }
      String dbSdxCodeStr = (ptDiag.getSdxCodes() == null) ? "" : ptDiag.getSdxCodes();
      String guiSdxCodeStr = aDiag.sdxCodesProp.getValueSafe();
      if (!guiSdxCodeStr.equals(dbSdxCodeStr)) {
        ptDiag.setSdxCodes(guiSdxCodeStr);
      }
    }

    dbDiagDel.forEach(diag2Del -> theApt.removeFromDiagnosis(diag2Del.ptDiag));
  }

  @Override
  public IEditor.EditorSaveResult save() {
    if (!isEditable()) {
      return IEditor.EditorSaveResult.NOT_SAVED;
    }

    // If dirty already holds a value from an earlier isDirty call, this check is skipped and the
    // save goes ahead whatever that value is.
    if (dirty == null && !isDirty()) {
      return IEditor.EditorSaveResult.NOT_SAVED;
    }

    // Validation runs before prepareSave, so a missing cause returns ERROR with the appointment
    // objects unchanged.
    for (GUIDiagnosis aDiag : diagList) {
      if (aDiag.isExternalCauseMissing()) {
        DialogWrapper.showErrorDialog(getView().getScene().getWindow(),
                new StringBuilder(String.valueOf(aDiag.icdRequiringCause))
                        .append(" requires a mandatory external cause.").toString(),
                "Diagnosis external cause is missing.", "Diagnosis Save Error !");

        return IEditor.EditorSaveResult.ERROR;
      }
    }

    prepareSave();
    SaveResult result = theApt.save();

    // On success the editor reloads from the saved appointment. This rebuilds the entries from the
    // stored rows and resets dirty to null before editability is turned on.
    if (result == SaveResult.SUCEEDED) {
      setData(theApt);
      setEditable(true);
      return IEditor.EditorSaveResult.SAVED;
    }

    return IEditor.EditorSaveResult.ERROR;
  }

  @Override
  protected void doDispose() {
    // A non-null dirty means isDirty or save ran on the current data, so any changes prepareSave
    // made to the appointment are rolled back.
    if (dirty != null) {
      theApt.rollbackChanges();
    }

    diagSpin.indexProperty().removeListener(spinChange);
    pdxDiagnosis.getTextField().focusedProperty().removeListener(pdxFocus);
    sdxPrimaryDiagnosis.getTextField().focusedProperty().removeListener(sdxFoxus);
    sdxPrimaryDiagnosis.getTextField().setOnAction(null);
    pdxDiagnosis.getTextField().setOnAction(null);
    diagAdd.setOnAction(null);
    diagDel.setOnAction(null);
    mru.setOnAction(null);

    // Unbinding stops the last shown entry from following the fields after disposal.
    if (prevDiag != null) {
      prevDiag.icdCodeProp.unbind();
      prevDiag.descriptionProp.unbind();
      prevDiag.locationProp.unbind();
      prevDiag.sdxCodesProp.unbind();
    }
  }

  /**
   * Rebuilds the view for the entry at newNdx. The order matters: the old entry is unbound before
   * the fields are refilled, the extra rows are removed before new ones are added, and the new
   * entry is bound only after sdxBinding is complete.
   */
  private void diagnosisSpinnerChanged(ObservableValue<? extends Integer> ov,
          Integer oldNdx, Integer newNdx) {
    if (prevDiag != null) {
      prevDiag.icdCodeProp.unbind();
      prevDiag.descriptionProp.unbind();
      prevDiag.locationProp.unbind();
      prevDiag.sdxCodesProp.unbind();
      prevDiag = null;
    }

    sdxRowCount = 0;
    ObservableList<Node> nodeList = rootNode.getChildren();
    ObservableList<RowConstraints> rcList = rootNode.getRowConstraints();
    // Walks from the last row down to row 2, so each removal leaves the indexes of the rows still
    // to be removed unchanged.
    for (int row = rcList.size() - 1; row > 1; row--) {
      nodeList.remove(getSdxField(row, CODE_FIELD));
      AutoFillTextBox<?> extraDiagField = (AutoFillTextBox) getSdxField(row,
              DESCRIPTION_FIELD);
      TextField extraDescription = extraDiagField.getTextField();
      extraDescription.focusedProperty().removeListener(sdxFoxus);
      extraDescription.setOnAction(null);
      nodeList.remove(extraDiagField);
      rcList.remove(row);
    }

    if (newNdx < 0) {
      return;
    }

    GUIDiagnosis aDiag = diagList.get(newNdx);

    pdxAnatomical.setText(aDiag.locationProp.getValueSafe());
    pdxDiagnosis.setText(aDiag.descriptionProp.get());
    pdxCode.setText(aDiag.icdCodeProp.get());

    // Clears the primary secondary list, so the next focus on that box loads a list that fits this
    // entry.
    sdxPrimaryDiagnosis.setData(null);
    /*
    * Assign the first, going to need a binding to concat results,
    * if there is another one per ICD10 documentation.
     */
    ArrayList<Diagnosis> sdxItems = aDiag.sdxList;
    // A null first item is the placeholder sdxChosenAction leaves when that secondary is cleared.
    if (!sdxItems.isEmpty() && sdxItems.get(0) != null) {
      Diagnosis sdx = sdxItems.get(0);
      sdxPrimaryDiagnosis.setText(new StringBuilder(String.valueOf(sdx.getDescription()))
              .append(sdx.isDagger() ? " (+)" : "").toString());
      sdxPrimaryCode.setText(sdx.getIcdCode());
    } else {
      sdxPrimaryDiagnosis.setText("");
      sdxPrimaryCode.clear();
    }
    sdxBinding = StringExpression.stringExpression(sdxPrimaryCode.textProperty());
    /*
    * There are more SDX items for above code
     */
    for (int sdxNdx = 1; sdxNdx < sdxItems.size(); sdxNdx++) {
      addExtraSdxLine(sdxItems.get(sdxNdx));
      setSdxStyle(sdxNdx, sdxItems.get(sdxNdx - 1));
    }
    aDiag.sdxCodesProp.bind(sdxBinding);
    aDiag.icdCodeProp.bind(pdxCode.textProperty());
    aDiag.descriptionProp.bind(pdxDiagnosis.getTextField().textProperty());
    aDiag.locationProp.bind(pdxAnatomical.textProperty());

    // The primary secondary box is styled from newDiag. For entries loaded from the appointment it
    // is null, which just clears the prompt.
    setSdxStyle(0, aDiag.getNewDiagnosis());
    prevDiag = aDiag;
  }

  /**
   * Adds one secondary row at grid row sdxRowCount + 1 after incrementing sdxRowCount. sdxBinding
   * is replaced by a longer expression, so the caller must rebind sdxCodesProp afterwards.
   */
  private void addExtraSdxLine(Diagnosis sdx) {
    AutoFillTextBox<Diagnosis> extraDiag = new AutoFillTextBox<>();
    extraDiag.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
    extraDiag.setMinHeight(-1.0);
    extraDiag.setMaxWidth(Double.MAX_VALUE);
    extraDiag.setFilterMode(false);
    extraDiag.setPrefHeight(30.0);
    extraDiag.setListLimit(1000);
    TextField extraDescription = extraDiag.getTextField();
    extraDescription.setUserData(++sdxRowCount);
    extraDescription.focusedProperty().addListener(sdxFoxus);
    extraDescription.setOnAction(this::sdxChosenAction);

    TextField extraCode = new TextField();
    VBox.setMargin(extraCode, new Insets(3.0d, 0.0d, 3.0d, 0.0d));
    extraCode.setFocusTraversable(false);
    extraCode.setEditable(false);
    /*
    * Diagnosis could be coming from a double click event, so could be null
     */
    if (sdx != null) {
      extraDescription.setText(new StringBuilder(String.valueOf(sdx.getDescription()))
              .append(sdx.isDagger() ? " (+)" : "").toString());
      extraCode.setText(sdx.getIcdCode());
    }

    SimpleStringProperty slash = new SimpleStringProperty("/");
    // Appends "/" plus this row's code only while the code is non-empty, so blank rows add nothing
    // to the joined code string.
    sdxBinding = sdxBinding.concat(
            new When(extraCode.textProperty().isEqualTo("")).then("").otherwise(
                    slash.concat(extraCode.textProperty())));

    rootNode.getRowConstraints().add(new RowConstraints(30.0));
    rootNode.add(extraDiag, DESCRIPTION_FIELD, sdxRowCount + 1);
    rootNode.add(extraCode, CODE_FIELD, sdxRowCount + 1);
  }

  /**
   * Handles Enter in the primary field. The selected list item is used if there is one. Otherwise
   * text shorter than 8 characters is uppercased and treated as an ICD code, for example "h26.9"
   * is searched as "H26.9". binarySearch needs the list sorted in Diagnosis's natural order.
   */
  private void pdxChosenAction(ActionEvent event) {
    Diagnosis selectedPdx = pdxDiagnosis.getItem();
    pdxDiagnosis.getListview().getSelectionModel().clearSelection();

    if (selectedPdx == null) {
      if (pdxDiagnosis.getText().length() < 8) {
        Diagnosis findICD = new Diagnosis();
        findICD.setIcdCode(pdxDiagnosis.getText().toUpperCase());
        ObservableList<Diagnosis> searchList = null;
        // The full list is searched once it has been loaded, and the practice list otherwise.
        if (allPdxDiagnosisList != null) {
          searchList = allPdxDiagnosisList;
        } else {
          searchList = practiceDiagnosisList;
        }

        int foundIndex = Collections.binarySearch(searchList, findICD);
        if (foundIndex > -1) {
          selectedPdx = searchList.get(foundIndex);
        }
      }
    }

    if (selectedPdx != null) {
      pdxDiagnosis.setText(new StringBuilder(String.valueOf(selectedPdx.getDescription()))
              .append(selectedPdx.isDagger() ? " (+)" : "").toString());
      // The spinner index names the entry currently bound to the fields, so pdxCode's text reaches
      // its icdCodeProp.
      diagList.get(diagSpin.getIndex()).setNewDiagnosis(selectedPdx);
      pdxCode.setText(selectedPdx.getIcdCode());
      diagDel.setDisable(false);
      // Add stays off until the secondary list load enables it, or until a secondary is chosen.
      diagAdd.setDisable(true);
      setSdxAutoFillData(0, selectedPdx);
    } else if (!pdxCode.getText().isEmpty()) {
      if (!pdxDiagnosis.getText().isEmpty()) {   //may have been cleared with ENTER
        sdxPrimaryDiagnosis.requestFocus();
      } else {
        diagList.get(diagSpin.getIndex()).setNewDiagnosis(null);
        pdxCode.clear();
      }
    } else if (!pdxDiagnosis.getText().isEmpty()) {
      /*
       * User has choosen out of list item and needs to be told.
       * TextField will hold their bad-chosen entry.
       */
      diagnosisWarningShowing = true;
      showPdxWarning();
      diagnosisWarningShowing = false;
    }
  }

  /**
   * No dialog is shown while the combo has focus, when the editor is read-only, or before the view
   * is in a scene.
   */
  private void showPdxWarning() {
    if (!mru.isFocused()) {
      if (isEditable() && getView().getScene() != null) {
        DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                "There are 2 lists:  (1) Relevant, and  (2) All ICD Codes.\n\n"
                        + "Descriptions may be edited AFTER Selection.",
                "An appropiate item MUST be selected from the list first, in order to get a relevant ICD10 Code.",
                "Diagnosis Warning");
      }
    }
  }

  /**
   * Picks the list for the secondary box sdxBoxNo from the diagnosis before it. If it needs an
   * external cause, the list is the sequelae or non-sequelae cause list, if it is a dagger code,
   * the asterisk list, and otherwise the default list. A null context does nothing. The style is
   * set at once, while the list loads off the FX thread.
   */
  private void setSdxAutoFillData(final int sdxBoxNo, final Diagnosis prevRowsDiag) {
    if (prevRowsDiag == null) {
      return;
    }
    StatusBar.startProgress();
    StatusBar.setText("Loading Secondary Diagnosis List:");
    setSdxStyle(sdxBoxNo, prevRowsDiag);

    Thread auto = new Thread(new Task<ObservableList<Diagnosis>>() {
      private AutoFillTextBox<Diagnosis> sdxAutoFill;

      {
        // The instance initializer runs on the calling thread when the task is created, so the
        // grid is searched before the background thread starts.
        if (sdxBoxNo == 0) {
          sdxAutoFill = sdxPrimaryDiagnosis;
        } else {
          sdxAutoFill = (AutoFillTextBox) getSdxField(sdxBoxNo + 1,
                  DESCRIPTION_FIELD);
        }
      }

      @Override
      protected ObservableList<Diagnosis> call() throws Exception {
        Thread.yield();

        if (prevRowsDiag.needsExternalCause()) {
          if (prevRowsDiag.isSequelae()) {
            if (sequelaeEccList == null) {
              sequelaeEccList = FXCollections.observableList(
                      VisionsMap.getDiagnosisSequelaeEcc());
            }
            return sequelaeEccList;
          } else {
            //there shouldn't be any sdx here
            if (noSequelaeEccList == null) {
              noSequelaeEccList = FXCollections.observableList(
                      VisionsMap.getDiagnosisNoSequelaeEcc());
            }
            return noSequelaeEccList;
          }
        } else if (prevRowsDiag.isDagger()) {
          if (asteriskOnlyList == null) {
            asteriskOnlyList = FXCollections.observableList(VisionsMap
                    .getDiagnosisAsteriskOnly());
          }
          return asteriskOnlyList;
        }
        return asteriskSequelaeList;
      }

      @Override
      protected void succeeded() {
        sdxAutoFill.setData(getValue());
        sdxAutoFill.requestFocus();
        // Compared by identity. Only the default list, which demands no mandatory follow-up, turns
        // Add back on.
        if (getValue() == asteriskSequelaeList) {
          diagAdd.setDisable(false);
        }
        StatusBar.setText("Diagnosis List Loaded.");
        StatusBar.stopProgress();
      }

      @Override
      protected void failed() {
        StatusBar.setText(getException().getMessage());
        getException().printStackTrace();
        StatusBar.stopProgress();
      }
    }, "DiagnosisEditor.setSdxAutoFillData");

    auto.start();
  }

  /**
   * Resets the box, then sets its prompt from the previous diagnosis. A cause-requiring code gives
   * a mandatory cause prompt, a dagger code a manifestation prompt, and any other code the
   * optional prompt. The "mandatory" style is added only while the box is blank.
   */
  private void setSdxStyle(int sdxBoxNo, Diagnosis prevRowsDiag) {
    AutoFillTextBox<Diagnosis> sdxAutoFill;
    if (sdxBoxNo == 0) {
      sdxAutoFill = sdxPrimaryDiagnosis;
    } else {
      sdxAutoFill = (AutoFillTextBox) getSdxField(sdxBoxNo + 1,
              DESCRIPTION_FIELD);
    }
    sdxAutoFill.getTextField().getStyleClass().remove("mandatory");
    sdxAutoFill.getTextField().setPromptText(null);

    if (prevRowsDiag == null) {
      return;
    }

    boolean isManadatory = false;
    String prompt = null;
    if (prevRowsDiag.needsExternalCause()) {
      if (prevRowsDiag.isSequelae()) {
        prompt = SEQUELAE_CAUSE_PROMPT;
      } else {
        prompt = EXTERNAL_CAUSE_PROMPT;
      }
      isManadatory = true;
    } else {        //could have sdx
      if (prevRowsDiag.isDagger()) {
        prompt = MANIFESTATION_PROMPT;
      } else {  //sequelae or manifestation
        prompt = SEQULEA_MANIFESTATION_PROMPT;
      }
      isManadatory = false;
    }

    if (isManadatory && sdxAutoFill.getText().isBlank()) {
      sdxAutoFill.getTextField().getStyleClass().add("mandatory");
    }

    sdxAutoFill.getTextField().setPromptText(prompt);
  }

  /**
   * Returns the first child placed at the given row and column, or null. Children without explicit
   * grid indexes have null constraints and are skipped.
   */
  private Node getSdxField(int row, final int fieldNo) {
    ObservableList<Node> nodeList = rootNode.getChildren();

    for (Node node : nodeList) {
      Integer rowNdx = GridPane.getRowIndex(node);
      Integer colNdx = GridPane.getColumnIndex(node);
      if (rowNdx != null && rowNdx == row) {
        if (colNdx != null && colNdx == fieldNo) {
          return node;
        }
      }
    }
    return null;
  }

  /**
   * method for Primary Diagnosis TextField ChangeListener.
   */
  private void pdxFocusChanged(ObservableValue<? extends Boolean> ov,
          Boolean wasFocused, Boolean isFocused) {
    // Reacts only to focus loss. It shows no warning while a dialog is open or while the user is
    // pressing the combo or Delete, and it warns only if text was typed without a code being
    // picked.
    if (wasFocused && !isFocused) {
      if (!diagnosisWarningShowing) {
        if (!mru.isPressed() && !diagDel.isPressed()) {
          if (pdxCode.getText().isEmpty() && !pdxDiagnosis.getText().isEmpty()) {
            // Deferred so the focus change finishes before the modal dialog opens.
            Platform.runLater(() -> {
              showPdxWarning();
            });
          }
        }
      }
    }
  }

  /**
   * Handles Enter in any secondary box, which it finds through the position in the text field's
   * user data. A typed short code is searched in the box's own list first and then in the primary
   * lists.
   */
  private void sdxChosenAction(ActionEvent AE) {
    TextField sdxTF = (TextField) AE.getSource();
    Integer sdxPos = (Integer) sdxTF.getUserData();
    /*
    * A binding exists for sdx, codes must also be cascaded ...
     */
    AutoFillTextBox<Diagnosis> sdxAutoFill;
    TextField sdxCodeField;
    if (sdxPos > 0) {
      sdxAutoFill = (AutoFillTextBox) getSdxField(sdxPos + 1, DESCRIPTION_FIELD);
      sdxCodeField = (TextField) getSdxField(sdxPos + 1, CODE_FIELD);
    } else {
      sdxAutoFill = sdxPrimaryDiagnosis;
      sdxCodeField = sdxPrimaryCode;
    }
    Diagnosis selectedSdx = sdxAutoFill.getItem();
    sdxAutoFill.getListview().getSelectionModel().clearSelection();

    if (selectedSdx == null) {
      if (sdxAutoFill.getText().length() < 8) {
        Diagnosis findICD = new Diagnosis();
        findICD.setIcdCode(sdxAutoFill.getText().toUpperCase());
        ObservableList<Diagnosis> searchList = sdxAutoFill.getData();

        int foundIndex = Collections.binarySearch(searchList, findICD);
        if (foundIndex < 0) {

          if (allPdxDiagnosisList != null) {
            searchList = allPdxDiagnosisList;
          } else {
            searchList = practiceDiagnosisList;
          }
          foundIndex = Collections.binarySearch(searchList, findICD);
        }

        if (foundIndex > -1) {
          selectedSdx = searchList.get(foundIndex);
        }
      }
    }

    if (selectedSdx != null) {
      sdxTF.setText("");
      sdxTF.getStyleClass().remove("mandatory");
      sdxTF.setText(new StringBuilder(String.valueOf(selectedSdx.getDescription()))
              .append(selectedSdx.isDagger() ? " (+)" : "").toString());
      sdxCodeField.setText(selectedSdx.getIcdCode());

      ArrayList<Diagnosis> sdxItems = diagList.get(diagSpin.getIndex()).sdxList;
      /*
      * Logic -
      * inline update of sdxBinding better than clearing details and rebuilding
       */
      if (sdxPos < sdxItems.size()) {
        // Replaces the item at this position, or appends one when the list is shorter.
        sdxItems.set(sdxPos, selectedSdx);
      } else {
        sdxItems.add(selectedSdx);
      }
      GUIDiagnosis aDiag = diagList.get(diagSpin.getIndex());
      /*
      * Add a new row if last row, using sdxRowCount, and only 1 extra row
      * could be started ...
       */
      if (sdxPos == sdxRowCount) {
        aDiag.sdxCodesProp.unbind();
        addExtraSdxLine(null);
        aDiag.sdxList.add(null);
        aDiag.sdxCodesProp.bind(sdxBinding);
      }
      /*
      * Calculate next, and set its details
       */
      sdxPos = sdxPos + 1;
      if (sdxPos <= sdxRowCount) {
        setSdxAutoFillData(sdxPos, selectedSdx);
      }
      diagAdd.setDisable(false);
    } else if (!sdxCodeField.getText().isEmpty()) {             //code is extra check
      // Cleared text with a code still present means the secondary was deleted. Its slot becomes
      // null so that later positions keep their indexes.
      if (sdxTF.getText().isEmpty()) {                         //Backspace/Delete code
        sdxCodeField.clear();
        ArrayList<Diagnosis> sdxItems = diagList.get(diagSpin.getIndex()).sdxList;
        // The int cast selects remove(int index) rather than remove(Object).
        sdxItems.remove((int) sdxPos);
        sdxItems.add(sdxPos, null);       //Mark position affected
        // A trailing null slot after the cleared position is dropped. [A, B, null] with position 1
        // cleared becomes [A, null], and sdxRowCount goes from 2 to 1.
        if (sdxPos < sdxRowCount && sdxItems.get(sdxRowCount) == null) {
          sdxItems.remove(sdxRowCount--);
        }
        // Rebuilds the rows and the binding for the same entry from the updated sdxList.
        diagnosisSpinnerChanged(null, null, diagSpin.getIndex());
      }
    } else if (!sdxTF.getText().isEmpty()) {
      diagnosisWarningShowing = true;
      // Only boxes marked mandatory get a warning. The prompt text decides which message is shown.
      if (sdxTF.getStyleClass().contains("mandatory")) {
        showSdxWarning(sdxTF.getPromptText());
      }
      diagnosisWarningShowing = false;
    }
  }

  /**
   * Any prompt other than the three matched constants, including the optional prompt, shows no
   * dialog.
   */
  private void showSdxWarning(final String prompt) {
    if (getView().getScene() != null) {
      switch (prompt) {
        case MANIFESTATION_PROMPT:
          DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                  "Dagger ICD Codes MUST have a manifestation specified.",
                  "Please select an appropiate manifestation from the list.",
                  "Diagnosis Warning");
          break;
        case SEQUELAE_CAUSE_PROMPT:
          DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                  "S and T  -  ICD Codes MUST have a cause specified.",
                  "Please select an appropiate cause from the list.",
                  "Diagnosis Warning");
          break;
        case EXTERNAL_CAUSE_PROMPT:
          DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                  "S and T  -  ICD Codes MUST have a cause specified.",
                  "Please select an appropiate cause from the list.",
                  "Diagnosis Warning");
          break;
        default:
      }
    }
  }

  private void sdxFocusChanged(ObservableValue<? extends Boolean> ov,
          Boolean oldFocus, Boolean newFocus) {
    // Reacts only when a box gains focus while the editor is editable. The focused property's bean
    // is the text field, which carries the row position.
    if (!oldFocus && newFocus) {
      if (isEditable()) {
        TextField sdxTF = (TextField) ((ReadOnlyProperty) ov).getBean();
        Integer sdxPos = (Integer) sdxTF.getUserData();
        AutoFillTextBox<Diagnosis> sdxAutoFill;
        if (sdxPos == 0) {
          sdxAutoFill = sdxPrimaryDiagnosis;
        } else {
          sdxAutoFill = (AutoFillTextBox) getSdxField(sdxPos + 1, DESCRIPTION_FIELD);
        }
        /*
         * Only load a list when the box has none yet, e.g. after the user
         * returns to a row whose preceding code was missing.
         */
        ObservableList<Diagnosis> sdxList = sdxAutoFill.getData();
        // A list is loaded only when the box has none, so focus changes do not reload a list
        // already present.
        if (sdxList.isEmpty()) {
          Diagnosis prevRowsDiag = null;
          /*
          * Figure out the context here: for the first sdx it is the pdx,
          * otherwise the previous sdx.
           */
          if (sdxPos == 0) {
            prevRowsDiag = diagList.get(diagSpin.getIndex()).getNewDiagnosis();
            if (prevRowsDiag == null) {
              // Falls back to the stored pdx of this entry, when it came from the appointment.
              PatientDiagnosis ptDiag = diagList.get(diagSpin.getIndex()).ptDiag;
              if (ptDiag != null) {
                prevRowsDiag = ptDiag.getPdxDiagnosis();
              }
            }
          } else {
            // The context for an extra row is the secondary item just before it.
            prevRowsDiag = diagList.get(diagSpin.getIndex()).sdxList.get(sdxPos - 1);
          }
          setSdxAutoFillData(sdxPos, prevRowsDiag);
        }
      }
    }
  }

  @Override
  public boolean setEditable(boolean tf) {
    // Nothing is changed unless the base class accepted the new state.
    boolean success = super.setEditable(tf);

    if (success) {
      if (isEditable()) {
        if (diagList.size() > 0) {
          // Add is enabled only if the last entry has a code, and Delete only if the first one
          // does.
          diagAdd.setDisable(diagList.get(diagList.size() - 1).icdCodeProp.get().isEmpty());
          diagDel.setDisable(diagList.get(0).icdCodeProp.get().isEmpty());
        }
        mru.setDisable(false);
        requestPdxFocus = false;

        // The text is saved, cleared while the list is assigned, then put back. Selecting the
        // first combo item fires handleMRUcombo; otherwise the list is reloaded only if the box is
        // empty.
        String pdxText = pdxDiagnosis.getText();
        pdxDiagnosis.clear();

        if (mru.getSelectionModel().isEmpty()) {
          mru.getSelectionModel().selectFirst();
        } else if (pdxDiagnosis.getData().isEmpty()) {
          handleMRUcombo();
        }
        pdxDiagnosis.setText(pdxText);
        requestPdxFocus = true;
      } else {
        // A read-only editor drops the primary list and disables every editing control.
        pdxDiagnosis.setData(null);         //in case it was long list, release memory.
        diagAdd.setDisable(true);
        diagDel.setDisable(true);
        mru.setDisable(true);
      }
    }
    return success;
  }

  /**
   * The add moves the spinner to a new blank entry, so the entry shown is unbound before the
   * appointment reloads. setData then rebuilds the list from the reloaded data, which drops that
   * blank entry. Editability is set back if setData changed it.
   */
  public void refresh() {
    boolean isEditing = isEditable();

    handleDiagnosisAdd();
    theApt.refreshDiagnosis();
    setData(theApt);

    if (isEditable() != isEditing) {
      setEditable(isEditing);
    }
  }

}
