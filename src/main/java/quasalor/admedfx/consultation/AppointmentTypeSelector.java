/*
 * Picks an appointment's type, eye side, status and waiting location, or, when given no
 * appointment, several "Theater" group types as a surgery list. setData splits the appointment's
 * description into a type name and an eye-side suffix, and its location into status name, status
 * time and room. It checks the matching list entries and keeps them as a baseline. isDirty and
 * save compare each entry's selected flag, the radio toggle and the location field against that
 * baseline. save rebuilds the description and location strings, saves the appointment and moves
 * the baseline to the new values. A popup editor adds or edits statuses, and an F3 popup edits the
 * shared calendar-note quick values.
 */
package quasalor.admedfx.consultation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentStatus;
import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.AuditStatus;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.PropertyCheckAndColorBoxListCellFactory;
import quasalor.javafx.PropertyCheckBoxListCellFactory;
import quasalor.javafx.StatusBar;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;

import others.hansolo.enzo.Notifier;
import others.ngopal.control.PhraseBuilder;

public class AppointmentTypeSelector extends NotifyingEditor<Appointment> {

    @FXML
    private VBox rootNode;
    @FXML
    private VBox statSide;
    @FXML
    private TextField typeFilter;
    @FXML
    private TextField statusFilter;
    @FXML
    private ListView<AppointmentType> allAptTypes;
    @FXML
    private ListView<AppointmentStatus> allAptStatus;
    @FXML
    private RadioButton osRadio;
    @FXML
    private RadioButton odRadio;
    @FXML
    private RadioButton ouRadio;
    @FXML
    private UpperCaseField waitLocation;
    @FXML
    private ToggleButton statLogBut;
    @FXML
    private Button addStatBut;

    /**
     * Rebuilt by every setData call; the filter text listeners only swap their predicates.
     */
    private FilteredList<AppointmentType> filteredTypes;
    private FilteredList<AppointmentStatus> filteredStatus;
    /**
     * Exists only while the status-log toggle is on and is shown in place of the status list.
     */
    private ListView<AuditStatus> statusLog;
    /**
     * These suffixes are the radios' user data, are appended to the description by save and are
     * matched by setData.
     */
    private final String OD = "(OD)";
    private final String OS = "(OS)";
    private final String OU = "(OU)";
    private final ToggleGroup anatomicalGroup = new ToggleGroup();

    /**
     * Toggle selected at load or at the last successful save; isDirty compares it by identity.
     */
    private Toggle initialToggle;
    /**
     * Null switches setData, save and getFilter into surgery-list mode.
     */
    private Appointment theApt;
    /**
     * The entries checked at load or at the last save, so save can move the check marks when they
     * change.
     */
    private AppointmentType dbType;
    private AppointmentStatus dbStatus;
    private String title;
    /**
     * Second part of the split location; it is written back after the status name while the status
     * is unchanged.
     */
    private String dbTime;
    /**
     * After setData this is the text the location field shows, and isDirty and save compare
     * against it.
     */
    private String dbLocation = "";
    /**
     * Element 0 is the type name and element 1, when present, the eye-side suffix; save overwrites
     * element 0.
     */
    private String actType[];

    /**
     * The leading space separates the time from the status name, e.g. a status name followed by "
     * 14:30".
     */
    private static final DateFormat TIME_DISPLAY = new SimpleDateFormat(" HH:mm");

    public AppointmentTypeSelector() {
    }

