/*
 * Editor for adding a patient, built on PatientEditorBase. It switches which phone field is
 * visible, opens a medical aid wizard popup when the scheme field gains focus, and checks for
 * duplicate patients before saving. The dependant number and main member picked in the wizard are
 * kept in fields. These are cleared on each load and added to dirtyMap when dirtiness is checked.
 * preSave first looks for an exact ID match, then for possible duplicates by date of birth,
 * initials and ID. In either case it offers to switch the editor to the existing patient instead.
 */
package quasalor.admedfx.patient;

import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import quasalor.admedfx.medicalaid.MedicalAidWizard;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientNew;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.NotifyType;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;

public class NewPatientEditor extends PatientEditorBase<PatientNew>
{
	@FXML ComboBox<String> phoneType;
	@FXML TextField        telHome;
	@FXML TextField        telWork;

	private TextField      phone;
	/**
	 * mainMember and dependantNo are set by a wizard selection; blank means no dependant details
	 * to store.
	 */
	private String         mainMember = "";
	private String         dependantNo = "";

	@Override
	protected void initialize()
	{
		super.initialize();
		// One listener instance is registered, so the wizard and popup it loads lazily are reused
		// on every focus.
		medScheme.focusedProperty().addListener(new MedicalAidPopUp());
		phone = telCell;
		DelayedFx.runLater(200, () ->  title.requestFocus());
	}

	/**
	 * Marks telCell valid only when its length equals its preferred column count. With 10 columns,
	 * typing the tenth character adds it to validFields. Going from 10 to 9 or 11 removes it
	 * again, while 9 to 8 changes nothing.
	 */
	private void validateCellNo(ObservableValue<? extends String> observable, String oldValue, String newValue)
	{
		int digits = telCell.getPrefColumnCount();
		if (newValue.length() == digits)
		{
			telCell.getStyleClass().remove("mandatory");			//TODO: char check
			validFields.add(telCell);
		}
		else
		{
			if (oldValue.length() == digits)
			{
				telCell.getStyleClass().add("mandatory");
				validFields.remove(telCell);
			}
		}
	}

	/**
	 * Hides the shown phone field and shows the one for the selected type; an unmatched value
	 * re-shows the same field.
	 */
	@FXML void changePhone()
	{
		phone.setVisible(false);
		switch (phoneType.getValue())
		{
		case "Cell":  phone = telCell; break;
		case "Home":  phone = telHome; break;
		case "Work":  phone = telWork; break;
		}
		phone.setVisible(true);
	}

	@Override
	protected void postSetData(PatientNew data)
	{
		// Cleared on every load so wizard details from a previous patient are not carried over.
		dependantNo = "";
		mainMember = "";
	}

	@Override
	protected boolean isDirty(PatientNew data)
	{
		// Only non-blank wizard values are put into dirtyMap, and this happens before the base
		// dirty check runs.
		if (!dependantNo.isBlank())
			dirtyMap.put("dependantNo", dependantNo);
		if (!mainMember.isBlank())
			dirtyMap.put("mainMember", mainMember);
		return super.isDirty(data);
	}

