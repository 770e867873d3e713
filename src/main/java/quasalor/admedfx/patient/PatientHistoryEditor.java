/*
 * Edits the medical history text of the patient behind an appointment, with clash handling from
 * ClashAwareEditor. setData loads the history on a low-priority thread, then on the FX thread
 * fills the areas and stores each area's database text in fldMap. That map is the reference for
 * isDirty and save, and it is refreshed after a successful save. Each area's node id is also the
 * history property name used by readProperty and writeProperty.
 */
package quasalor.admedfx.patient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;

import quasalor.admedfx.allergies.PatientAllergyNotes;
import quasalor.admedfx.consultation.AppointmentTypeSelector;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientHistory;
import quasalor.admedfx.tables.User;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.ClashAwareEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.hansolo.enzo.Notifier;

/** A full Patient History editor.
 *
 */
public class PatientHistoryEditor extends ClashAwareEditor<Appointment> {
	@FXML Pane rootNode;
	@FXML TextArea surgeryHist, chronicMeds, patientHist, familyHist, otherHist;
	@FXML PatientAllergyNotes allergiesController;

	/**
	 * Maps each area to its text as last loaded or saved; it is filled only when loading succeeds,
	 * so isDirty and save see no fields until then.
	 */
	private final Map<TextArea,String> fldMap = new HashMap<>();
	private PatientHistory ptHist;
	private Patient thePt;

	@FXML void initialize(){
		allergiesController.setEditorUpdateListener(this::notifyEditorUpdateListener);
		// field IDs are the history property names used when reading and writing.
		chronicMeds.setId("chronicMedicines");
		familyHist.setId("familyNotes");
		patientHist.setId("medicalNotes");
		surgeryHist.setId("previousOps");
		otherHist.setId("specialistNotes");
		// Gaining focus on the surgery area opens a popup for picking an appointment type, and
		// each pick is appended on a new line.
		surgeryHist.focusedProperty().addListener((ChangeListener<Boolean>) this::surgeryTypePopup);
	}

    private void surgeryTypePopup(ObservableValue<? extends Boolean> observable, Boolean oldFocus, Boolean newFocus) {
        if (newFocus) {
            AppointmentTypeSelector surgerySelector = FxmlBase.loadController(AppointmentTypeSelector.class);
            surgerySelector.setEditorUpdateListener( (newData, type) -> surgeryHist.appendText("\n" + newData));
            surgerySelector.setData(null);
            DragableTitledPanePopup popup = new DragableTitledPanePopup(surgerySelector.getTitle(),surgerySelector.getView());
            // A new selector is loaded on each focus gain, so each one is disposed when its popup
            // hides.
            popup.setOnHidden(event -> surgerySelector.dispose());
            popup.show(rootNode.getScene().getWindow());
        }
    }

	@Override public void setData(Appointment apt) {
		// A null appointment is accepted only while no patient is loaded; once one is set, it
		// throws.
		if (apt == null) {
			if (thePt != null) {
				throw new RuntimeException("PatientHistory not cleared !? FIXME !!!");
			}
			return;
		}
		
		if (thePt != null) {
			// The same patient, or an empty client id, keeps the current data, so edits in
			// progress are not reloaded away.
			if (Objects.equals(apt.getClient_id(), thePt.getPatientNo())) {
				return;
			} else if (apt.getClient_id().isEmpty()) {
				return;
			}
		}

		thePt = apt.getPatientInfo();
		// call does the history read off the FX thread, while succeeded and failed run on the FX
		// application thread, so all control updates happen there; a failed load leaves the editor
		// read-only.
		Thread histThread = new Thread(new Task<Void>() {
			@Override protected Void call() throws Exception {
				ptHist = thePt.getMedicalHistory();
                registerMessageListener(ptHist);
				return null;
			}
			@Override protected void succeeded() {
				fldMap.clear();
				allergiesController.setData(thePt);
				fldMap.put( surgeryHist, setTextControl (surgeryHist, ptHist.getPreviousOps()));
				fldMap.put( chronicMeds, setTextControl (chronicMeds, ptHist.getChronicMedicines()));
				fldMap.put( patientHist, setTextControl (patientHist, ptHist.getMedicalNotes()));
				fldMap.put( familyHist,  setTextControl (familyHist, ptHist.getFamilyNotes()));
				fldMap.put( otherHist, setTextControl (otherHist, ptHist.getSpecialistNotes()));
			}
			@Override protected void failed() {
				setEditable(false);				
			}
		}, "PatientHistoryEditor.setData");
		histThread.setPriority(Thread.MIN_PRIORITY);
		histThread.start();

	}


