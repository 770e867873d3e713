/*
 * Edits a patient's PMB summary for one appointment in a JavaFX form: the ICD10 code and
 * condition, the medical scheme and number, the period, procedure codes with quantities and
 * comments, notes, and links to an application and an approval document. setData(meta, apt) either
 * loads a given summary or picks one from the patient's recent summaries and the appointment's
 * diagnoses, asking through a list dialog when several fit. The private setData(detail) then fills
 * the controls and records their values as db* baselines. isDirty compares the controls with those
 * baselines, save writes medical aid changes through PatientDetail and the PMB through updateDAO,
 * and handleRefreshAction merges fresh database values and marks clashes. PmbSamaItem is the table
 * row model, and MedicalAidPopUp opens the scheme wizard when the scheme field gains focus.
 */
package quasalor.admedfx.activities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;
import javafx.util.converter.IntegerStringConverter;

import quasalor.admedfx.consultation.ActivityEnum;
import quasalor.admedfx.consultation.ActivityWrapper;
import quasalor.admedfx.medicalaid.MedicalAidWizard;
import quasalor.admedfx.tables.ActivityFilter;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.CorrespondenceMeta;
import quasalor.admedfx.tables.Diagnosis;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PatientPmbDetail;
import quasalor.admedfx.tables.PatientPmbMeta;
import quasalor.admedfx.tables.PatientScheme;
import quasalor.admedfx.tables.ProcedureCode;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.TableRowStyleInterface;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.NumberFieldTableCellFactory;
import quasalor.javafx.StatusBar;
import quasalor.javafx.TableRowStyler;
import quasalor.javafx.editors.ClashAwareEditor;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;
import others.ngopal.control.AutoFillTextBox;
import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;
import others.ralleytn.simple.json.JSONParser;

/**
 * Most handlers read data without a null check, so one of the setData methods must run before
 * them; pmbPeriodCheck returns early while data is null.
 */
public class PMB_Summary extends ClashAwareEditor<PatientPmbMeta> implements IData2<PatientPmbMeta, Appointment> {

    @FXML
    private BorderPane rootNode;
    @FXML
    private TextField icdCode;
    @FXML
    private TextField medScheme;
    @FXML
    private TextField medAidNo;
    @FXML
    private TextField pmbPeriod;
    @FXML
    private AutoFillTextBox<Diagnosis> pmbCondition;
    @FXML
    private AutoFillTextBox<ProcedureCode> procedureList;
    @FXML
    private Button removeProcedure;
    @FXML
    private TableView<PmbSamaItem> pmbProcedures;
    @FXML
    private TableColumn<PmbSamaItem, Integer> qtyCol;
    @FXML
    private TableColumn<PmbSamaItem, String> commentCol;
    @FXML
    private TextArea pmbNotes;
    @FXML
    private Hyperlink pmbApplication;
    @FXML
    private Hyperlink pmbApproval;

    /**
     * Pseudo class toggled on the two links: on while a link has no reference, off once setLink
     * stores one.
     */
    private PseudoClass focused = PseudoClass.getPseudoClass("focused");
    /**
     * One tooltip shared by both links and shown only while a link holds a reference;
     * handleSetDocument uses its presence to decide whether to offer the clear option.
     */
    private Tooltip changeLinkTip = new Tooltip("Right click to change.");
    /**
     * Counts rows removed since the last setData. Removed rows can no longer report hasChanged, so
     * isDirty relies on this count to see deletions.
     */
    private int deletedProcedures = 0;

    @FXML
    void initialize() {
        // Leaving the period field re-checks it against the appointment year.
        pmbPeriod.focusedProperty().addListener((ChangeListener<Boolean>) (ob, ov, focused) -> {
            if (!focused) {
                pmbPeriodCheck();
            }
        });
        // Gaining focus opens the medical scheme wizard popup.
        medScheme.focusedProperty().addListener(new MedicalAidPopUp());
        // Leaving the number field offers the scheme's PMB code sets, but only while the procedure
        // table is still empty, so rows already entered do not bring the popup back.
        medAidNo.focusedProperty().addListener((ChangeListener<Boolean>) (ob, ov, focused) -> {
            if (!focused) {
                if (pmbProcedures.getItems().isEmpty()) {
                    selectSchemePmbCodes();
                }
            }
        });
        pmbCondition.getTextField().setPromptText("Diagnosis Description or ICD10 Code");
        // The full diagnosis list is loaded on first focus rather than here.
        pmbCondition.getTextField().focusedProperty().addListener(this::populateDiagnosisList);
        pmbCondition.getTextField().setOnAction(event -> handleIcd10Selection());
        pmbCondition.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
        pmbCondition.setFilterMode(true);
        pmbCondition.setListLimit(500);
        // Procedure codes load here at once; PmbSamaItem.resolveDecription binary-searches this
        // same list, so it must be filled before any stored row is built.
        procedureList.setData(FXCollections.observableList(VisionsMap.getProcedureCodes()));
        procedureList.getTextField().setPromptText("SAMA Codes and Description List");
        procedureList.getTextField().setOnAction(event -> handleAddProcedure());
        procedureList.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
        procedureList.getListview().setMaxHeight(226);
        procedureList.setFilterMode(true);
        procedureList.setListLimit(20);
        // The remove button is usable only while a row is selected, so handleRemoveProcedure
        // normally sees a selection.
        removeProcedure.disableProperty()
                .bind(pmbProcedures.getSelectionModel().selectedItemProperty().isNull());
        qtyCol.setCellFactory(new NumberFieldTableCellFactory<>(2, 0, false, new IntegerStringConverter()));
        commentCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Rows take their style from each item's rowStyleProperty, which markupProcedureClashes
        // sets.
        pmbProcedures.setRowFactory(tv -> new TableRowStyler<>());
    }

    /**
     * Loads the diagnosis list only when the box gains focus while its data is still empty. Text
     * typed before that is cleared while the list is installed and then put back, so it is kept.
     */
    private void populateDiagnosisList(ObservableValue<? extends Boolean> ob, Boolean wasFocused, Boolean isFocused) {
        if (isFocused && pmbCondition.getData().isEmpty()) {
            String condText = pmbCondition.getText();
            if (!condText.isEmpty()) {
                pmbCondition.clear();
            }
            pmbCondition.setData(FXCollections.observableList(VisionsMap.getDiagnosisAllPdxCodes()));
            if (!condText.isEmpty()) {
                pmbCondition.setText(condText);
            }
        }
    }

