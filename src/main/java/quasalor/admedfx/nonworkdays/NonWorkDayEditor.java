/*
 * Provides a JavaFX editor for adding or editing a non-working day, either a public holiday or a
 * personal day off for one specialist. setData(Date, Specialist) prepares a new entry and warns in
 * the description prompt when appointments already exist on that day; setData(NonWorkDay) loads an
 * existing entry. Editing is allowed only once a day type is chosen and a description is entered.
 * save() creates or updates the record and notifies listeners. For a new public holiday with
 * appointments on that date, it offers to clear open appointments for all specialists and lists
 * those with remaining bookings.
 */
package quasalor.admedfx.nonworkdays;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CayenneInterface;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.NonWorkDay;
import quasalor.admedfx.tables.Specialist;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;

public class NonWorkDayEditor extends NotifyingEditor<NonWorkDay> implements IData2<Date,Specialist> {

	@FXML
    private Node rootNode;
	@FXML
	private Label dayLabel;
    @FXML
    private RadioButton publicDay;
    @FXML
    private RadioButton personal;
    @FXML
    private TextField description;
    @FXML
    private Button delBut;

    /**
     * save() may move this to the yearly form, so realDate keeps the chosen date.
     */
    private java.sql.Date theDay;
    private NonWorkDay noWork;
    /**
     * null when the specialist is the dummy one, which turns the two options into "same day
     * yearly" and "just this year".
     */
    private String persId;
    private final ToggleGroup dayType = new ToggleGroup();
    private final DateFormat dateDisplay = new SimpleDateFormat("EEE, dd MMM yyyy");
	private static final String APPOINTMENT_PRESENT_STYLE = "check";
	/**
	 * Static, so the last personal description is shared by every editor instance and prefills the
	 * next personal entry.
	 */
	private static String prevDescription = "";
	
	@FXML
	void initialize() {
		dayType.getToggles().addAll(publicDay,personal);
		// doDispose undoes this binding.
		editableProperty().bind(dayType.selectedToggleProperty().isNotNull().and(description.textProperty().isNotEmpty()));
	}
	
	@FXML
	void handlePersonalSelection() {
		// Only an empty field is filled, so typed text is never overwritten.
		if(description.getText().isEmpty()) {
			description.setText(prevDescription);
		}
	}
    
    @FXML
    void handleDeleteAction() {
    	if(noWork != null && noWork.isEditable()) {
    		noWork.delete();
    	}
    	notifyEditorUpdateListener(noWork,NotifyType.REMOVE);
    	notifyCloseEditorListener();
    }
	
	/**
	 * Disabling forces the personal option and moves focus to the description after the current
	 * event; enabling clears the selection.
	 */
	public void disablePublic(boolean disable) {
		publicDay.setDisable(disable);
		dayType.selectToggle(disable ? personal : null);
		if(disable) {
			Platform.runLater(() -> description.requestFocus());
		}
		personal.setDisable(false);
	}
    
	@Override
	public void setData(NonWorkDay data) {
		dayLabel.setText(dateDisplay.format(data.getStartTime().getTime()));
		description.getStyleClass().remove(APPOINTMENT_PRESENT_STYLE);
		description.setText(data.getDescription());
		description.setPromptText(null);
		// A record with a specialist ID is personal, and the other type is disabled, so an
		// existing day's type cannot be switched.
		boolean isPersonal = data.getPersId() != null;
		dayType.selectToggle(isPersonal ? personal : publicDay);
		personal.setDisable(!isPersonal);
		publicDay.setDisable(isPersonal);
		// okBut is inherited; a non-editable record can be viewed but not saved, and lunar days
		// cannot be deleted.
		okBut.setDisable(!data.isEditable());
		delBut.setDisable(data.isLunar());
		personal.setText("Personal");
		if(data.isLunar())
			publicDay.setText("Lunar Based");
		else
			publicDay.setText("Public");
		noWork = data;
	}
	
	@Override
	public void setData(Date nwdDate,Specialist spec) {
		theDay = new java.sql.Date(nwdDate.getTime());
		// e.g. a count of 1 gives "Note: there is 1 appointment" and 3 gives "Note: there are 3
		// appointments"; the field is cleared so the prompt shows.
		long aptCount = spec.getAppointmentCount(theDay,true);
		if(aptCount > 0) {
			String prompt = "Note: there ";
			if(aptCount == 1)
				prompt += "is " + aptCount + " appointment";
			else
				prompt += "are " + aptCount + " appointments";
			description.getStyleClass().add(APPOINTMENT_PRESENT_STYLE);
			description.setPromptText(prompt);
			description.clear();
		}else {
			description.getStyleClass().remove(APPOINTMENT_PRESENT_STYLE);
			description.setPromptText(null);
		}
		if(!spec.isDummy()) {
			personal.setText(spec.getFormalName());
			publicDay.setText("Public");
			persId = spec.getId();
		}else {
			publicDay.setText("Same day yearly");
			personal.setText("Just this year");
			persId = null;
		}
		dayLabel.setText(dateDisplay.format(theDay));
		// With no toggle selected, editing stays disabled until the user picks a type.
		dayType.selectToggle(null);
		// save() later uses the disabled delete button to choose ADD rather than UPDATE.
		delBut.setDisable(true);
		noWork = null;
	}
	