	@Override public boolean isDirty() {
		// Refresh is blocked while checking and stays blocked only if dirty. Trimmed area text is
		// compared, so whitespace added at the ends does not count as a change.
		blockBackgroundRefresh = true;
		dirty = Boolean.FALSE;

		// loop through all fields and check for any changed one.
		for (Map.Entry<TextArea, String> fldEntry: fldMap.entrySet()) {
			String dbTxt = fldEntry.getValue();
			final String areaTxt = fldEntry.getKey().getText().trim();
			if (areaTxt.compareTo(dbTxt) != 0) {
				dirty = Boolean.TRUE;
				break;
			}
		}
		blockBackgroundRefresh = dirty; // present during editing
		return dirty;
	}

	@Override public IEditor.EditorSaveResult save() {
		// With an unprocessed clash nothing is written, and control falls to the clash check
		// below.
		if (! hasUnprocessedClash()) {
			for (Map.Entry<TextArea, String> fldEntry: fldMap.entrySet()) {
				TextArea histArea = fldEntry.getKey();
				String areaTxt = histArea.getText().trim();
				String dbTxt = fldEntry.getValue();
				if (areaTxt.compareTo(dbTxt) != 0) {
					// Only changed areas are written, using the area id as the property name.
					ptHist.writeProperty(fldEntry.getKey().getId(), areaTxt);
				}
				// Clears highlighting and the focus listener left by an earlier clash markup.
				if (showClash != null) {
					histArea.getStyleClass().removeAll("changed", "check", "not-saved");
					histArea.focusedProperty().removeListener(showClash);
				}
			}
			if (thePt.isDeleted() || ptHist.isDeleted()) {
				Notifier.INSTANCE.notifyError("Save Failed !", "This History record was deleted after merge !");
                setEditable(false);
                return IEditor.EditorSaveResult.ERROR;
			}
			switch (ptHist.save()) {
				case SUCCEDED_NEW_INSTANCE: case SUCEEDED:
					// saved text becomes the new DB reference text.
					fldMap.replaceAll((fld,v)->fld.getText().trim());
					notifyEditorUpdateListener(ptHist, NotifyType.UPDATE);
					StatusBar.setText("Saved" + getTitle());
					break;
				case FAILED:
                    if (ptHist.isDeleted()) {
                        Notifier.INSTANCE.notifyError("Save Failed !", "This History record was deleted after merge !");
                        setEditable(false);
                    } else {
                        Notifier.INSTANCE.notifyError("Save Failed !", "Patient History was NOT Saved !?");
                    }
					return IEditor.EditorSaveResult.ERROR;
				// A duplicate error reloads the history and marks differences, while HAS_CHANGED
				// marks clashes against the record already held.
				case DUPLICATE_ERROR:
					handleRefreshAction();
					break;
				case HAS_CHANGED:
					markupClashes();
					break;
			}
		}
		
		blockBackgroundRefresh = false;
		// A clash marked during this save returns ERROR and asks the user to review the
		// highlighted fields.
		if (clashFound) {
			DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
			"Review & Edit fields highlighted in ORANGE and then Save again.",
			"Another user has saved changes !",
			"Patient History save Clash !");
			return IEditor.EditorSaveResult.ERROR;
		}
		
    	return IEditor.EditorSaveResult.SAVED;
	}

	/**
	 * Each area with a non-null fresh value is passed to refreshTextControl along with its old
	 * reference text and the name of the user who last saved. The returned text becomes the new
	 * reference when it is a different object.
	 */
	private void markupClashes() {
		clashFound = false;
		for (TextArea area : fldMap.keySet()) {
			Object freshValue = ptHist.readProperty(area.getId());
			if (freshValue != null) {
				String newDbText = freshValue.toString();
				String oldDbText = fldMap.getOrDefault(area, "");
				String txtValue = refreshTextControl(
					area, oldDbText, newDbText, User.getFormalName(ptHist.getFuser())
				);
				if (txtValue != oldDbText) {
					fldMap.put(area, txtValue);
				}
			}
		}
	}

	@Override protected void handleRefreshAction() {
        // Reloads from the current patient and registers the message listener on the new history
        // object; the status text is set only while the view is in a scene.
        ptHist = thePt.getMedicalHistory();
        registerMessageListener(ptHist);
		if (getView().getScene() != null) {
			StatusBar.setText("Patient history updated for: " + thePt.getFormalName());
		}
		markupClashes();
	}

	// ***************  Base Editor Pattern  **********************
	@Override public String 	getTitle() { return " Medical History"; }
	@Override public Node 		getView()  { return rootNode; }
	@Override public void switchData(Appointment newApt) {
        // Unlike setData, this skips the same-patient guard and reloads on the calling thread.
        thePt = newApt.getPatientInfo();
        allergiesController.setData(thePt);
        handleRefreshAction();
	}

    @Override protected void doDispose() {
        super.doDispose();
        allergiesController.dispose();
        fldMap.clear();
        ptHist = null;
        thePt = null;
    }

}