	@Override
	protected boolean preSave()
	{
		// Duplicate checks run only when neither idNo nor dob carries the "check" class and a date
		// of birth is entered; otherwise the warning below is shown and nothing is saved.
		if (!idNo.getStyleClass().contains("check") && !dob.getStyleClass().contains("check") && !dob.getText().isEmpty())
		{
			Optional<PatientNew> dupID = PatientNew.getDuplicateID(idNo.getText());
			if (dupID.isPresent())
			{
				// The duplicate found is this patient itself.
				if (data != null  &&  dupID.get().getPatientNo().equals(data.getPatientNo()))
					return true;
				// Choosing OK loads the found patient into this editor and notifies listeners.
				// Either answer returns false, so the new patient is not saved.
				Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
															null,
															"Discard new and display found patient ?",
															"Duplicate ID Number Found !",
															DialogWrapper.OK_CANCEL);
				if (response == DialogAction.OK)
				{
					notifyEditorUpdateListener(dupID.get(), NotifyType.UPDATE);
					setData(dupID.get());
				}
				return false;
			}
			// Dots are stripped from the initials in the field itself, so the lookup and the saved
			// value both use the stripped form.
			initials.setText(initials.getText().replace(".", ""));
			List<PatientNew> duplicates = PatientNew.getPossibleDuplicates(dob.getText(), initials.getText(), idNo.getText());
			if (duplicates.size() > 0)
			{
				TableColumn<PatientNew, String> nameCol = new TableColumn<>("Patient");
				nameCol.setCellValueFactory((patient) ->
						new ReadOnlyStringWrapper(patient.getValue().getFormalName()));
				nameCol.setPrefWidth(132);
				TableColumn<PatientNew, String> idNoCol = new TableColumn<>("ID Number");
				idNoCol.setCellValueFactory(new PropertyValueFactory<>("idNo"));
				TableColumn<PatientNew, String> cellCol = new TableColumn<>("Cell Phone");
				cellCol.setCellValueFactory(new PropertyValueFactory<>("telCell"));
				TableColumn<PatientNew, String> addressCol = new TableColumn<>("Postal");
				addressCol.setCellValueFactory(new PropertyValueFactory<>("pobox"));

				@SuppressWarnings("unchecked")
				TableView<PatientNew> dupTable = new TableView<>(FXCollections.observableList(duplicates));
				dupTable.getColumns().addAll(nameCol, idNoCol, cellCol, addressCol);
				dupTable.getStylesheets().add("/styles/base.css");
				dupTable.setPrefHeight(99.0);

				Action response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(),
																new BorderPane(dupTable),
				        										"Replace with one of these:",
				        										"Possible duplicate Patient/s found !",
				        										DialogType.WARNING,
				        										DialogWrapper.YES_NO_CANCEL);
				// YES uses the selected row. With a single duplicate, that row is used without a
				// selection. With several and no selection, preSave is called again, which shows
				// the dialog once more.
				if (response == DialogAction.YES)
				{
					PatientNew selected = dupTable.getSelectionModel().getSelectedItem();
					if (selected == null)
					{
						// If there is only one don't bother making them select.
						if (duplicates.size() == 1)
							selected = duplicates.get(0);
						else
							return preSave();
					}
					notifyEditorUpdateListener(selected, NotifyType.UPDATE);
					setData(selected);
				}
				// NO falls through and lets the save continue; YES and CANCEL both stop it.
				if (response != DialogAction.NO)
					return false;
			}

			return true;
		}

		DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
		        null,
		        "Please correct ID and/or Date of Birth !",
		        "New Patient Not Saved");

		return false;
	}

	@Override
	public String getTitle()
	{
		return "Add New Patient";
    }

	/**
	 * Opens the medical aid wizard beside medScheme when it gains focus. The controller and popup
	 * are created on first use.
	 */
	private class MedicalAidPopUp implements ChangeListener<Boolean>
	{
		private MedicalAidWizard medViewCtrl;
		private    DragableTitledPanePopup popup;

		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused)
		{
			if (isFocused)
			{
				if (medViewCtrl == null)
				{
					medViewCtrl = FxmlBase.loadController(MedicalAidWizard.class);
					popup = new DragableTitledPanePopup(medViewCtrl.getTitle(), medViewCtrl.getView());
					// Move the focus on to the medical aid number
					popup.setOnHidden((event) -> medAidNo.requestFocus());
					popup.disableDragable();
		            // Add a listener to the selection
					medViewCtrl.addSelectionListener(newSelection -> {
						popup.hide();
						newScheme = newSelection;
					    medScheme.setText(newSelection.getSchemeName());
					    if (medOption != null) medOption.setText(newSelection.getOptionName());
					    if (medPlan != null)   medPlan.setText(newSelection.getPlanName());
					    if (medViewCtrl.isDependent())
					    {
					    	dependantNo = medViewCtrl.getDependantNo();
					    	mainMember = medViewCtrl.getMainMember();
					    }
					    else
					    {
							dependantNo = "";
							mainMember = "";
					    }
		            });
				}
				if (medViewCtrl != null)
				{
					Scene scene = rootNode.getScene();
					Window win = scene.getWindow();
					Point2D nodeCoord = medScheme.localToScene(0.0, 0.0);
					// The screen position is the window origin plus the scene offset plus
					// medScheme's scene coordinates. The popup is then shifted left and up from
					// that point.
					double popX = Math.round(win.getX() + scene.getX() + nodeCoord.getX() - 69);
					double popY = Math.round(win.getY() + scene.getY() + nodeCoord.getY() - 126);
					popup.show(medScheme, popX, popY);
					// Use a dummy patient so the wizard gets the medical data
					Patient dummyPt = CayenneUtils.newObject(Patient.class);
					dummyPt.writePropertyDirectly("medicalScheme", newScheme);
					dummyPt.writePropertyDirectly("dependantNo", dependantNo);
					dummyPt.writePropertyDirectly("mainMember",  mainMember );
					// Gives the wizard the current scheme and dependant details, so it opens with
					// what was chosen last.
					medViewCtrl.setData(dummyPt);
				}
			}
		}
	}
}