    /**
     * Loads the summary's detail through the private setData; prevPmb is not reset by this path.
     */
    @Override
    public void setData(PatientPmbMeta meta) {
        setData(meta.getDetail());
    }

    /**
     * Without a given summary, keeps the patient's summaries still ongoing at the cut-off, one per
     * map key, and narrows them to those matching a current diagnosis when both lists have
     * entries. With no candidate it starts a new summary: blank when there are no diagnoses, built
     * directly for a single diagnosis, or chosen by the user among one new summary per diagnosis.
     * With candidates it loads the first one directly only when there is one diagnosis and its
     * period contains the appointment year; otherwise it asks.
     */
    @Override
    public void setData(PatientPmbMeta data, Appointment apt) {
        StatusBar.setText(getTitle() + " Loaded.");
        if (data != null) {
            setData(data);
        } else {
            // The year is the first four characters of the date's string form, so this relies on
            // that form starting with a four-digit year; pmbPeriodCheck does the same.
            String year = apt.getAppointmentDate().toString().substring(0, 4);
            // 34560000000 ms is 400 days (400 × 86,400,000), the look-back passed to isOngoing.
            long ONE_YEAR_ONE_MONTH_AGO = apt.getAppointmentDate().getTime() - 34560000000L;
            //distinct ICD10 PmbMetas, with the latest PmbMeta wins
            List<PatientPmbMeta> prevPmb = apt.getPatientInfo().getPmbSummaries().stream()
                    .filter(pmb -> pmb.isOngoing(ONE_YEAR_ONE_MONTH_AGO))
                    .collect(Collectors.toMap(PatientPmbMeta::getMapKey, Function.identity(), (a, b) -> b))
                    .values().stream().collect(Collectors.toList());
            List<PatientDiagnosis> currentDiags = apt.getDiagnosis();
            //filter for current diagnosis if any to compare with
            if (!prevPmb.isEmpty() && !currentDiags.isEmpty()) {
                // Runs only when both lists have entries; with no diagnoses every ongoing summary
                // stays a candidate.
                prevPmb = prevPmb.stream().filter(pmb -> pmb.matchesAny(currentDiags)).collect(Collectors.toList());
            }
            if (prevPmb.isEmpty()) {
                if (currentDiags.isEmpty()) {
                    setData(apt.getNewPmb());
                } else if (currentDiags.size() != 1) {
                    // Several diagnoses and no matching summary: one new summary per diagnosis is
                    // offered for the user to choose from.
                    for (PatientDiagnosis diag : currentDiags) {
                        prevPmb.add(PatientPmbMeta.createNew(apt, diag));
                    }
                    selectPmb(apt, year, prevPmb);
                } else { //currentDiags.size() = 1
                    final PatientDiagnosis diag = currentDiags.get(0);
                    // A single diagnosis with no matching summary loads a new summary built from
                    // it, without asking.
                    PatientPmbMeta dummy = PatientPmbMeta.createNew(apt, diag);
                    setData(dummy.getDetail());
                }
            } else { //there are previous PmbMetas
                // Example: one current diagnosis and a first candidate whose period text includes
                // the year loads straight away. With no current diagnoses the size is 0, so
                // neither this branch nor the next applies and the user is asked, with a
                // create-new entry added.
                if (currentDiags.size() == 1 && prevPmb.get(0).getPmbPeriod().contains(year)) {
                    setData(prevPmb.get(0));
                } else if (prevPmb.size() < currentDiags.size()) {
                    // More diagnoses than candidates: a new summary is added for each diagnosis
                    // whose ICD10 code has no candidate. Example: two diagnoses and one candidate
                    // matching the first give that candidate plus a new summary for the second.
                    for (PatientDiagnosis diag : currentDiags) {
                        //has this diagnosis a previous PmbMeta
                        if (!prevPmb.stream().anyMatch(pmb -> pmb.getIcdCode().equals(diag.getIcdCode()))) {
                            prevPmb.add(PatientPmbMeta.createNew(apt, diag));
                        }
                    }
                    selectPmb(apt, year, prevPmb);
                } else {
                    // Otherwise the candidates are offered together with the CREATE_NEW_PMB entry,
                    // which selectPmb recognises by identity.
                    prevPmb.add(PatientPmbMeta.CREATE_NEW_PMB);
                    selectPmb(apt, year, prevPmb);
                }
            }
        }
        StatusBar.stopProgress();
    }

