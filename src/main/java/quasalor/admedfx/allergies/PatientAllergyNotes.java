package quasalor.admedfx.allergies;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.AllergyOrCondition;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientAllergyOrCondition;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.PropertyCheckBoxListCellFactory;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;

import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;

/**
 * Shows a patient's allergies and chronic conditions, and changes them in a dialog. A change is
 * saved at once, reported to the update listener with this editor as the data, and broadcast on
 * the patient's allergies topic so other views of the same patient reload.
 */
public class PatientAllergyNotes extends NotifyingEditor<Patient> {

	@FXML private VBox rootNode;
	@FXML private FlowPane allergyPane;
	@FXML private Button changeBut;

	private Patient thePt;
	private String topicID, listenerID;

	@FXML private void initialize() {
		changeBut.disableProperty().bind(editableProperty().not());
	}

	@Override
	public void setData(Patient pt) {
		stopListening();
		thePt = pt;
		if (thePt != null) {
			topicID = thePt.getAllergiesTopicID();
			// Another workstation's change reloads the items; this editor's own broadcast carries
			// its listener id and is skipped.
			listenerID = VisionsMap.addMessageListener(topicID, message -> {
				if (!String.valueOf(message.getMessageData()).equals(listenerID)) {
					Platform.runLater(() -> {
						if (thePt != null) {
							thePt.invalidateAllergies();
							showAllergies();
							notifyEditorUpdateListener(this, NotifyType.UPDATE);
						}
					});
				}
			});
		}
		// Callers also switch the patient on a message's thread; the shown items change on the FX thread.
		if (Platform.isFxApplicationThread()) showAllergies(); else Platform.runLater(this::showAllergies);
	}

	private void showAllergies() {
		allergyPane.getChildren().clear();
		if (thePt == null) return;
		for (PatientAllergyOrCondition allergy : thePt.getAllergies()) {
			String text = allergy.toString();
			// "Other" entries already show their note as the name.
			String note = allergy.getNote();
			if (note != null && !note.isBlank() && !note.equals(text))
				text = text + " (" + note + ")";
			Label item = new Label(text);
			item.setStyle(allergy.isAllergy() ? "-fx-text-fill: mediumvioletred; -fx-font-weight: bold;"
					: "-fx-text-fill: mediumblue; -fx-font-weight: bold;");
			allergyPane.getChildren().add(item);
		}
		if (allergyPane.getChildren().isEmpty()) {
			Label none = new Label("No Allergies or Conditions Found");
			none.setStyle("-fx-text-fill: slategrey;");
			allergyPane.getChildren().add(none);
		}
	}

	/**
	 * Lists every allergy and condition with the patient's ones ticked. Only the items whose tick
	 * changed are saved, each with the note typed while it was selected in the list.
	 */
	@FXML
	public void handleChangeAllergies(ActionEvent event) {
		if (thePt == null || !isEditable()) return;
		final List<AllergyOrCondition> all = VisionsMap.getAllergiesAndConditions(thePt.getAllergies());
		final Map<AllergyOrCondition, String> notes = new HashMap<>();
		final ListView<AllergyOrCondition> allList = new ListView<>(FXCollections.observableList(all));
		allList.setCellFactory(new PropertyCheckBoxListCellFactory<>("name", "selected"));
		allList.setPrefHeight(320);
		final TextField noteFld = new TextField();
		noteFld.setPromptText("Note for the selected item");
		allList.getSelectionModel().selectedItemProperty().addListener((ob, prevItem, item) -> {
			if (prevItem != null) notes.put(prevItem, noteFld.getText());
			noteFld.setText(item == null ? "" : notes.getOrDefault(item, ""));
		});

		VBox content = new VBox(6, allList, noteFld);
		if (DialogWrapper.showCustomDialog(getView().getScene().getWindow(), content,
				"Tick the patient's allergies and chronic conditions", getTitle(),
				DialogType.CONFIRMATION, DialogWrapper.OK_CANCEL) != DialogAction.OK) {
			return;
		}
		AllergyOrCondition current = allList.getSelectionModel().getSelectedItem();
		if (current != null) notes.put(current, noteFld.getText());

		// isSelected() is null for an unchanged tick.
		Map<AllergyOrCondition, String> changes = new HashMap<>();
		for (AllergyOrCondition item : all) {
			if (item.isSelected() != null) {
				String note = notes.get(item);
				changes.put(item, note == null || note.isBlank() ? null : note.trim());
			}
		}
		if (changes.isEmpty()) return;
		thePt.saveAllergies(changes);
		showAllergies();
		notifyEditorUpdateListener(this, NotifyType.UPDATE);
		VisionsMap.notifyOthers(topicID, String.valueOf(listenerID));
	}

	private void stopListening() {
		if (listenerID != null) {
			VisionsMap.removeMessageListener(topicID, listenerID);
			listenerID = null;
		}
	}

	@Override public String getTitle() { return " Allergies & Chronic Conditions"; }
	@Override public Node getView() { return rootNode; }
	@Override public boolean isDirty() { return false; } // changes are saved from the dialog
	@Override public EditorSaveResult save() { return EditorSaveResult.SAVED; }

	@Override
	protected void doDispose() {
		super.doDispose();
		stopListening();
		thePt = null;
	}
}