    @FXML
    private void initialize() {

        // Focusing a filter empties it, and the text listener then resets the predicate.
        typeFilter.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, focused) -> {
            if (focused) {
                typeFilter.clear();
            }
        });
        typeFilter.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Needs filteredTypes to exist, which is why setData assigns it before clearing this
            // field.
            filteredTypes.setPredicate(getFilter());
        });
        allAptTypes.setCellFactory(new PropertyCheckBoxListCellFactory<>("name", "selected"));

        addStatBut.setGraphic(IconManager.getIconFor(IconManager.IconType.ADD));
        statLogBut.setGraphic(IconManager.getIconFor(IconManager.IconType.ORGANIZER));
        statusFilter.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, focused) -> {
            if (focused) {
                statusFilter.clear();
            }
        });
        statusFilter.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // This prefix match is case-sensitive, unlike the lowercased type filter.
            filteredStatus.setPredicate(stat -> stat.getName().startsWith(statusFilter.getText()));
        });
        allAptStatus.setOnMouseClicked(mouseEvent -> {
            // The mouse event is not an ActionEvent, so handleEditStatusType edits the selected
            // status instead of adding one.
            if (mouseEvent.getClickCount() > 1) {//DOUBLE click to EDIT
                handleEditStatusType(mouseEvent);
            }
        });
        allAptStatus.setCellFactory(new PropertyCheckAndColorBoxListCellFactory<>("name", "selected", "color"));

        // The group makes the three radios exclusive, and the user data is read back as the suffix
        // by save.
        anatomicalGroup.getToggles().setAll(osRadio, odRadio, ouRadio);
        osRadio.setUserData(OS);
        odRadio.setUserData(OD);
        ouRadio.setUserData(OU);

        waitLocation.addEventHandler(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (keyEvent.getCode() == KeyCode.F3) {

                // Each F3 press builds a new phrase builder and popup over the shared
                // "CalendarNote" quick values.
                PhraseBuilder pb = new PhraseBuilder(new UpperCaseField(10));
                pb.getListview().setPrefHeight(allAptTypes.getHeight() - 2);
                pb.getView().setPrefWidth(302);
                pb.setData(FXCollections.observableList(VisionsMap.getQuickValues(null, "CalendarNote")));

                DragableTitledPanePopup statusPopup = new DragableTitledPanePopup("Calendar Note / Appointment Status", pb.getView());

                // The popup opens at the screen position of the type filter's top-left corner.
                Point2D location = typeFilter.localToScreen(0, 0);
                statusPopup.show(getView().getScene().getWindow(), location.getX(), location.getY());
                // The listener is added after setData, so loading the existing values writes
                // nothing back, while later adds and removes are stored.
                pb.getData().addListener((ListChangeListener) this::addRemoveCalendarNotes);
                pb.setOkAction(actionEvent -> {
                    waitLocation.setText(pb.getText());
                    waitLocation.requestFocus();
                    statusPopup.hide();
                }
                );
            }
        });
    }

    /**
     * Mirrors each list change into the "CalendarNote" quick-value store. A replace reports both
     * removed and added items, so it deletes the old values and then adds the new ones.
     */
    private void addRemoveCalendarNotes(ListChangeListener.Change<? extends String> changes) {
        while (changes.next()) {
            if (changes.wasRemoved()) {
                for (String delVal : changes.getRemoved()) {
                    VisionsMap.deleteQuickValue("CalendarNote", delVal, null);
                }
            }
            if (changes.wasAdded()) {
                for (String addVal : changes.getAddedSubList()) {
                    VisionsMap.addQuickValue("CalendarNote", addVal, null);
                }
            }
        }
    }

    /**
     * The result depends on whether there is filter text and whether there is an appointment. In
     * surgery mode only "Theater" types pass, and with the text "cat" only those whose lowercased
     * name starts with "cat". With an appointment and empty text, all types pass.
     */
    private Predicate<AppointmentType> getFilter() {
        Predicate<AppointmentType> filterPredicate;
        String textFilter = typeFilter.getText().toLowerCase();
        if (textFilter.isEmpty()) {
            if (theApt == null) {
                filterPredicate = (type) -> type.getGroup().equals("Theater");
            } else {
                filterPredicate = (type) -> true;
            }
        } else if (theApt == null) {
            filterPredicate = (type) -> type.getGroup().equals("Theater") && type.getName().toLowerCase().startsWith(textFilter);
        } else {
            filterPredicate = (type) -> type.getName().toLowerCase().startsWith(textFilter);
        }

        return filterPredicate;
    }

    @Override
    public void setData(Appointment data) {
        theApt = data;
        actType = new String[]{"None"};
        // A fresh type list is fetched on every call.
        final ObservableList<AppointmentType> typeList = FXCollections.observableList(VisionsMap.getAppointmentTypes(true));

        // Appointment mode runs only when an appointment is given and busyLock can be taken
        // without waiting; otherwise the surgery-list branch runs. The lock is released in
        // finally.
        if (theApt != null && busyLock.tryAcquire()) {
            try {
                title = "Appointment Info";
                // Only one type can be checked for an appointment.
                AppointmentType.setSingleSelection(true);
                filteredTypes = new FilteredList<>(typeList);
                typeFilter.clear();

                String description = theApt.getDescription();
                // For example, the description "REVIEW (OD)" gives {"REVIEW", "(OD)"}, and a
                // description with no suffix gives a single element.
                if (description != null) {
                    actType = description.split(" (?=\\(O[DSU]\\))");// split at the space before any (OD)/(OS)/(OU) suffix
                }

                /**
                 * Deal with room/status stuff
                 */
                ObservableList<AppointmentStatus> statusList = FXCollections.observableList(AppointmentStatus.getStatusList());
                // The binary search below needs this list sorted in the order AppointmentStatus
                // compares against a name string; in an unsorted list it can miss a match.
                filteredStatus = new FilteredList<>(statusList);
                allAptStatus.setItems(filteredStatus);
                // location holds: status name, status time, room location
                dbLocation = theApt.getLocation();
                if (dbStatus != null) {
                    dbStatus.setSelected(false); // the previous appointment's check is cleared
                }
                dbStatus = null;
                if (dbLocation == null) {
                    dbStatus = null;
                } else {
                    // The location splits around the time pattern into the status name, the time
                    // text and the room.
                    String[] statLoc = AppointmentStatus.TIME_PATTERN.split(theApt.getLocation());
                    dbTime = statLoc.length > 1 ? statLoc[1] : "";
                    int index = Collections.binarySearch(filteredStatus, statLoc[0]);

                    if (index >= 0 && index < filteredStatus.size()) {// then yes, it was found
                        allAptStatus.scrollTo(index);
                        dbStatus = filteredStatus.get(index);
                        dbStatus.setSelected(Boolean.TRUE); // make it show checked
                    }
                    if (dbStatus == null) { // no known status, so it is a room location only
                        dbLocation = statLoc[0];
                    } else {
                        // With a known status the room is the third part; when there is none the
                        // field is cleared below.
                        dbLocation = statLoc.length > 2 ? statLoc[2] : null;
                    }
                }
                if (dbLocation == null || dbLocation.isEmpty()) {
                    waitLocation.clear();
                } else {
                    waitLocation.setText(dbLocation);
                }
                // The baseline is whatever the field now shows, so isDirty starts out false for
                // the location.
                dbLocation = waitLocation.getText();

                waitLocation.setVisible(true);
                statSide.setVisible(true);
            } finally {
                busyLock.release();
            }
        } else {
            // No appointment: surgery list mode, status and location hidden
            title = "Surgery List";
            applyBut.setText("Apply");
            AppointmentType.setSingleSelection(false);
            // Surgery mode lists only "Theater" group types and allows several to be checked.
            filteredTypes = new FilteredList<>(typeList, type -> type.getGroup().equals("Theater"));
            waitLocation.setVisible(false);
            statSide.setVisible(false);
            dbLocation = "";
        }

        allAptTypes.setItems(filteredTypes);
        // In surgery mode actType[0] is still "None", so only a type with that name would be
        // pre-checked.
        int index = Collections.binarySearch(filteredTypes, actType[0]);
        if (index >= 0 && index < filteredTypes.size()) {// then yes, it was found
            allAptTypes.scrollTo(index);
            dbType = filteredTypes.get(index);
            dbType.setSelected(Boolean.TRUE); // make it show checked
        }

        // The radios are disabled without an appointment or when its client id is empty; a suffix
        // is only restored when they are enabled.
        anatomicalGroup.selectToggle(null);
        boolean radioff = theApt == null || theApt.getClient_id().isEmpty();
        odRadio.setDisable(radioff);
        osRadio.setDisable(radioff);
        ouRadio.setDisable(radioff);
        if (!radioff && actType.length > 1) {
            switch (actType[1]) {
                case OD:
                    anatomicalGroup.selectToggle(odRadio);
                    break;
                case OS:
                    anatomicalGroup.selectToggle(osRadio);
                    break;
                case OU:
                    anatomicalGroup.selectToggle(ouRadio);
                    break;
            }
        }
        initialToggle = anatomicalGroup.getSelectedToggle();

        // Firing the toggle while it is on turns it off, and handleShowStatuslog removes the log,
        // so each load starts with the status list in view.
        if (statLogBut.isSelected()) {
            statLogBut.fire();
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    /**
     * The result is true when any type or status entry has a non-null selected flag, the selected
     * radio differs from the baseline, or the field text differs from dbLocation.
     */
    @Override
    public boolean isDirty() {
        for (AppointmentType aptType : allAptTypes.getItems()) {
            if (aptType.isSelected() != null) {
                return true;
            }
        }
        for (AppointmentStatus aptStatus : allAptStatus.getItems()) {
            if (aptStatus.isSelected() != null) {
                return true;
            }
        }
        if (anatomicalGroup.getSelectedToggle() != initialToggle) {
            return true;
        } else if (!dbLocation.equals(waitLocation.getText())) {
            return true;
        }
        return false;
    }

    @Override
    public IEditor.EditorSaveResult save() {
        if (!isDirty()) {
            return IEditor.EditorSaveResult.NOT_SAVED;
        }
        // The suffix carries a leading space, e.g. " (OU)", and is only set for an appointment
        // with a client id.
        String anatomicaLocation = "";
        AppointmentType newType = dbType;
        AppointmentStatus newStatus = dbStatus;

        if (theApt != null && !theApt.getClient_id().isEmpty()) {
            Toggle selectedRadio = anatomicalGroup.getSelectedToggle();
            if (selectedRadio != null) {
                anatomicaLocation = " " + selectedRadio.getUserData().toString();
            }
        }
        // Entries with a null flag are skipped. A false flag sets the type to "Consultation" with
        // no entry. A true flag in surgery mode sends one ADD per checked type and unchecks it.
        // With an appointment, the first true flag wins.
        for (AppointmentType aptType : allAptTypes.getItems()) {
            Boolean selected = aptType.isSelected();
            if (selected == null) {
                continue;
            } else if (!selected) {
                actType[0] = "Consultation";
                newType = null;
                continue;
            }

            if (theApt == null) {
                notifyEditorUpdateListener(aptType.getName() + anatomicaLocation, NotifyType.ADD);
                aptType.selectedProperty().set(false);
                continue;
            }
            actType[0] = aptType.getName();
            newType = aptType;
            break;
        }

        // The first checked status wins; an unchecked entry seen before it clears the chosen
        // status.
        for (AppointmentStatus aptStatus : allAptStatus.getItems()) {
            Boolean selected = aptStatus.isSelected();
            if (selected == null) {
                continue;
            } else if (selected) {
                newStatus = aptStatus;
                break;
            }
            newStatus = null;
        }
        // The appointment is written only when busyLock is free.
        if (theApt != null && busyLock.tryAcquire()) {
            try {
                // For example "Consultation" with " (OD)" becomes "Consultation (OD)"; an empty
                // type name gets no suffix.
                theApt.setDescription(actType[0] + (actType[0].isEmpty() ? "" : anatomicaLocation));
                String statLoc;
                String newLocation = waitLocation.getText().trim();
                // The location string is rebuilt only when the room or the status changed.
                if (!newLocation.equals(dbLocation) || newStatus != dbStatus) {
                    if (newStatus == dbStatus) {
                        // An unchanged status keeps its name and the earlier time text.
                        statLoc = dbStatus != null ? dbStatus.getName() + dbTime : "";
                    } else if (newStatus == null) {
                        statLoc = "";
                    } else {
                        // A newly chosen status is stamped with the current time.
                        dbTime = TIME_DISPLAY.format(new Date(System.currentTimeMillis()));// Set new Status time
                        statLoc = newStatus.getName() + dbTime;
                    }

                    // The status text and room are joined by a space. If either is empty, the
                    // other is used alone; if both are empty, the location is blank.
                    if (!statLoc.isEmpty() && !newLocation.isEmpty()) {
                        statLoc += " " + newLocation;
                    } else if (!newLocation.isEmpty()) {
                        statLoc = newLocation;
                    }
                    theApt.setLocation(statLoc);
                }
                // Only a successful save moves the baseline, the check marks and dbType/dbStatus
                // to the new values.
                SaveResult result = theApt.save();
                if (result == SaveResult.SUCEEDED) {
                    StatusBar.setText("Appointment type/note saved.");
                    notifyEditorUpdateListener(theApt, NotifyType.UPDATE);
                    initialToggle = anatomicalGroup.getSelectedToggle();
                    dbLocation = waitLocation.getText();

                    if (newType != dbType) {// has changed
                        if (dbType != null) {
                            dbType.setSelected(false);// turn off the selected check
                        }
                        if (newType != null) {
                            newType.setSelected(true);
                        }
                        dbType = newType;
                    }
                    if (newStatus != dbStatus) { // has changed
                        if (dbStatus != null) {
                            dbStatus.setSelected(false); // turn off the selected check
                        }
                        if (newStatus != null) {
                            newStatus.setSelected(true);// turn on the selected check
                        }
                        dbStatus = newStatus;
                    }

                    return IEditor.EditorSaveResult.SAVED;
                } else if (result == SaveResult.FAILED) {
                    String error = "Error: The Appointment may have been deleted !?";
                    Notifier.INSTANCE.notifyError(getTitle(), error);
                    StatusBar.setText(error);
                }
            } finally {
                busyLock.release();
            }
        }
        return IEditor.EditorSaveResult.NOT_SAVED;
    }

    /**
     * An ActionEvent always opens the editor to add a status, and other events edit the selected
     * one. When adding, a successful ADD reloads the status list and clears the status filter.
     */
    @FXML
    private void handleEditStatusType(Event event) {
        AppointmentStatusEditor ed = FxmlBase.loadController(AppointmentStatusEditor.class);
        AppointmentStatus selection = event instanceof ActionEvent ? null : allAptStatus.getSelectionModel().getSelectedItem();
        if (selection == null) {// if nothing selected()- They are adding a new statusType
            ed.setEditorUpdateListener((data, type) -> {
                if (type == NotifyType.ADD) {

                List list = AppointmentStatus.getStatusList();
                filteredStatus.getSource().setAll(list);
                statusFilter.clear();
                }

            }
            );
        }
        // The status filter text is offered as the name, but the editor uses it only when adding.
        ed.setData(selection, statusFilter.getText());
        DragableTitledPanePopup statusPopup = new DragableTitledPanePopup(ed.getTitle(), ed.getView());

        // The popup opens at one ninth of the width and one quarter of the height of this view, on
        // screen.
        Point2D location = rootNode.localToScreen(rootNode.getWidth() / 9, rootNode.getHeight() / 4);
        statusPopup.show(getView().getScene().getWindow(), location.getX(), location.getY());
        // With auto-hide off, the popup closes only through the editor's close listener.
        ed.setCloseListener(closeEvent -> statusPopup.hide());
        statusPopup.setConsumeAutoHidingEvents(true);
        statusPopup.setAutoHide(false);
    }

    @FXML
    private void handleShowStatuslog(ActionEvent event) {
        if (statLogBut.isSelected()) {
            // The log view is rebuilt from the appointment's status log each time the toggle is
            // turned on.
            statusLog = new ListView(FXCollections.observableList(theApt.getStatuslog()));
            statusLog.setPlaceholder(new Label("Status Log is Empty"));
            statSide.getChildren().add(statusLog);
            allAptStatus.setVisible(false);
            rootNode.requestFocus();
        } else {
            statSide.getChildren().remove(statusLog);
            allAptStatus.setVisible(true);
            rootNode.requestFocus();
            statusLog = null;
        }
    }

    /**
     * Restores single type selection, unchecks the remembered type and detaches the list so later
     * loads start afresh.
     */
    @Override
    protected void doDispose() {
        super.doDispose();
        AppointmentType.setSingleSelection(true);
        if (dbType != null) {
            dbType.setSelected(false);// turn off the selected check
        }
        allAptTypes.setItems(null);
        filteredTypes = null;
        theApt = null;
    }
}