    /**
     * Shows the choice dialog on a later pulse. It does nothing if the view is not in a scene yet
     * or busyLock is already held, so a request that arrives while a dialog is open is dropped
     * rather than queued. OK with a choice loads it; cancel, or OK with nothing selected, closes
     * the editor.
     */
    private void selectPmb(final Appointment apt, String year, List<PatientPmbMeta> selectionList) {
        Platform.runLater(() -> {
            if (getView().getScene() != null && busyLock.tryAcquire()) {
                try {
                    ListView<PatientPmbMeta> items = new ListView<>();
                    items.setItems(FXCollections.observableList(selectionList));
                    items.getStylesheets().add("/styles/base.css");
                    // The first entry is preselected, so OK alone picks it.
                    items.getSelectionModel().select(0);
                    items.setMaxHeight(95);
                    Action response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(),
                            new BorderPane(items), "Select the relevant PMB Summary ...", getTitle(),
                            DialogType.NO_ICON, DialogWrapper.OK_CANCEL);
                    if (response == DialogAction.OK && !items.getSelectionModel().isEmpty()) {
                        PatientPmbMeta selectedPmb = items.getSelectionModel().getSelectedItem();
                        // The sentinel is recognised by identity, not by equals.
                        if (selectedPmb == PatientPmbMeta.CREATE_NEW_PMB) {
                            setData(apt.getNewPmb());
                        } else if (selectedPmb.isDummy()) {
                            // Dummy entries are new summaries built from a diagnosis; their detail
                            // is loaded as it is.
                            setData(selectedPmb.getDetail());
                        } else if (selectedPmb.getPmbPeriod().contains(year)) {
                            // The chosen summary already covers the appointment year, so it is
                            // edited in place.
                            setData(selectedPmb);
                        } else {
                            // Older period: the chosen summary is shown and kept as prevPmb, while
                            // data is then replaced by a fresh summary for this appointment.
                            // isDirty compares against prevPmb, and save updates it unless the
                            // ICD10 code or period changed and the user picks save-as-new.
                            setData(prevPmb = selectedPmb.getDetail());
                            data = apt.getNewPmb();
                        }
                    } else {
                        notifyCloseEditorListener();
                    }
                } finally {
                    // Released in finally, so a failing dialog or load does not block later
                    // requests.
                    busyLock.release();
                }
            }
        });
    }

    /**
     * Values as last loaded from or saved to the database; isDirty and save compare the controls
     * with them, and markupClashes replaces them on refresh.
     */
    private String dbIcd10, dbCondition, dbMedAidNo, dbPeriod, dbNotes, dbMainMember, dbDependantNo;
    /**
     * Dependant number and main member chosen in the scheme wizard; null means no choice since the
     * last load.
     */
    private String newMainMember, newDependantNo;
    /**
     * dbPtScheme is the patient's stored scheme and newScheme the wizard's pending choice, which
     * wins wherever both are consulted.
     */
    private PatientScheme dbPtScheme, newScheme;
    /**
     * Procedure entries as last loaded, the reference point for the three-way merge in
     * markupProcedureClashes.
     */
    private List<JSONObject> dbPmbCodes;
    /**
     * data is the detail being edited; prevPmb is set only while an older period's summary is on
     * screen, and data is then a new summary for the appointment.
     */
    private PatientPmbDetail data, prevPmb;

    /**
     * Loads a detail into the controls and resets per-load state: links, pending wizard choices,
     * the deletion count and every db* baseline. Each setTextControl result is kept as that
     * control's baseline. Stored procedure entries fill the table; when there are none but an
     * ICD10 code exists, the scheme's code sets are offered instead. The period check runs last,
     * once data and the links are in place.
     */
    private void setData(PatientPmbDetail data) {
        this.data = data;
        deletedProcedures = 0;
        registerMessageListener(data);
        // Cleared first, so nothing from the previous load remains when the new values are empty.
        setTextControl(medScheme, "");
        setLink(pmbApplication, "");
        setLink(pmbApproval, "");
        Patient pt = data.getAppointment().getPatientInfo();
        newDependantNo = null;
        newMainMember = null;
        dbPtScheme = pt.getMedicalScheme();
        if (dbPtScheme != null) {
            setTextControl(medScheme, dbPtScheme.getSchemeAndPlanName());
            // Dependant number and main member are only tracked when the patient has a scheme;
            // otherwise both baselines are empty strings.
            dbDependantNo = Objects.toString(pt.getDependantNo(), "");
            dbMainMember = Objects.toString(pt.getMainMember(), "");
        } else {
            dbDependantNo = "";
            dbMainMember = "";
        }
        dbMedAidNo = setTextControl(medAidNo, data.getAppointment().getPatientInfo().getMedNo());
        dbIcd10 = setTextControl(icdCode, data.getIcdCode());
        dbCondition = setTextControl(pmbCondition, data.getCondition());
        dbPeriod = setTextControl(pmbPeriod, data.getPmbPeriod());
        dbNotes = setTextControl(pmbNotes, data.getNotes());
        dbPmbCodes = getPmbCodes(data.getPmbCodes());
        if (dbPmbCodes.isEmpty() && !dbIcd10.isEmpty()) {
            Platform.runLater(this::selectSchemePmbCodes); //render the screen before showing the popup.
        } else {
            pmbProcedures.setItems(FXCollections.observableList(
                    dbPmbCodes.stream().map(code -> new PmbSamaItem(code)).collect(Collectors.toList())
            ));
        }
        setLink(pmbApplication, data.getApplicationRef());
        setLink(pmbApproval, data.getApprovalRef());
        pmbPeriodCheck();
    }

    /**
     * Parses procedure text, a JSON array of objects with code, qty and comment, into a list. It
     * is used both for stored entries and for the scheme code sets. Invalid text prints the stack
     * trace and yields an empty list, which callers treat as no entries.
     */
    private List<JSONObject> getPmbCodes(String jsonCodes) {
        try {
            return (List<JSONObject>) new JSONParser().parse(jsonCodes);
        } catch (JSONParseException PEX) {
            PEX.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Stores the reference in the link's user data, where isDirty, updateDAO and
     * handleViewDocument read it, and turns the first Set in its text into View. A null or empty
     * reference undoes this: no user data, Set text, highlight on and no tooltip.
     */
    private void setLink(Hyperlink link, String reference) {
        if (reference != null && !reference.isEmpty()) {
            link.setUserData(reference);
            link.setText(link.getText().replaceFirst("Set", "View"));
            link.pseudoClassStateChanged(focused, false);
            link.setTooltip(changeLinkTip);
            link.setVisited(true);
        } else {
            link.setUserData(null);
            link.setText(link.getText().replaceFirst("View", "Set"));
            link.pseudoClassStateChanged(focused, true);
            link.setVisited(false);
            link.setTooltip(null);
        }
    }

    /**
     * Style class put on the period field when its text lacks the appointment year while an older
     * summary is on screen.
     */
    private final String CHECK_YEAR_CHANGE = "not-saved";

    /**
     * The style class is removed first, so each check starts clean and the class never stacks.
     * Without prevPmb, an empty period is filled with the appointment year. With prevPmb, a period
     * lacking the year is flagged, and one containing the year but differing from data's stored
     * period clears both links. Example: with appointment year Y and an older period of Y-1, the
     * field is flagged; after editing it to Y-1 to Y, it contains Y, so the links are cleared
     * instead.
     */
    private void pmbPeriodCheck() {
        if (data == null) {
            return;
        }
        String period = pmbPeriod.getText();
        pmbPeriod.getStyleClass().remove(CHECK_YEAR_CHANGE);
        String year = data.getAppointmentDate().toString().substring(0, 4);
        if (prevPmb == null || period.isEmpty()) {
            if (period.isEmpty()) {
                pmbPeriod.setText(year);
            }
        } else if (!period.contains(year)) {
            pmbPeriod.getStyleClass().add(CHECK_YEAR_CHANGE);
        } else if (!period.equals(data.getPmbPeriod())) {
            setLink(pmbApplication, "");
            setLink(pmbApproval, "");
        }
    }

    /**
     * Takes the diagnosis picked from the list, or, when nothing is picked and the text has fewer
     * than 8 characters, treats the upper-cased text as an ICD10 code found by binary search. That
     * search needs the diagnosis list in Diagnosis's natural order, and a negative index means not
     * found, which changes nothing. A match fills the code and description, then offers the
     * scheme's code sets if the table is empty, or else moves focus to the period.
     */
    private void handleIcd10Selection() {
        Diagnosis code = pmbCondition.getItem();
        if (code == null && pmbCondition.getText().length() < 8) {
            final Diagnosis findCode = new Diagnosis();
            findCode.setIcdCode(pmbCondition.getText().toUpperCase());
            int foundIndex = Collections.binarySearch(pmbCondition.getData(), findCode);
            if (foundIndex > -1) {
                code = pmbCondition.getData().get(foundIndex);
            }
        }
        if (code != null) {
            icdCode.setText(code.getIcdCode());
            pmbCondition.setText(code.getDescription());
            if (pmbProcedures.getItems().isEmpty()) {
                selectSchemePmbCodes();
            } else {
                // Deferred to a later pulse, after this action handler has returned.
                Platform.runLater(() -> pmbPeriod.requestFocus());
            }
        }
    }

    /**
     * Offers, in a popup list, the PMB code sets the scheme defines for the current ICD10 code.
     * With no scheme known it focuses the scheme field, which opens the wizard through
     * MedicalAidPopUp, and returns; with no code sets it returns quietly. Each entry is JSON text
     * for a full set of procedure entries: picking one replaces the whole table, and picking Clear
     * empties it.
     */
    private void selectSchemePmbCodes() {
        PatientScheme scheme = newScheme != null ? newScheme : dbPtScheme;
        if (scheme == null) {
            medScheme.requestFocus();
            return;
        }
        List<String> pmbCodes = PatientPmbMeta.getSchemePmbCodes(scheme, icdCode.getText());
        if (pmbCodes.isEmpty()) {
            return;
        }
        // Clear is appended and preselected before the listener is attached, so showing the popup
        // changes nothing until the user picks.
        pmbCodes.add("Clear");
        ListView<String> pmbList = new ListView<>(FXCollections.observableList(pmbCodes));
        pmbList.setMinWidth(procedureList.getWidth());
        pmbList.getSelectionModel().selectLast();
        pmbList.setMaxHeight(90);
        // Placed at the table's left edge and one field height above the top of the ICD10 field,
        // in screen coordinates.
        double screenX = pmbProcedures.localToScreen(pmbProcedures.getBoundsInLocal()).getMinX();
        double screenY = icdCode.localToScreen(icdCode.getBoundsInLocal()).getMinY() - icdCode.getHeight();
        String title = scheme.getSchemeAndPlanName() + " " + icdCode.getText() + " PMB Codes";
        DragableTitledPanePopup pmbPopup = new DragableTitledPanePopup(title, pmbList);
        pmbPopup.show(getView(), screenX, screenY);
        // With auto-hide off, the popup stays open after each pick, so another set can be picked.
        pmbPopup.setAutoHide(false);
        pmbList.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ob, ov, selected) -> {
            // The identity check matches the appended entry because both come from the same string
            // literal, which Java interns.
            if (selected == "Clear") {
                pmbProcedures.getItems().clear();
            } else if (selected != null) {
                pmbProcedures.setItems(FXCollections.observableList(
                        getPmbCodes(selected).stream().map(code -> new PmbSamaItem(code))
                                .collect(Collectors.toList())
                ));
            }
        });
    }

    /**
     * Adds a procedure picked from the list, or typed as a four-character code found by binary
     * search, which needs procedureList's data in ProcedureCode's natural order. New rows start at
     * quantity 1 with no stored baseline, so they count as changed. The text box is cleared in
     * every case.
     */
    private void handleAddProcedure() {
        ProcedureCode code = procedureList.getItem();
        if (code == null && procedureList.getText().length() == 4) {
            final ProcedureCode findCode = new ProcedureCode();
            findCode.setCode(procedureList.getText());
            int foundIndex = Collections.binarySearch(procedureList.getData(), findCode);
            if (foundIndex > -1) {
                code = procedureList.getData().get(foundIndex);
            }
        }
        // Skipped when contains reports the code as already present in the table.
        if (code != null && !pmbProcedures.getItems().contains(code)) {
            pmbProcedures.getItems().add(new PmbSamaItem(code));
        }
        procedureList.clear();
    }

    @FXML
    void handleRemoveProcedure() {
        PmbSamaItem selected = pmbProcedures.getSelectionModel().getSelectedItem();
        pmbProcedures.getSelectionModel().clearSelection();
        pmbProcedures.getItems().remove(selected);
        deletedProcedures++;
    }

    @FXML
    void handleSetDocument(Event AE) {
        if (AE instanceof MouseEvent) {
            if (((MouseEvent) AE).getButton() == MouseButton.PRIMARY) {
                return;
            }
        }
        Hyperlink link = (Hyperlink) AE.getSource();
        boolean isPmbApplication = (link == pmbApplication);
        String addDocAction = "*** Add Document / Image ***";
        String clearLinkAction = "*** Clear / Reset the Link ***";
        List<ImageMeta> images = data.getAppointment().getImages();
        List<CorrespondenceMeta> coreDocs = data.getAppointment().getCorrespondence();
        List<DocumentMeta> pdfDocs = ActivityFilter.approvedDocs(data.getAppointment().getDocuments());
        if (isPmbApplication && !pdfDocs.isEmpty()) {
            // For the application link, documents whose reference starts with Script, Sick or
            // Surgery are left out.
            Pattern p = Pattern.compile("^S(cript|ick|urgery)");
            pdfDocs = pdfDocs.stream()
                    .filter(doc -> !p.matcher(doc.getReference()).find())
                    .collect(Collectors.toList());
        }
        // itemCount covers correspondence and images; PDFs are added only for the application
        // link. Example: the approval link with no correspondence or images gives 0, so no dialog
        // is shown and the add activity opens directly.
        int itemCount = coreDocs.size() + images.size();
        Object selected = null;
        if (itemCount > 0 || (isPmbApplication && !pdfDocs.isEmpty())) {
            if (isPmbApplication) {
                itemCount += pdfDocs.size();
            }
            // Room for the entries plus the two action strings.
            List<Object> selectionList = new ArrayList<>(itemCount + 2);
            if (link.getTooltip() != null) {
                selectionList.add(clearLinkAction);
            }
            selectionList.add(addDocAction);
            if (isPmbApplication) {
                selectionList.addAll(pdfDocs);
            }
            selectionList.addAll(coreDocs);
            selectionList.addAll(images);
            ListView<Object> items = new ListView<>();
            items.setItems(FXCollections.observableList(selectionList));
            items.getStylesheets().add("/styles/base.css");
            items.setMaxHeight(145);
            String title = "PMB " + (isPmbApplication ? "Application" : "Approval") + " Correspondence";
            Action response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(),
                    new BorderPane(items), "Select the relevant Document or Image", title,
                    DialogType.NO_ICON, DialogWrapper.OK_CANCEL);
            if (response == DialogAction.OK && !items.getSelectionModel().isEmpty()) {
                selected = items.getSelectionModel().getSelectedItem();
                // Both action strings are matched by identity against the same objects placed in
                // the list.
                if (selected == clearLinkAction) {
                    setLink(link, "");
                    return;
                } else if (selected != addDocAction) {
                    String refId = null;
                    if (selected instanceof DocumentMeta) {
                        refId = "Doc:" + ((DocumentMeta) selected).getID();
                    } else if (selected instanceof ImageMeta) {
                        refId = "Image:" + ((ImageMeta) selected).getID();
                    } else {
                        // Anything else left in the list is correspondence.
                        refId = "Ext:" + ((CorrespondenceMeta) selected).getID();
                    }
                    setLink(link, refId);
                    return;
                }
            }
        }
        // Reached when no dialog was shown, when it was cancelled or left empty, or when add was
        // chosen; only the first and last open the add activity.
        if (itemCount == 0 || selected == addDocAction) {
            // ask the parent to open the add image / PDF activity
            ActivityWrapper<?> addImage = new ActivityWrapper<>(null, data.getAppointment(),
                    ActivityEnum.IMAGE_PDF_ADD);
            notifyEditorUpdateListener(addImage, NotifyType.OPEN_OTHER);
        }
        // Every path that reaches here draws the link highlighted and unvisited, whether or not a
        // reference is still stored.
        link.pseudoClassStateChanged(focused, true);
        link.setVisited(false);
    }

    @FXML
    void handleViewDocument(ActionEvent AE) {
        String imageRef = (String) ((Node) AE.getSource()).getUserData();
        if (imageRef == null) {
            handleSetDocument(AE);
        } else {
            Object openObject = null;
            String[] refPart = imageRef.split(":");
            if (refPart.length > 1) {
                switch (refPart[0]) {
                    case "Image":
                        openObject = ImageMeta.getMetaFor(refPart[1]);
                        break;
                    case "Doc":
                        openObject = DocumentMeta.getMetaFor(refPart[1]);
                        break;
                    case "Ext":
                        openObject = CorrespondenceMeta.getMetaFor(refPart[1]);
                        break;
                }
            }
            if (openObject != null) {
                notifyEditorUpdateListener(openObject, NotifyType.OPEN_OTHER);
            }
        }
    }

    @Override
    protected void handleRefreshAction() {
        if (prevPmb != null) {
            prevPmb.refresh();
        } else {
            data.refresh();
        }
        if (getView().getScene() != null) {
            StatusBar.setText("Refreshed " + getTitle());
        }
        markupClashes();
    }

    /**
     * Rereads the patient's scheme and number and the detail's fields, passing the old baseline,
     * the fresh value and the saving user's name to refreshTextControl, whose result becomes the
     * new baseline. The scheme field keeps no string baseline; dbPtScheme itself is replaced
     * below. Both links are reloaded from the detail.
     */
    private void markupClashes() {
        String savedBy = User.getFormalName(data.getFuser());
        Patient ptInfo = data.getAppointment().getPatientInfo();
        String dbSchemeAndPlan = dbPtScheme != null ? dbPtScheme.getSchemeAndPlanName() : "";
        String refreshSchemeAndPlan = "", refreshMedNo = "";
        if (ptInfo != null) {
            refreshMedNo = ptInfo.getMedNo();
            // The refreshed scheme is assigned even when null; the dependant and main-member
            // baselines change only when there is one.
            if ((dbPtScheme = ptInfo.getMedicalScheme()) != null) {
                dbDependantNo = Objects.toString(ptInfo.getDependantNo(), "");
                dbMainMember = Objects.toString(ptInfo.getMainMember(), "");
                refreshSchemeAndPlan = dbPtScheme.getSchemeAndPlanName();
            }
        }
        refreshTextControl(medScheme, dbSchemeAndPlan, refreshSchemeAndPlan, savedBy);
        dbMedAidNo = refreshTextControl(medAidNo, dbMedAidNo, refreshMedNo, savedBy);
        dbIcd10 = refreshTextControl(icdCode, dbIcd10, data.getIcdCode(), savedBy);
        dbCondition = refreshTextControl(pmbCondition, dbCondition, data.getCondition(), savedBy);
        dbPeriod = refreshTextControl(pmbPeriod, dbPeriod, data.getPmbPeriod(), savedBy);
        dbNotes = refreshTextControl(pmbNotes, dbNotes, data.getNotes(), savedBy);
        setLink(pmbApplication, data.getApplicationRef());
        setLink(pmbApproval, data.getApprovalRef());
        markupProcedureClashes();
        // dirty becomes null rather than false, so save's first check calls isDirty again.
        dirtyMedAid = false;
        dirty = null;
    }

    /**
     * Three-way merge of procedure rows keyed by code, comparing the fresh database entries, the
     * entries from the previous load and the table. Unedited rows changed in the database are
     * replaced and styled changed-cell. Edited or newly added rows that differ from the database
     * are styled check-cell and reported as conflicts, and edited rows that match are styled
     * not-saved-cell. Example: a previous load of A qty 1, an unedited table row of A qty 1 and a
     * database value of A qty 2 give "Updated A to [2], it was [1]".
     */
    private void markupProcedureClashes() {
        StringBuilder dbPmbProcString = new StringBuilder();
        ObservableList<PmbSamaItem> guiPmbItems = pmbProcedures.getItems();
        List<JSONObject> refreshedDbCodes = getPmbCodes(data.getPmbCodes());
        for (JSONObject rawProcedure : refreshedDbCodes) {
            PmbSamaItem refreshedDbItem = new PmbSamaItem(rawProcedure); //new from DB
            // indexOf calls refreshedDbItem.equals on each JSON entry, so the match is by code
            // alone.
            int prevDbFoundPos = dbPmbCodes.indexOf(refreshedDbItem); //compare to previous DB load
            int guiFoundPos = guiPmbItems.indexOf(refreshedDbItem); //compare to current GUI
            if (guiFoundPos > -1) {
                PmbSamaItem guiItem = guiPmbItems.get(guiFoundPos); //current GUI edits
                if (prevDbFoundPos >= 0 && !guiItem.hasChanged()) { //no edits to GUI ?
                    if (refreshedDbItem.isNotEquals(dbPmbCodes.get(prevDbFoundPos))) {
                        refreshedDbItem.rowStyleProperty().set("changed-cell");
                        dbPmbProcString.append("Updated ").append(guiItem.getCode())
                                .append(" to [").append(refreshedDbItem.getQuantity()).append("]");
                        if (refreshedDbItem.getComment() != null) {
                            dbPmbProcString.append(" ").append(refreshedDbItem.getComment());
                        }
                        dbPmbProcString.append(", it was [").append(guiItem.getQuantity()).append("]");
                        if (guiItem.getComment() != null) {
                            dbPmbProcString.append(" ").append(guiItem.getComment());
                        }
                        dbPmbProcString.append("\n");
                        guiPmbItems.set(guiFoundPos, refreshedDbItem);
                    } //else no change
                } else {
                    if (refreshedDbItem.isNotEquals(guiItem)) {
                        guiItem.rowStyleProperty().set("check-cell");
                        dbPmbProcString.append("Conflict on ").append(guiItem.getCode())
                                .append(" [").append(guiItem.getQuantity()).append("]");
                        if (guiItem.getComment() != null) {
                            dbPmbProcString.append(" ").append(guiItem.getComment());
                        }
                        dbPmbProcString.append(", it changed to [").append(refreshedDbItem.getQuantity()).append("]");
                        if (refreshedDbItem.getComment() != null) {
                            dbPmbProcString.append(" ").append(refreshedDbItem.getComment());
                        }
                        dbPmbProcString.append("\n");
                    } else if (guiItem.hasChanged()) {
                        guiItem.rowStyleProperty().set("not-saved-cell");
                    }
                }
            } else { //not in current screen edits
                // In neither list the entry is new in the database, so it is appended. An entry
                // present in the previous load but gone from the table was deleted locally and
                // stays deleted.
                if (prevDbFoundPos < 0) { //not in previous DB load
                    guiPmbItems.add(refreshedDbItem);
                }
            }
        }
        // Any message attaches the clash viewer to the table's focus; an existing listener is
        // removed first so it is not registered twice.
        if (dbPmbProcString.length() > 0) {
            if (showClash == null) {
                createClashViewer();
            } else {
                pmbProcedures.focusedProperty().removeListener(showClash);
            }
            pmbProcedures.focusedProperty().addListener(showClash);
            pmbProcedures.setUserData(new ClashAwareEditor.ClashData(pmbProcedures, null, dbPmbProcString.toString()));
        }
        // The fresh entries become the reference for the next refresh.
        dbPmbCodes = refreshedDbCodes;
    }

    /**
     * Set when the medical aid number, or the wizard's scheme, dependant number or main member,
     * differs from its baseline; these are saved on the patient, separately from the PMB.
     */
    private boolean dirtyMedAid;

    @Override
    public boolean isDirty() {
        if (!isEditable()) {
            return false;
        }
        dirty = isDirty(data.isNew() && prevPmb != null ? prevPmb : data);
        if (!dbMedAidNo.equals(medAidNo.getText())) {
            // dirtyMedAid is only set here and only cleared in markupClashes or after the medical
            // aid details are saved, so once true it stays true until then.
            dirtyMedAid = true;
        }
        if (newScheme != null) {
            // A scheme with a different option id marks medical aid dirty; with the same scheme, a
            // changed dependant number or main member does.
            if (dbPtScheme == null || !dbPtScheme.getOption_id().equals(newScheme.getOption_id())) {
                dirtyMedAid = true;
            } else if (newDependantNo != null && !newDependantNo.equals(dbDependantNo)) {
                dirtyMedAid = true;
            } else if (newMainMember != null && !newMainMember.equals(dbMainMember)) {
                dirtyMedAid = true;
            }
        }
        if (dirty || dirtyMedAid) {
            return true;
        }
        return false;
    }

    /**
     * Any field difference, any edited or new row, or any deleted row counts. The links compare
     * their user data, so re-linking the same reference is not a change.
     */
    private boolean isDirty(PatientPmbDetail pmb) {
        if (!pmb.getIcdCode().equals(icdCode.getText())) {
            return true;
        }
        if (!pmb.getPmbPeriod().equals(pmbPeriod.getText())) {
            return true;
        }
        if (!pmb.getCondition().equals(pmbCondition.getText())) {
            return true;
        }
        if (pmbProcedures.getItems().stream().anyMatch(PmbSamaItem::hasChanged)) {
            return true;
        }
        if (!Objects.equals(pmb.getApplicationRef(), pmbApplication.getUserData())) {
            return true;
        }
        if (!Objects.equals(pmb.getApprovalRef(), pmbApproval.getUserData())) {
            return true;
        }
        if (!Objects.equals(pmb.getNotes(), pmbNotes.getText())) {
            return true;
        }
        if (deletedProcedures > 0) {
            return true;
        }
        return false;
    }

    @Override
    public IEditor.EditorSaveResult save() {
        // isDirty runs only while dirty is unset; it also sets dirtyMedAid, which the next step
        // reads.
        if (dirty == null && !isDirty()) {
            return IEditor.EditorSaveResult.NOT_SAVED;
        }
        if (dirtyMedAid) {
            PatientDetail ptDetails = data.getAppointment().getPatientInfo().getDetails();
            if (newScheme != null) {
                if (dbPtScheme == null || !dbPtScheme.getOption_id().equals(newScheme.getOption_id())) {
                    ptDetails.setMedicalScheme(newScheme);
                }
                if (newDependantNo != null && !newDependantNo.equals(dbDependantNo)) {
                    ptDetails.setDependantNo(newDependantNo);
                }
                if (newMainMember != null && !newMainMember.equals(dbMainMember)) {
                    ptDetails.setMainMember(newMainMember);
                }
            }
            if (!dbMedAidNo.equals(medAidNo.getText())) {
                ptDetails.setMedNo(medAidNo.getText());
            }
            try {
                if (ptDetails.save() == SaveResult.SUCEEDED) {
                    StatusBar.setText("Saved Medical Scheme Details");
                    dirtyMedAid = false;
                    dbMedAidNo = medAidNo.getText();
                    if (newScheme != null) {
                        dbPtScheme = newScheme;
                        dbDependantNo = newDependantNo != null ? newDependantNo : dbDependantNo;
                        dbMainMember = newMainMember != null ? newMainMember : dbMainMember;
                    }
                }
            } catch (Exception e) {
                return IEditor.EditorSaveResult.ERROR;
            }
        }
        if (dirty) {
            // With an older summary on screen, that summary is the default target, and data holds
            // the fresh summary used for save-as-new.
            boolean savePrevious = prevPmb != null;
            PatientPmbDetail saveObj = savePrevious ? prevPmb : data;
            //if we're updating an existing PMB metadata it had better match the ICD10 & Period
            if (!data.isNew() || savePrevious) {
                if (!saveObj.getPmbPeriod().equals(pmbPeriod.getText())
                        || !saveObj.getIcdCode().equals(icdCode.getText())) {
                    RadioButton saveNew = new RadioButton("Save this as a new PMB, or");
                    RadioButton update = new RadioButton("Update the current PMB ?");
                    ToggleGroup radGrp = new ToggleGroup();
                    radGrp.getToggles().addAll(saveNew, update);
                    radGrp.selectToggle(saveNew);
                    Action response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(),
                            new HBox(9, saveNew, update),
                            "ICD10 or Period change detected, do you want to:", "Save PMB Summary",
                            DialogType.WARNING, DialogWrapper.OK_CANCEL);
                    if (response == DialogAction.OK) {
                        //add as new metadata
                        if (saveNew.isSelected()) {
                            // Example: an older summary is on screen, the period is changed to
                            // this year and save-new is chosen, so data, the fresh summary, takes
                            // the edits and the older one is left as stored. Without prevPmb, a
                            // new summary is taken from the appointment.
                            saveObj = (savePrevious ? data : data.getAppointment().getNewPmb());
                        }
                    } else {
                        return IEditor.EditorSaveResult.NOT_SAVED;
                    }
                }
            }
            // Failure notifies the user, reports on the status bar and re-runs markupClashes
            // before returning ERROR.
            if (!updateDAO(saveObj)) {
                Notifier.INSTANCE.notifyError("Save Failed !", getTitle() + " was NOT saved !?");
                StatusBar.setText(getTitle() + " save failed !");
                markupClashes();
                return IEditor.EditorSaveResult.ERROR;
            } else {
                final PatientPmbMeta meta = saveObj.getPmbMeta();
                // isNew is read before setNew(false), so a new summary is announced as ADD and
                // added to the appointment's list once.
                if (!saveObj.isNew()) {
                    notifyEditorUpdateListener(meta, NotifyType.UPDATE);
                } else {
                    notifyEditorUpdateListener(meta, NotifyType.ADD);
                    saveObj.getAppointment().addToPmbSummaries(meta);
                    saveObj.setNew(false);
                }
            }
            //now switch over to this data
            setData(saveObj);
            // setData above has reloaded the baselines from saveObj; prevPmb is cleared because
            // the saved summary is now the one shown.
            prevPmb = null;
            StatusBar.setText("Saved " + getTitle());
        }
        return IEditor.EditorSaveResult.SAVED;
    }

    /**
     * Copies every control into the detail and returns the result of its save. Rows are sorted by
     * code first, which reorders the table too. Each row's getSamaEntry is then collected, and the
     * list's toString text becomes the stored code string that getPmbCodes parses on the next
     * load.
     */
    private boolean updateDAO(PatientPmbDetail pmb) {
        pmb.setIcdCode(icdCode.getText());
        pmb.setPmbPeriod(pmbPeriod.getText());
        pmb.setCondition(pmbCondition.getText());
        pmb.setApplicationRef((String) pmbApplication.getUserData());
        pmb.setApprovalRef((String) pmbApproval.getUserData());
        pmb.setNotes(pmbNotes.getText());
        FXCollections.sort(pmbProcedures.getItems());
        List<?> codes = pmbProcedures.getItems().stream().map(PmbSamaItem::getSamaEntry)
                .collect(Collectors.toList());
        pmb.setPmbCodes(codes.toString());
        return pmb.save();
    }

    @Override
    public String getTitle() {
        return "PMB Summary";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    protected void doDispose() {
        if (data != null) {
            prevPmb = null;
            data = null;
        }
        super.doDispose();
    }

    /**
     * Table row for one procedure code, with its description, editable quantity and comment, and
     * the JSON entry it was loaded from as the baseline for hasChanged. Equality and ordering use
     * the code alone.
     */
    public class PmbSamaItem implements Comparable<PmbSamaItem>, TableRowStyleInterface {

        private static final String CODE = "code";
        private static final String QTY = "qty";
        private static final String COMMENT = "comment";
        /**
         * Comparator for the binary search by code: Collections.binarySearch passes a list element
         * first, cast here to ProcedureCode, and the search key second, compared by its text.
         */
        private final Comparator<Object> findCode = (a, b) -> ((ProcedureCode) a).getCode().compareTo(b.toString());
        private String samaCode, samaDescription;
        private StringProperty samaComment = new SimpleStringProperty();
        private IntegerProperty samaQty = new SimpleIntegerProperty();
        /**
         * Entry as loaded; empty for rows added on screen.
         */
        private JSONObject dbData;

        /**
         * The description comes from procedureList, so that list must already be loaded.
         */
        public PmbSamaItem(JSONObject data) {
            samaCode = data.getString(CODE);
            samaDescription = resolveDecription();
            samaComment.set(data.getString(COMMENT));
            samaQty.set(data.getInteger(QTY));
            dbData = data;
        }

        /**
         * Quantity 1, no comment and an empty baseline, so hasChanged stays true until the next
         * load.
         */
        public PmbSamaItem(ProcedureCode proc) {
            samaCode = proc.getCode();
            samaDescription = proc.toString();
            dbData = new JSONObject();
            samaQty.set(1);
        }

        /**
         * Looks the code up in procedureList, which must be sorted by code. A code missing from
         * the list gives a negative index, and get then throws.
         */
        private String resolveDecription() {
            int pos = Collections.binarySearch(procedureList.getData(), samaCode, findCode);
            return procedureList.getData().get(pos).toString();
        }

        public String getDescription() {
            return samaDescription;
        }

        public IntegerProperty quantityProperty() {
            return samaQty;
        }

        public int getQuantity() {
            return samaQty.get();
        }

        public String getCode() {
            return samaCode;
        }

        public String getComment() {
            return samaComment.get();
        }

        public StringProperty commentProperty() {
            return samaComment;
        }

        /**
         * Builds an entry from the current values, leaving dbData, the hasChanged baseline,
         * untouched. Blank or whitespace-only comments are stored as null.
         */
        public JSONObject getSamaEntry() {
            JSONObject entry = new JSONObject();
            entry.put(CODE, samaCode);
            entry.put(QTY, samaQty.get());
            String text = samaComment.get();
            text = (text == null ? "" : text.trim());
            entry.put(COMMENT, text.isEmpty() ? null : text);
            return entry.compact();
        }

        /**
         * True for rows with no baseline, or when quantity or comment differ from it. The comment
         * is compared untrimmed, so whitespace-only edits count as changes.
         */
        public boolean hasChanged() {
            if (dbData.isEmpty()) {
                return true;
            }
            if (!samaQty.getValue().equals(dbData.getInteger(QTY))) {
                return true;
            }
            if (!Objects.equals(getComment(), dbData.getString(COMMENT))) {
                return true;
            }
            return false;
        }

        /**
         * True when comment or quantity differ. Both sides must share the code or
         * IllegalArgumentException is thrown; markupProcedureClashes only pairs items it matched
         * by code.
         */
        public boolean isNotEquals(PmbSamaItem other) {
            if (!samaCode.equals(other.getCode())) {
                throw new IllegalArgumentException();
            }
            if (!Objects.equals(getComment(), other.getComment())) {
                return true;
            }
            if (getQuantity() != other.getQuantity()) {
                return true;
            }
            return false;
        }

        /**
         * The same comparison, made against a stored JSON entry.
         */
        public boolean isNotEquals(JSONObject other) {
            if (!samaCode.equals(other.getString(CODE))) {
                throw new IllegalArgumentException();
            }
            if (!Objects.equals(getComment(), other.getString(COMMENT))) {
                return true;
            }
            if (getQuantity() != other.getInteger(QTY)) {
                return true;
            }
            return false;
        }

        @Override
        public int compareTo(PmbSamaItem other) {
            return getCode().compareTo(other.getCode());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ProcedureCode) {
                return samaCode.equals(((ProcedureCode) obj).getCode());
            } else if (obj instanceof PmbSamaItem) {
                return samaCode.equals(((PmbSamaItem) obj).getCode());
            } else if (obj instanceof JSONObject) {
                return samaCode.equals(((JSONObject) obj).getString(CODE));
            }
            return false;
        }

        /**
         * Holds the row style name set by markupProcedureClashes: changed-cell, check-cell or
         * not-saved-cell.
         */
        private final transient StringProperty styleProp = new SimpleStringProperty();

        @Override
        public StringProperty rowStyleProperty() {
            return styleProp;
        }

    }

    /**
     * Focus listener on the scheme field that shows the medical aid wizard in a popup. The wizard
     * and popup are built on the first focus gain and reused afterwards. The selection listener
     * records the choice as pending values, moves focus to the number field and hides the popup.
     * Each focus gain repositions the popup and seeds the wizard with a new patient object holding
     * the pending or stored values.
     */
    private class MedicalAidPopUp implements ChangeListener<Boolean> {

        private MedicalAidWizard medViewCtrl;
        private DragableTitledPanePopup popup;

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused) {
            if (isFocused) {
                if (medViewCtrl == null) {
                    medViewCtrl = FxmlBase.loadController(MedicalAidWizard.class);
                    popup = new DragableTitledPanePopup(medViewCtrl.getTitle(), medViewCtrl.getView());
                    popup.disableDragable();
                    medViewCtrl.addSelectionListener((PatientScheme newSelection) -> {
                        newScheme = newSelection;
                        if (newScheme != null) {
                            setTextControl(medScheme, newScheme.getSchemeAndPlanName());
                            if (medViewCtrl.isDependent()) {
                                newDependantNo = medViewCtrl.getDependantNo();
                                newMainMember = medViewCtrl.getMainMember();
                            } else {
                                // A non-dependant choice stores empty strings, so isDirty sees a
                                // change against non-empty stored values.
                                newDependantNo = "";
                                newMainMember = "";
                            }
                        } else {
                            setTextControl(medScheme, "");
                        }
                        medAidNo.requestFocus();
                        popup.hide();
                    });
                }
                if (medViewCtrl != null) {
                    Scene scene = rootNode.getScene();
                    Window win = scene.getWindow();
                    Point2D nodeCoord = medScheme.localToScene(0, 0);
                    // The screen position is built from the window, scene and field offsets, 3 px
                    // left of and 30 px above the field's top-left corner.
                    double popX = Math.round(win.getX() + scene.getX() + nodeCoord.getX() - 3);
                    double popY = Math.round(win.getY() + scene.getY() + nodeCoord.getY() - 30);
                    popup.show(medScheme, popX, popY);
                    //setup the ghost Patient object with existing details
                    Patient dummyPt = CayenneUtils.newObject(Patient.class);
                    dummyPt.writePropertyDirectly("medicalScheme", newScheme != null ? newScheme : dbPtScheme);
                    dummyPt.writePropertyDirectly("dependantNo", newDependantNo != null ? newDependantNo : dbDependantNo);
                    dummyPt.writePropertyDirectly("mainMember", newMainMember != null ? newMainMember : dbMainMember);
                    medViewCtrl.setData(dummyPt);
                }
            }
        }
    }

}