	@Override
	public String getTitle() {
		return (noWork == null ? "Add" : "Edit") + " Vacation / Away Day";
	}
	
	@Override
	public Node getView() {
		return rootNode;
	}
	
	@Override
	public boolean isDirty() {
		// A new entry is dirty as soon as it is valid; an existing one is dirty only when the
		// description text differs.
		return noWork == null ? isEditable() : !noWork.getDescription().equals(description.getText());
	}
	
	@Override
	public IEditor.EditorSaveResult save() {
		boolean isNew = noWork == null;
		// theDay may be moved to year 9999 below, while the maintenance step needs the real date.
		java.sql.Date realDate = theDay;
		if(isNew) {
			noWork = CayenneUtils.newObject(NonWorkDay.class);
			// With a real specialist the choice is a personal holiday or a public one. With the
			// dummy one both make a public holiday, and only the stored year differs.
			if(persId != null) {
				noWork.setActivityType(personal.isSelected() ? "Holiday" : "Public Holiday");
				noWork.setPersId(personal.isSelected() ? persId : null);
			}else {
				noWork.setActivityType("Public Holiday");
				noWork.setPersId(null);
				if(publicDay.isSelected()) {
					// year 9999 marks a day that repeats every year
					LocalDate sameDayEveryYear = theDay.toLocalDate().withYear(9999);
					theDay = java.sql.Date.valueOf(sameDayEveryYear);
				}
			}
			// The date is set only for new records; editing changes only the description.
			noWork.setDate(theDay);
		}
		noWork.setDescription(description.getText());
		noWork.save();
		notifyEditorUpdateListener(noWork,delBut.isDisabled() ? NotifyType.ADD : NotifyType.UPDATE);
		// A personal save remembers its text for handlePersonalSelection; the maintenance step
		// runs only for a new non-personal day with appointments.
		if(personal.isSelected()) {
			prevDescription = description.getText();
		}else if(isNew && new Specialist("ALL").getAppointmentCount(realDate,false) > 0) {
			// need dummy spec to get appointment count of ALL specialists
			doPublicHolidayMaintenance(realDate);					
		}
		return IEditor.EditorSaveResult.SAVED;
	}
	
	private void doPublicHolidayMaintenance(java.sql.Date day) {
		// When the editor is shown in a popup, the dialogs are anchored to the popup's owner.
		Window owner = getView().getScene().getWindow();
		if(owner instanceof PopupWindow) owner = ((PopupWindow)owner).getOwnerWindow();
		Action response = DialogWrapper.showConfirmDialog(owner,
				"Note: No booked appointments will be deleted !",
				"Delete empty appointments for ALL specialists ?",
				"Public Holiday (" + day + ") Maintenance",
				DialogWrapper.YES_NO
				);
		if(response == DialogAction.YES) {
			new Specialist("ALL").deleteOpenAppointments(day);
		}
		// This is to see if there are any appointments on the date
		HashMap<String,String> parameters = new HashMap<>();
		parameters.put("appointmentDate", day.toString());
		// The search runs after the optional delete, so the warning appears only if appointments
		// remain on that day.
		List<CayenneInterface> bookedApt = Appointment.searchAppointments(parameters,null);
		if(bookedApt.size() > 0) {
			// Duplicates are removed at the specialist level before formal names are taken.
			List<String> specNames = bookedApt.stream()
					.map(data -> ((Appointment)data).getSpecialistInfo())
					.distinct()
					.map(spec -> spec.getFormalName())
					.collect(Collectors.toList());
			ListView<String> specList = new ListView<>(FXCollections.observableList(specNames));
			specList.getStylesheets().add("/styles/base.css");
			specList.setFocusTraversable(false);
			specList.setPrefHeight(99d);
			DialogWrapper.showCustomDialog(owner, new BorderPane(specList),"These specialists have booked appointments.", 
					"Booked Appointments !", DialogType.WARNING,Arrays.asList(new Action[]{DialogAction.OK}));
		}
	}
	
	@Override
	public void doDispose() {
		// Releases the binding made in initialize and the current record.
		editableProperty().unbind();
		noWork = null;
	}

}
