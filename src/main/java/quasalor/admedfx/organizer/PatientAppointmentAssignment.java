/*
 * Lets the user book a patient into an open appointment slot, or re-book an appointment that
 * already has one. Two embedded controllers are combined: a patient finder and an open-appointment
 * selector. A new-patient editor can replace the finder. Stored properties take priority over the
 * live selections. The appointment property holds a slot fixed by the caller, and the patient
 * property holds an already-allocated or newly created patient. isDirty writes the patient number
 * into the chosen slot, and save then persists that slot and reports the result.
 */
package quasalor.admedfx.organizer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;

import quasalor.admedfx.patient.NewPatientEditor;
import quasalor.admedfx.search.FindView;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientInterface;
import quasalor.admedfx.tables.PatientNew;
import quasalor.admedfx.tables.Specialist;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;

/**
 * Assigns a {@link Patient} to an {@link AppointmentOpen open appointment}
 * of a {@link Specialist}. See {@link #setData(Specialist, Appointment)}.
 * The patient can be either a {@link PatientNew new} one, created via
 * {@link #handleAddPatient()}, or one found with the {@link FindView}.
 * @see NotifyingEditorData2
 * @see IEditor
 * @see NewPatientEditor
 * @see OpenAppointmentSelector
 */
public class PatientAppointmentAssignment
extends NotifyingEditorData2<Specialist, Appointment> {

	@FXML
	private BorderPane rootNode;
	@FXML
	private FindView findPatientController;
	@FXML
	private OpenAppointmentSelector appointmentController;
	@FXML
	private Button addPatientBut;
	@FXML
	private Label message;
	/**
	 * Set from the appointment's existing patient in setData, or from the new-patient editor;
	 * otherwise the finder's selection is used.
	 */
	private final ObjectProperty<PatientInterface> patientProp =
			new SimpleObjectProperty<>();
	/** The open appointment of the appointment passed to setData, if any. */
	private final ObjectProperty<AppointmentOpen> appointmentProp =
			new SimpleObjectProperty<>();

	@FXML
	void initialize() {
		findPatientController.setTitle("Find Patient");
		findPatientController.addSelectionListener(VSL -> okBut.fire());
		findPatientController.hideExtraOptions();
		// OK is disabled unless a slot is available, either selected or stored, and a patient is
		// available, either found or stored.
		okBut.disableProperty().bind(
				(appointmentController.selectedItemProperty().isNull()
						.and(appointmentProp.isNull())).or(
								findPatientController.selectedItemProperty()
								.isNull().and(patientProp.isNull())));
	}

	/**
	 * Toggles between the finder and a new-patient editor. The editor is prefilled from the
	 * current search term according to the search kind. The patient it reports becomes the stored
	 * patient.
	 */
	@FXML
	void handleAddPatient() {
		if (rootNode.getLeft() != findPatientController.getView()) {
			rootNode.setLeft(findPatientController.getView());
			addPatientBut.setText("New Patient");
			// Back in the find view the found patient counts, not one saved in the editor.
			patientProp.set(null);
		} else {
			final NewPatientEditor newPatientEd = FxmlBase
					.loadController(NewPatientEditor.class);
			newPatientEd.setEditorUpdateListener((data, updateType) ->
			patientProp.set((PatientNew) data));

			final PatientNew newPt = CayenneUtils.newObject(PatientNew.class);
			if (findPatientController.isNameSearch()) {
				newPt.setSurname(findPatientController.getSearchTerm());
				newPt.setInitials(findPatientController.getInitials());
			} else if (findPatientController.isCellNoSearch()) {
				newPt.setTelCell(findPatientController.getSearchTerm());
			} else if(findPatientController.isIdNoSearch()) {
				newPt.setIdNo(findPatientController.getSearchTerm());
			}
			newPt.setTelHome("");
			newPt.setTelWork("");
			newPt.setTelCell("");
			newPt.setTitle("");
			newPatientEd.setData(newPt);
			final TitledPane tp = new TitledPane("New Patient",
					newPatientEd.getView());
			tp.setMaxHeight(Double.MAX_VALUE);
			tp.setCollapsible(false);
			addPatientBut.setText("Find Patient");
			findPatientController.clearSelection();
			rootNode.setLeft(tp);
		}
	}

	@Override
	public void setData(final Specialist doctor) {
		setData(doctor, null);
	}

	/**
	 * With no appointment passed, the user picks both slot and patient. An appointment without a
	 * patient keeps its own slot, so the selector is hidden and only the finder is shown. An
	 * appointment with a patient keeps that patient and hides the finder, so the user picks a new
	 * slot.
	 */
	@Override
	public void setData(final Specialist doctor, final Appointment apt) {
		final boolean appointmentNotPresent = apt == null;
		final Patient pt = appointmentNotPresent ? null : apt.getPatientInfo();
		final boolean patientNotAllocated = pt == null;
		appointmentController.setData(doctor);
		findPatientController.clearSelection();
		appointmentProp.set(null);
		message.setText("");
		appointmentController.getView().setVisible(appointmentNotPresent
				|| !patientNotAllocated);
		findPatientController.getView().setVisible(false);
		if (patientNotAllocated) {
			if (!appointmentNotPresent) {
				// Reselect the original appointment.
				appointmentProp.set(AppointmentOpen.getOpenAppointment(apt));
			}
			if (rootNode.getLeft() != findPatientController.getView()) {
				rootNode.setLeft(findPatientController.getView());
				addPatientBut.setText("New Patient");
			}
			findPatientController.getView().setVisible(true);
		} else {
			rootNode.setLeft(null);
		}
		addPatientBut.setVisible(patientNotAllocated);
		patientProp.set(pt);
	}

	/**
	 * Recomputed on every call. Setting the client id changes the chosen slot in memory. If that
	 * fails, the slot was taken or removed, and the user is warned.
	 */
	@Override
	public boolean isDirty() {
		dirty = Boolean.FALSE;
		AppointmentOpen selectedApt = appointmentProp.get();
		if (selectedApt == null) {
			selectedApt = appointmentController.getSelectedItem();
		}
		PatientInterface selectedPat = patientProp.get();
		if (selectedPat == null) { // no new or allocated patient, use the found one
			selectedPat = (PatientInterface) findPatientController
					.getSelectedItem();
		}
		if (selectedApt != null && selectedPat != null) {
			try {
				selectedApt.setClient_id(selectedPat.getPatientNo());
				dirty = Boolean.TRUE;
			} catch (final Exception ex) {
				/* The appointment already has been transferred to another
				 * patient or removed. */
				showErrorDialog(
						"Sorry but the Appointment has been taken or deleted !?");
			}
		}
		return dirty;
	}

	@Override
	public EditorSaveResult save() {
		// A null flag means isDirty has not run yet. A flag already false falls through to ERROR.
		if (dirty == null && !isDirty()) {
			return EditorSaveResult.NOT_SAVED;
		}
		if (dirty) { // Appointment has changed
			AppointmentOpen selectedApt = appointmentProp.get();
			if (selectedApt == null) {
				selectedApt = appointmentController.getSelectedItem();
			}
			// When the slot was taken or failed to save and the selector is hidden, the
			// appointment cannot be changed here, so NOT_SAVED is returned. With the selector
			// visible, ERROR lets the user try another slot.
			switch (selectedApt.save()) {
			case HAS_CHANGED:
			case FAILED:
				// Notify the user.
				showErrorDialog("Sorry but the Appointment has been taken or deleted !?");
				if (!appointmentController.getView().isVisible()) {
					return EditorSaveResult.NOT_SAVED;
				}
				break;
			case SUCEEDED :
				notifyEditorUpdateListener(selectedApt, NotifyType.UPDATE);
				return EditorSaveResult.SAVED;
			default:
				System.err.println(
						"Unhandled SwitchStatement Exception: " +
						getClass().getSimpleName() + ".save()");
				break;
			}
		}
		return EditorSaveResult.ERROR;
	}

	/**
	 * Refreshes the slot list after the warning so the taken slot disappears.
	 */
	private void showErrorDialog(final String text) {
		DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
				"Please try another appointment slot.", text,
				"Appointment Not Saved !");
		appointmentController.resetAppointmentList();
	}

	/** Displays the given text in the message label. */
	public void setMessage(final String text) {
		message.setText(text);
	}

	@Override
	public String getTitle() {
		return "Appointment Assignment";
	}

	@Override
	public Node getView() {
		return rootNode;
	}
}
