/*
 * Supplies the shared behaviour of an agenda view of one selected specialist's appointments. It
 * provides a hover bar of action buttons on each appointment pane, creates new appointments from
 * agenda selections, and opens dialogs to book, move, clear, delete or inspect appointments.
 * Subclasses supply the agenda setup, the selected specialist and the reload, and most actions end
 * by calling setAppointmentListTo with the date in dateFld. Slow work such as loading the booking
 * editor, moving activities or cancelling runs as JavaFX Tasks on new threads, whose succeeded and
 * failed handlers update the cursor and status bar on the FX thread. Broadcasts on the
 * "Appointments" and "AppointmentStatusType" topics trigger reloads, and a self-test ping sets
 * doesMessageSelf so that local reloads are skipped when the view receives its own broadcasts.
 */
package quasalor.admedfx.organizer;

import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import quasalor.admedfx.activities.ComplaintEditor;
import quasalor.admedfx.consultation.AppointmentTypeSelector;
import quasalor.admedfx.patient.PatientMiscellaneousEditor;
import quasalor.admedfx.sms.SendSms;
import quasalor.admedfx.tables.AgendaAppointment;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentNew;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.AppointmentOpenType;
import quasalor.admedfx.tables.AppointmentStatus;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Settings.IntValue;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.broadcast.Message;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.SelectionViewAbstract;
import quasalor.javafx.viewers.TabAwareViewWrapper;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.Dialog;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;
import others.jfxtras.api.AgendaItem;
import others.jfxtras.control.Agenda;
import others.jfxtras.control.Agenda.CreateOn;
import jfxtras.animation.Timer;
import others.jfxtras.control.skin.AgendaWeekSkin.AbstractAppointmentPane;
import others.schudt.fxcontrols.calendar.DatePicker;

import static java.time.temporal.ChronoUnit.MINUTES;
import static java.util.Calendar.MINUTE;
import static quasalor.admedfx.tables.SaveResult.DUPLICATE_ERROR;
import static quasalor.admedfx.tables.SaveResult.SUCEEDED;
import static quasalor.javafx.DialogWrapper.YES_NO_CANCEL;
import static quasalor.javafx.IconManager.IconType.CONTACT;
import static quasalor.javafx.IconManager.IconType.INFO;
import static quasalor.javafx.IconManager.IconType.MOVE;
import static quasalor.javafx.IconManager.IconType.PATIENT_FILE;
import static others.controlsfx.dialog.DialogAction.OK;
import static others.controlsfx.dialog.DialogType.WARNING;

abstract class AgendaItemButtons extends SelectionViewAbstract<User,Appointment> implements Initializable {

/**
 * Not injected here by FXML, so a subclass must assign it before any callback below runs; it
 * supplies the displayed appointments, the selection, the creation mode and the number of days
 * shown.
 */
protected Agenda appTable;
@FXML protected DatePicker dateFld;
@FXML protected BorderPane rootNode;



    /**
     * Opens the shared PatientAppointmentAssignment editor in a booking dialog, either to book a
     * patient into an appointment or to move an existing patient's appointment. The editor is
     * loaded in call on the worker thread, and the dialog is built in succeeded on the FX thread.
     * Every run rebinds the editor's listeners to the current task, so only the most recent task
     * receives its update and close events.
     */
    protected class AssignmentTask extends Task<Void> {
        private Dialog bookingDialog;
        private final Appointment theApt;
        private final Specialist user;
        private final boolean isMove;

        public AssignmentTask(Appointment apt, boolean move) {
            theApt = apt;
            // A move is only honoured when the appointment already has a patient; a move request
            // on an empty slot is handled as a plain booking.
            isMove = move && apt.getPatientInfo() != null;
            user = apt.getSpecialistInfo();
        }

        /**
         * Booking with no appointment chosen, so the editor receives a null appointment for this
         * specialist.
         */
        public AssignmentTask(Specialist doctor) {
            user = doctor;
            isMove = false;
            theApt = null;
        }

        /**
         * Synchronizing on the outer view keeps two tasks started close together from each
         * creating the editor. setDisposeOnClose(false) keeps the one editor alive so that later
         * tasks can reuse it.
         */
        @Override protected Void call() throws Exception {
          synchronized (AgendaItemButtons.this) {
        if (appointmentAssignment == null) {
            appointmentAssignment = FxmlBase.loadController(PatientAppointmentAssignment.class);
            appointmentAssignment.setDisposeOnClose(false);
        }

            appointmentAssignment.setEditorUpdateListener(this::updated);
            appointmentAssignment.setCloseListener(this::closeView);
            appointmentAssignment.setData(user, theApt);
          }

            return null;
        }

        /**
         * Builds a fresh Dialog on every run, but always with the same editor view as its content.
         */
        @Override protected void succeeded() {
            final String title = isMove ? "Move Appointment" : "Book Appointment";

            if (isMove) appointmentAssignment.setMessage("You are about to move a Patient ....");
            bookingDialog = new Dialog(getView().getScene().getWindow(), title);
            bookingDialog.getStyleClass().add("cross-platform");
            bookingDialog.getStylesheets().addAll("/styles/calendarstyle.css", "/styles/base.css");
            bookingDialog.setContent(appointmentAssignment.getView());
            bookingDialog.setIconifiable(false);
            bookingDialog.setResizable(false);
            bookingDialog.show();
        }

        /**
         * Editor callback. On UPDATE, a move transfers the activities to the new slot. A new
         * booking is then handed to the selection listeners when the current user is a doctor, or
         * opens the complaint editor for anyone else. The reload at the end runs for every notify
         * type unless the view receives its own broadcasts.
         */
        private void updated(Object newApt, NotifyType type) {
            if (type == NotifyType.UPDATE) {
            if (isMove) {
                moveAppointment((AppointmentOpen) newApt);
            }
            else // new patient
                Platform.runLater(() -> {
                    if (VisionsMap.getCurrentUser().isDoctor()) notifySelectionListeners(((AppointmentOpen) newApt).getAppointment());
                    else getComplaint((AppointmentOpen) newApt);
                });
            }
            if (!doesMessageSelf) setAppointmentListTo(dateFld.getSelectedDate());
        }

        /**
         * Runs transferActivitiesFrom on its own thread while the cursor shows WAIT and the status
         * bar shows progress. A false result means the new booking exists but the activities
         * stayed on the old appointment. An exception closes the booking dialog, warns, and after
         * a 5_000 delay schedules a new move task for the original appointment so the user can
         * retry.
         */
        private void moveAppointment(AppointmentOpen openApt) {
            getView().setCursor(Cursor.WAIT);
            StatusBar.setText("Moving Appointment:");
            StatusBar.startProgress();

            new Thread(new Task<Boolean>() {
                @Override protected Boolean call() throws Exception {
                    return openApt.transferActivitiesFrom(theApt);
                }

                @Override protected void succeeded() {
                    showMessage(getValue() ? "Appointment successfully moved." : "Appointment booked but not moved !");
                }

                private void showMessage(String moveResult) {
                    getView().setCursor(Cursor.DEFAULT);
                    StatusBar.setText(moveResult);
                    StatusBar.stopProgress();
                }

                @Override protected void failed() {
                    closeView(appointmentAssignment);
                    String message = getException().getMessage();
                    Notifier.INSTANCE.notifyWarning("Appointment NOT moved !", message);
                    DelayedFx.runLater(5_000, new AssignmentTask(theApt, true));
                    showMessage(message);
                }
            }).start();
        }

        /**
         * Shows the complaint and appointment-type editor for a newly booked appointment. When it
         * closes with unsaved changes or an unsent new-patient SMS, the user chooses what to do.
         * Answering CANCEL at that prompt shows the editor again, and the loop ends on any other
         * answer.
         */
        private void getComplaint(AppointmentOpen newApt) {
            final ComplaintAndTypeEditor complaintAndType = FxmlBase.loadController(ComplaintAndTypeEditor.class);
            complaintAndType.setData(newApt.getAppointment());
            Dialog complaintDialog = new Dialog(getView().getScene().getWindow(), null);
            complaintDialog.getStyleClass().add("cross-platform");
            complaintDialog.getStylesheets().add("/styles/base.css");
            complaintDialog.setContent(complaintAndType.getView());
            complaintDialog.setTitle(complaintAndType.getTitle());
            complaintDialog.setIconifiable(false);
            complaintDialog.setResizable(true);
            complaintAndType.setCloseListener(closingView -> complaintDialog.hide());

            // Starting at OK lets a clean editor leave the loop after a single show.
            Action result = OK;
            do {
                complaintDialog.show();

                if (complaintAndType.isDirty() || complaintAndType.smsNotSent()) {
                    CheckBox saveChanges = new CheckBox("Save Changes ?"),
                            sendSms = new CheckBox("Send new patient SMS ?");

                    saveChanges.setSelected(complaintAndType.isDirty());
                    // Each box is disabled when unticked, so it offers only the actions that
                    // apply. For example, when the editor is dirty and the SMS was already sent,
                    // Save is ticked and enabled while SMS is unticked and disabled. The user can
                    // untick an option but cannot tick one that does not apply.
                    saveChanges.setDisable(!saveChanges.isSelected());
                    sendSms.setTooltip(new Tooltip("Sends a survey link for their allergies/conditions & medical history"));
                    sendSms.setSelected(complaintAndType.smsNotSent());
                    sendSms.setDisable(!sendSms.isSelected());
                    result = DialogWrapper.showCustomDialog(getView().getScene().getWindow(), new HBox(24, saveChanges, sendSms),
                            "Save Appointment Changes / Send SMS ?", "Unsaved Appointment Information !", WARNING, YES_NO_CANCEL);

                    // YES performs only the ticked actions, NO just reports that the changes were
                    // discarded, and CANCEL leaves the loop running.
                    if (result == DialogAction.YES) {
                        if (saveChanges.isSelected()) complaintAndType.save();
                        if (sendSms.isSelected()) complaintAndType.sendSms();
                    }
                    else if (result != DialogAction.CANCEL) StatusBar.setText("Appointment Info changes discarded.");
                }
            } while (result == DialogAction.CANCEL);

            // Clears the editor's appointment once the dialog is finished with.
            complaintAndType.setData(null);
        }

        /**
         * Detaching both listeners first keeps later editor events from reaching this task after
         * its dialog is gone.
         */
        private void closeView(IView<?> view) {
            appointmentAssignment.setEditorUpdateListener(null);
            appointmentAssignment.setCloseListener(null);
            bookingDialog.hide();
        }

        /**
         * Reached when loading or filling the editor throws; String.valueOf keeps a null exception
         * message from breaking the notification.
         */
        @Override protected void failed() {
            getException().printStackTrace();
            Notifier.INSTANCE.notifyWarning("Booking could not be opened !", String.valueOf(getException().getMessage()));
        }
    }

    /**
     * Context-menu and info-button handler that shows one tabbed "Appointment Information" dialog.
     * The tabs hold a patient summary and editors for the type/status, complaint, procedures,
     * miscellaneous patient values and SMS. The dialog and its editors are built on first use and
     * reused for every later appointment through the single actInfo instance.
     */
    private class ActivityInfo implements EventHandler<ContextMenuEvent> {
        private Dialog popupDialog;
        private AppointmentTypeSelector appType; // Appointment Type/Progress
        private TabAwareViewWrapper<Appointment> appComplaint; // Appointment Complaint/History
        private TabAwareViewWrapper<Appointment> appProcedures; // Appointment Procedures
        private TabAwareViewWrapper<Patient> ptMiscellaneous; // Patient Miscellaneous Information
        private SendSms smsSend; // Patient SMS sending
        private WebView ptInfo;

        @Override
        public void handle(ContextMenuEvent contextEvent) {
        // Reacts only to panes that hold an Appointment; any other agenda item is ignored.
        if (contextEvent.getSource() instanceof AbstractAppointmentPane) {
            AgendaItem agendaApt = ((AbstractAppointmentPane) contextEvent.getSource()).getAppointment();
            if (agendaApt instanceof Appointment)  displayInfo((Appointment) agendaApt);
        }
        }

        /**
         * The info button sits inside an appointment pane, and getSelectedAppointment walks up
         * from it to find the appointment.
         */
        public void handle(ActionEvent actionEvent) {
           displayInfo(getSelectedAppointment(actionEvent));
        }

        /**
         * A null ptInfo marks the first call, when all tabs and the dialog are built. Each call
         * then fills every editor with the given appointment and shows the dialog.
         */
        @SuppressWarnings("unchecked") private void displayInfo(Appointment apt) {
            if (ptInfo == null) {
                ptInfo = new WebView();
                ptInfo.setPrefSize(460, 280);
                appType = FxmlBase.loadController(AppointmentTypeSelector.class);
                appType.setEditorUpdateListener(this::updated);
                appType.applyBut.setText("Save Type/Note");
                ComplaintEditor complaintEd = FxmlBase.loadController(ComplaintEditor.class);
                appComplaint = new TabAwareViewWrapper<>(complaintEd);
                complaintEd.applyBut.setText("Save Complaint");
                complaintEd.hideOkCancel();
                PatientMiscellaneousEditor ptMiscEditor = new PatientMiscellaneousEditor();
                ptMiscellaneous = new TabAwareViewWrapper<>(ptMiscEditor);
                ptMiscEditor.applyBut.setText("Save Values");
                AppointmentProceduresView appProcView = new AppointmentProceduresView();
                appProcedures = new TabAwareViewWrapper<>(appProcView);
                smsSend = FxmlBase.loadController(SendSms.class);

                TabPane tabs = new TabPane(new Tab("Patient", ptInfo), new Tab("Type/Status", appType.getView()),
                        new Tab(complaintEd.getTitle(), complaintEd.getView()), new Tab(appProcView.getTitle(), appProcView.getView()),
                        new Tab("Misc.", ptMiscEditor.getView()), new Tab("SMS", smsSend.getView()));
                tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                tabs.setPadding(new Insets(0,0,16,0));
                popupDialog = new Dialog(getView().getScene().getWindow(), "Appointment Information");
                popupDialog.getStyleClass().add("cross-platform");
                popupDialog.getStylesheets().add("/styles/base.css");
                popupDialog.setOnCloseRequest(event -> saveCheck((WindowEvent) event));
                popupDialog.setIconifiable(false);
                popupDialog.setResizable(false);
                popupDialog.setContent(tabs);
            }
            // Text shown when there is no appointment or the appointment has no patient.
            String htmlTxt = "<body bgcolor='GAINSBORO' style='position: absolute; top: 50px; left: 116px;'><H4>No Patient Information Found</H4></body>";
            if (apt != null) {
                Patient pt = apt.getPatientInfo();
                // The miscellaneous editor receives the patient even when it is null, so stale
                // values from a previous appointment do not remain.
                ptMiscellaneous.setData(pt);
                // A null language, principal member, scheme or medical number is shown as empty
                // text, and a missing file number as "None". The appointment line uses the 24-hour
                // HH:mm format.
                if (pt != null)
                    htmlTxt = "<body bgcolor='GAINSBORO' style='position: absolute; top: 10px;'><H4>" + pt.getTitle() + " &#160;" + pt.getInitials() + " &#160;" + pt.getSurname() + "</H4><blockquote>"
                            + "Gender: &#160;<b>" + pt.getGender() + "</b><br>Language: &#160;<b>" + (pt.getLanguage() != null ? pt.getLanguage() : "") + "</b><br>"
                            + "Home Telephone: &#160;<b>" + pt.getTelHome() + "</b><br>Work Telephone: &#160;<b>" + pt.getTelWork() + "</b><br>"
                            + "Cellphone: &#160;<b>" + pt.getTelCell() + "</b><br>Date of Birth: &#160;<b>" + Settings.getDateFormat().format(pt.getDateOfBirth()) + " </b>&#160; (" + pt.getAge() + ")"
                            + "<br>Principal Member: &#160;<b>" + (pt.getMainMember() != null ? pt.getMainMember() : "") + "</b><br>"
                            + "Medical Insurance: &#160;<b>" + (pt.getMedicalScheme() != null ? pt.getMedicalScheme().getSchemeName() : "") + "</b><br>"
                            + "Medical Number: &#160;<b>" + (pt.getMedNo() != null ? pt.getMedNo() : "") + "</b><br>"
                            + "Patient's File No: &#160;<b>" + (pt.getFileNo() == null ? "None" : pt.getFileNo()) + "</b></blockquote>"
                            + "<H4>Appointment: &#160;" + timeDisplay.format(apt.getTimeFrom()) + " - " + timeDisplay.format(apt.getTimeTo());
            }
            ptInfo.getEngine().loadContent(htmlTxt);
            // Queued with runLater, so the type editor is filled after the other editors below.
            Platform.runLater(() -> appType.setData(apt));
            appProcedures.setData(apt);
            appComplaint.setData(apt);
            smsSend.setData(apt);

            // Only the single-day view repositions the dialog, offset from the window centre. For
            // example, with the window at x=100, y=50, size 1000 by 800 and a 460 by 280 web view:
            // x = 100 + (1000 - 460) / 2 + 90 = 460 and y = 50 + (800 - 280) / 2 - 90 = 220.
            if (appTable.getDaysToShow() == 1) {
                Window win = getView().getScene().getWindow();
                double y = win.getY() + (win.getHeight() - ptInfo.getPrefHeight()) / 2 - 90;
                double x = win.getX() + (win.getWidth() - ptInfo.getPrefWidth()) / 2 + 90;
                popupDialog.relocate(x, y);
            }
            popupDialog.show();
        }

        /**
         * Close-request handler that checks only the type, complaint and miscellaneous editors.
         * CANCEL consumes the event, which keeps the dialog open. YES saves the miscellaneous
         * values, then the complaint, then the type. Any other answer discards the changes, and
         * any close that goes ahead clears the complaint editor's data.
         */
        private void saveCheck(WindowEvent windowEvent) {
            if (appType.isDirty() || appComplaint.isDirty() || ptMiscellaneous.isDirty()) {
                Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null, "Save Appointment Information Changes ?",
                        "Unsaved Appointment Information !", YES_NO_CANCEL);
                if (response == DialogAction.CANCEL) {
                    windowEvent.consume();
                    return;
                }
                if (response == DialogAction.YES) {
                    ptMiscellaneous.save();
                    appComplaint.save();
                    appType.save();

                }
                else StatusBar.setText("Appointment Info changes discarded.");
            }
            appComplaint.setData(null);
        }

        /**
         * Called when the type editor saves; it reloads the agenda unless the view receives its
         * own broadcasts.
         */
        private void updated(Object newData, NotifyType type) {
            if (!doesMessageSelf) setAppointmentListTo(dateFld.getSelectedDate());
        }

    }

    /**
     * Holds one popup dialog and its editors for the whole life of the view.
     */
    private final ActivityInfo actInfo = new ActivityInfo();
    /**
     * Created lazily by the first AssignmentTask under the outer lock, then shared by all later
     * booking and move tasks.
     */
    private PatientAppointmentAssignment appointmentAssignment;

    /**
     * A single button bar that is moved into whichever appointment pane the pointer enters.
     */
    protected HBox agendaItemButtons = new HBox();
    /**
     * Set from the hovered appointment's client id; it chooses which of the two button groups is
     * visible and takes up layout space.
     */
    protected final BooleanProperty patientPresent = new SimpleBooleanProperty();
    /**
     * 24*60*60*1_000 = 86,400,000, which fits in an int before it is widened to long.
     */
    protected static final long DAY_IN_MILLISEC = 24 * 60 * 60 * 1_000;
    /**
     * Length in days of the window that onMessage checks, counted from the displayed date.
     */
    protected int days2Display = 8;
    /**
     * Midnight 40 days before initialization, moved forward a day at each rollover. Appointments
     * that start before it cannot be created, and items that end before it get no buttons or
     * resizing.
     */
    protected Calendar gracePeriod;
    protected Instant lastRefresh;

    private final DateFormat timeDisplay = new SimpleDateFormat("HH:mm");
    private String listenerID, statusListener;
    private Timer refreshTimer;
    /**
     * Set to true only if this view's self-test ping comes back to it through VisionsMap.
     */
    private boolean doesMessageSelf = false;

    /**
     * Subclass setup, called before the grace period, timer and listeners are set up.
     */
    protected abstract void initialize();

    /**
     * Final so that the FXML initialization always runs the subclass hook first and then the
     * shared setup.
     */
    @Override public final void initialize(URL location, ResourceBundle resources) {
        initialize();

        // instantiate grace period calendar
        gracePeriod = Calendar.getInstance();
        // Goes back 40 days and then drops the time of day, leaving midnight of that day.
        gracePeriod.add(Calendar.DAY_OF_YEAR, -40);
        gracePeriod.set(Calendar.HOUR_OF_DAY, 0);
        gracePeriod.set(Calendar.MILLISECOND, 0);
        gracePeriod.set(Calendar.MINUTE, 0);
        gracePeriod.set(Calendar.SECOND, 0);

        lastRefresh = Instant.now();
        // Runs every 15 minutes, first after 15 minutes, and only while today is selected. Once
        // the selected date is behind the real one, the day has rolled over. The view then
        // moves forward one day and the grace period moves with it. Otherwise the list reloads if
        // more than 15 minutes have passed since lastRefresh.
        refreshTimer = new Timer(() -> {
            if (dateFld.isTodaySelected()) {
                Calendar now = Calendar.getInstance();
                Calendar current = Calendar.getInstance();
                current.setTime(dateFld.getSelectedDate());
                if (current.get(Calendar.YEAR) < now.get(Calendar.YEAR) || current.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)) {
                    current.add(Calendar.DAY_OF_YEAR, 1);
                    dateFld.setSelectedDate(current.getTime());
                    gracePeriod.add(Calendar.DAY_OF_YEAR, 1);
                }
                else if (lastRefresh.until(Instant.now(), MINUTES) > 15)
                    setAppointmentListTo(dateFld.getSelectedDate());
            }
        }).withCycleDuration(new Duration(15*60_000)).withDelay(new Duration(15*60_000));
        refreshTimer.start();

        // Runs on a daemon thread so that registering listeners does not block the FX thread or
        // keep the JVM alive. The self-test topic includes toString and the current time, so it is
        // unique to this instance. Its listener is removed after a 500 delay, once the ping has
        // had time to come back.
        var initMessaging = new Thread(() -> {
            var topic = "SelfTest:" + toString() + '#' + System.currentTimeMillis();
            String testID = VisionsMap.addMessageListener(topic, message -> doesMessageSelf = true);
            VisionsMap.notifyOthers(topic, "PingSelfTest: " + toString());

            listenerID = VisionsMap.addMessageListener("Appointments", this::onMessage);

            DelayedFx.runLater(500, () -> VisionsMap.removeMessageListener(topic, testID));

            // Refreshes the agenda-item group for the status sent in the message. It then reloads
            // only when a displayed appointment's location starts with that status text; a null
            // location is skipped.
            statusListener = VisionsMap.addMessageListener("AppointmentStatusType", message -> {
                String status = message.getMessageData();
                AppointmentStatus.refreshAgendaItemGroup(status);
                if (appTable.appointments().stream().map(apt -> apt.getLocation())
                        .anyMatch(loc -> loc != null && loc.startsWith(status))) setAppointmentListTo(dateFld.getSelectedDate());
            });
        });
        initMessaging.setDaemon(true);
        initMessaging.start();
    }

    /**
     * Builds two button groups inside the shared bar. An empty slot offers assign-patient and
     * delete, while a booked slot offers move, clear, new appointment, patient details and info.
     * Binding managed as well as visible means the hidden group takes no space in the HBox.
     */
    protected void configureAgendaItemButtons() {
        Button assignPt = new Button(null, IconManager.getIconFor(CONTACT));
        assignPt.setTooltip(new Tooltip("Assign Patient"));
        assignPt.getStyleClass().add("agenda-item-button");
        assignPt.setOnAction(this::handleAssignPatient);

        Button delete = new Button(null, new ImageView("/icons/calendar-remove.png"));
        delete.setTooltip(new Tooltip("Delete Appointment"));
        delete.getStyleClass().add("agenda-item-button");
        delete.setOnAction(this::handleDeleteAppointment);

        HBox noPtButtons = new HBox(6, assignPt, delete);
        noPtButtons.visibleProperty().bind(patientPresent.not());
        noPtButtons.managedProperty().bind(patientPresent.not());

        Button move = new Button(null, IconManager.getIconFor(MOVE));
        move.setTooltip(new Tooltip("Move Patient's Appointment"));
        move.getStyleClass().add("agenda-item-button");
        move.setOnAction(this::handleMoveAppointment);

        Button clear = new Button(null, new ImageView("/icons/user-remove.png"));
        clear.setTooltip(new Tooltip("Clear/Cancel Appointment"));
        clear.getStyleClass().add("agenda-item-button");
        clear.setOnAction(this::handleClearAppointment);

        Button assignApt = new Button(null, new ImageView("/icons/user-add.png"));
        assignApt.setTooltip(new Tooltip("New Appointment for Patient"));
        assignApt.getStyleClass().add("agenda-item-button");
        assignApt.setOnAction(this::handleAssignAppointment);

        Button info = new Button(null, IconManager.getIconFor(INFO));
        info.setTooltip(new Tooltip("Patient/Appointment Info"));
        info.getStyleClass().add("agenda-item-button");
        info.setOnAction(this::handleShowInfo);

        Button ptDetail = new Button(null, IconManager.getIconFor(PATIENT_FILE));
        ptDetail.setTooltip(new Tooltip("Patient Details"));
        ptDetail.getStyleClass().add("agenda-item-button");
        ptDetail.setOnAction(this::handleShowDetail);

        HBox hasPtButtons = new HBox(6, move, clear, assignApt, ptDetail, info);
        hasPtButtons.managedProperty().bind(patientPresent);
        hasPtButtons.visibleProperty().bind(patientPresent);

        agendaItemButtons.getChildren().addAll(noPtButtons, hasPtButtons);
        agendaItemButtons.setMaxWidth(Double.MAX_VALUE);
        agendaItemButtons.setPadding(new Insets(2));
    }

    /**
     * Agenda callback that returns the new item, or null to refuse creation. It refuses when no
     * specialist is selected, when the range starts before the grace period, when the group choice
     * is dismissed, or when saving ends in anything but SUCEEDED.
     */
    protected AgendaItem createAppointmentCallback(Agenda.CalendarRange range) {
        // ...add appointment here
        if (getSelectedSpecialist() == null) return null;

        if (range.getStartCalendar().before(gracePeriod)) return null;
        String aptGroup = "Consultation";
        CreateOn creatingOn = appTable.getCreateAppointmentOn();
        // After a click-and-drag creation, creation is turned off (NONE); after any other mode it
        // falls back to DOUBLE_CLICK.
        appTable.setCreateAppointmentOn(creatingOn == CreateOn.CLICK_AND_DRAG ? CreateOn.NONE : CreateOn.DOUBLE_CLICK);

        appTable.setCursor(null);
        // Asks for a group only in the drag-capable modes and only when the specialist has more
        // than one open type; otherwise the description stays "Consultation".
        if (creatingOn == CreateOn.CLICK_AND_DRAG || creatingOn == CreateOn.BOTH) {
            List<AppointmentOpenType> groups = getSelectedSpecialist().getOpenAppointmentTypes();
            if (groups.size() > 1) {
                Optional<AppointmentOpenType> option = DialogWrapper.showChoiceDialog(getView().getScene().getWindow(),
                        "Appointment Group:", null, "Create Appointment", null, groups);
                if (!option.isPresent()) return null;
                aptGroup = option.get().getDescription();
            }
        }

        Calendar startCal = range.getStartCalendar();
        Calendar endCal = range.getEndCalendar();

        // A click with no drag gives equal start and end, so the end is pushed out by the default
        // length. It is cut back to the first appointment in appTable's list that starts after the
        // start. For example, a 10:00 click with a default of 15 ends at 10:15, or at 10:10 if an
        // appointment starts at 10:10.
        if (endCal.equals(startCal)) {
            endCal.add(MINUTE, Settings.getValue(IntValue.DEFAULT_APPOINTMENT_LENGTH));
            Optional<Calendar> nextCal = appTable.appointments().stream().map(apt -> apt.getStartTime())
                    .filter(next -> next.after(startCal)).findFirst();

            // Clones the calendar so that later changes to endCal cannot alter that appointment's
            // own start.
            if (nextCal.isPresent() && nextCal.get().before(endCal)) endCal = (Calendar) nextCal.get().clone();
        }

        AppointmentNew newItem = CayenneUtils.newObject(AppointmentNew.class);
        newItem.setSpecialistInfo(getSelectedSpecialist());
        // The date, start time and end time all come from the same milliseconds, as java.sql Date
        // and Time values.
        newItem.setAppointmentDate(new Date(startCal.getTimeInMillis()));
        newItem.setTimeFrom(new Time(startCal.getTimeInMillis()));
        newItem.setTimeTo(new Time(endCal.getTimeInMillis()));
        newItem.setDescription(aptGroup);

        SaveResult result;
        // Saving is repeated for as long as it reports DUPLICATE_ERROR.
        do {
            result = newItem.save();
        }
        while (result == DUPLICATE_ERROR);

        if (result != SUCEEDED) return null;

        return newItem.getAgendaAppointment();
    }

    /**
     * Selection-list listener that decides whether the single selected item may be resized. It is
     * resizable when it ends after the grace period and either lasts more than the default length
     * or can grow 2 minutes without reaching the next item on the same day. When the next item
     * falls on a later day or there is none, it must end before the DAY_PLANNER_END hour. Items
     * leaving the selection always become non-editable.
     */
    protected void showHideResizeIndicator(ListChangeListener.Change<? extends AgendaItem> change) {
        while (change.next()) {
            for (AgendaItem item : change.getRemoved()) item.setEditable(false);

            if (change.wasAdded()) {
                int totSelected = change.getList().size();
                if (totSelected == 1) {
                    for (AgendaItem selectedItem : change.getAddedSubList()) {
                        if (selectedItem.getEndTime() != null && selectedItem.getEndTime().after(gracePeriod)) {
                            Calendar selectedEndTime = selectedItem.getEndTime(), selectedStartTime = selectedItem.getStartTime();
                            // The +2 also counts in the length. With a default of 15: 10:00-10:14
                            // gives 616 - 600 = 16 > 15, so it is editable. 10:00-10:13 gives 15,
                            // so it falls to the next-item check, which fails against a 10:15
                            // start (615 < 615 is false) and passes against a 10:20 start.
                            int selectedEndMinuteOfDay = selectedEndTime.get(Calendar.HOUR_OF_DAY) * 60 + selectedEndTime.get(Calendar.MINUTE) + 2,
                                selectedLength = selectedEndMinuteOfDay - selectedStartTime.get(Calendar.HOUR_OF_DAY) * 60 - selectedStartTime.get(Calendar.MINUTE);
                            if (selectedLength > Settings.getValue(IntValue.DEFAULT_APPOINTMENT_LENGTH)) selectedItem.setEditable(true);
                            else {
                                // The following item is taken by list index, so the order of
                                // appTable.appointments() decides which item counts as next.
                                int ndx = appTable.appointments().indexOf(selectedItem) + 1;
                                if (ndx < appTable.appointments().size()) {
                                    Calendar followingStart = appTable.appointments().get(ndx).getStartTime();
                                    if (selectedEndTime.get(Calendar.DAY_OF_YEAR) == followingStart.get(Calendar.DAY_OF_YEAR)) {
                                        int followingStartMinuteOfDay = followingStart.get(Calendar.HOUR_OF_DAY) * 60
                                                + followingStart.get(Calendar.MINUTE);
                                        selectedItem.setEditable(selectedEndMinuteOfDay < followingStartMinuteOfDay);
                                    }
                                    else selectedItem.setEditable(selectedEndTime.get(Calendar.HOUR_OF_DAY) < Settings.getValue(IntValue.DAY_PLANNER_END));
                                }
                                else selectedItem.setEditable(selectedEndTime.get(Calendar.HOUR_OF_DAY) < Settings.getValue(IntValue.DAY_PLANNER_END));
                            }
                        }
                    }
                }
                else if (totSelected - change.getAddedSize() == 1) {
                    if (change.getFrom() == 1) change.getList().get(0).setEditable(false);
                    else change.getList().get(totSelected - 1).setEditable(false);
                }
            }
        }
    }

    /**
     * Puts the shared button bar into the hovered pane only for Appointment items that end after
     * the grace period. An empty client id means no patient, which selects the empty-slot buttons.
     */
    protected void showAgendaItemButtons(MouseEvent mouseEvent) {
        if (mouseEvent.getSource() instanceof AbstractAppointmentPane) {
            AbstractAppointmentPane agendaItemPane = (AbstractAppointmentPane) mouseEvent.getSource();
            AgendaItem agendaApt = agendaItemPane.getAppointment();
            if (agendaApt.getEndTime() != null && agendaApt.getEndTime().after(gracePeriod) && agendaApt instanceof Appointment) {
                patientPresent.set(!((Appointment) agendaApt).getClient_id().isEmpty());
                // Unbinds first because the bar's x may still be bound to the previous pane's
                // width. The new binding keeps the bar right-aligned, and it sits 24 above the
                // pane's bottom.
                agendaItemButtons.layoutXProperty().unbind();
                agendaItemButtons.layoutXProperty().bind(agendaItemPane.widthProperty().subtract(agendaItemButtons.widthProperty()));
                agendaItemButtons.setLayoutY(agendaItemPane.getHeight() - 24);
                if (agendaItemButtons.getParent() == null) agendaItemPane.getChildren().add(agendaItemButtons);
            }
        }
    }

    protected void hideAgendaItemButtons(MouseEvent mouseEvent) {
       // Removing the bar when the pointer leaves lets the next pane's check on getParent() add it
       // there.
       if (mouseEvent.getSource() instanceof AbstractAppointmentPane) ((Pane) mouseEvent.getSource()).getChildren().remove(agendaItemButtons);
    }

    /**
     * Only for days after the current moment. It keeps that day's appointments for the specialist
     * that are also selected in the agenda and opens them in an AppointmentShuffler dialog, which
     * its close listener hides.
     */
    protected void showAppointmentShuffler(Calendar calDay) {
        if (calDay.after(Calendar.getInstance())) {
            List<AgendaItem> selections = appTable.selectedAppointments();
            Date aptDate = new Date(calDay.getTimeInMillis());
            List<AgendaAppointment> aptList = getSelectedSpecialist().getAppointmentsFor(aptDate).stream()
                    .filter(apt -> selections.contains(apt)).map(item -> item).collect(Collectors.toList());
            AppointmentShuffler shuffler = new AppointmentShuffler();

            shuffler.setData(aptList);
            Dialog dlg = new Dialog(getView().getScene().getWindow(), shuffler.getTitle(), true);
            shuffler.setCloseListener(closingView -> dlg.hide());
            dlg.setContent(shuffler.getView());
            dlg.show();
        }
    }

    private void handleAssignAppointment(ActionEvent actionEvent) {
        // Each click starts a new thread for the booking task; only the move handler passes true.
        new Thread(new AssignmentTask(getSelectedAppointment(actionEvent), false)).start();
    }

    private void handleAssignPatient(ActionEvent actionEvent) {
        new Thread(new AssignmentTask(getSelectedAppointment(actionEvent), false)).start();
    }

    private void handleMoveAppointment(ActionEvent actionEvent) {
        new Thread(new AssignmentTask(getSelectedAppointment(actionEvent), true)).start();
    }

    /**
     * Walks up the scene graph from the clicked button to the enclosing appointment pane, which
     * holds the bar while it is shown. The cast assumes the pane holds an Appointment, as
     * showAgendaItemButtons checks before adding the bar.
     */
    private Appointment getSelectedAppointment(ActionEvent actionEvent) {
        Node source = (Node) actionEvent.getSource();
        while (!(source instanceof AbstractAppointmentPane)) source = source.getParent();
        return (Appointment) ((AbstractAppointmentPane) source).getAppointment();
    }

    /**
     * Asks before clearing. For an appointment that has already ended, a third choice marks it
     * "Cancelled" and saves it from the action's own handler without clearing. YES runs cancel on
     * a background thread, and then reloads and resets the cursor and status bar on the FX thread.
     */
    private void handleClearAppointment(ActionEvent actionEvent) {
        List<Action> actions = DialogWrapper.YES_NO;
        final var selectedAppointment = getSelectedAppointment(actionEvent);String title = "Clear Appointment";

        if (((AgendaAppointment) selectedAppointment).getEndTime().before(Calendar.getInstance())) {
            title = "Clear / Cancel Appointment";
            Consumer<ActionEvent> cancelAction = event -> {
                selectedAppointment.setDescription("Cancelled");
                if (selectedAppointment.save() == SUCEEDED) StatusBar.setText("Appointment has been Cancelled.");
            };
            Action CANCEL_APPOINTMENT = new DialogAction("Don't clear, just Cancel", ButtonBar.ButtonData.LEFT,false, true, false,cancelAction);
            // Copies the list before adding, so the shared DialogWrapper.YES_NO list is not
            // changed.
            actions = new ArrayList<>(actions);
            actions.add(CANCEL_APPOINTMENT);
        }
        Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), "Note that an appointment can only be cleared if it doesn't have any " +
                "Diagnosis, Images, Letters, Scripts, Procedures codes, Activities, Management Notes, or an Authorisation code.",
                "Are you sure you want to CLEAR this appointment ?", title, actions);
        if (response == DialogAction.YES) {
            getView().setCursor(javafx.scene.Cursor.WAIT);
            StatusBar.setText("Clearing / Cancelling Appointment:");
            StatusBar.startProgress();
            new Thread(new Task<Void>() {

                @Override protected Void call() throws Exception {
                    selectedAppointment.cancel();
                    return null;
                }

                @Override protected void succeeded() {
                    if (!doesMessageSelf) setAppointmentListTo(dateFld.getSelectedDate());
                    getView().setCursor(javafx.scene.Cursor.DEFAULT);
                    StatusBar.setText("Appointment has been cleared/cancelled.");
                    StatusBar.stopProgress();
                }

                @Override protected void failed() {
                    getException().printStackTrace();
                    getView().setCursor(javafx.scene.Cursor.DEFAULT);
                    StatusBar.setText("Appointment clearing Failed ! ");
                    StatusBar.stopProgress();
                }
            }).start();
        }
    }

    private void handleDeleteAppointment(ActionEvent actionEvent) {
        final var selectedAppointment = getSelectedAppointment(actionEvent);

        Action response = DialogWrapper.showConfirmDialog(getView().getScene().getWindow(), null,"Are you sure you want to DELETE this appointment ?",
                "Delete Appointment", DialogWrapper.YES_NO);
        if (response == DialogAction.YES) {
            // Deletes on the FX thread. It reloads when delete returns an empty Optional, or when
            // the view does not receive its own broadcasts.
            if (!selectedAppointment.delete().isPresent() || !doesMessageSelf) setAppointmentListTo(dateFld.getSelectedDate());
            StatusBar.setText("Appointment Deleted !");
        }
    }

    /**
     * Wraps the patient in a transient Appointment that carries only the client id and the
     * patient, and passes it to the selection listeners. Nothing happens when the appointment has
     * no patient.
     */
    private void handleShowDetail(ActionEvent actionEvent) {
        Patient pt = getSelectedAppointment(actionEvent).getPatientInfo();

        if (pt != null) {
            Appointment dummy = new Appointment();
            dummy.writePropertyDirectly("client_id",pt.getPatientNo());
            dummy.writePropertyDirectly("patientInfo",pt);
            super.notifySelectionListeners(dummy);
        }
    }
    private void handleShowInfo(ActionEvent actionEvent) {
            getActivityInfoInstance().handle(actionEvent);
    }

    protected ActivityInfo getActivityInfoInstance() {return actInfo;}

    /**
     * The message data is split on ':'; field 0 is compared with the selected specialist's id, and
     * field 1 is compared as date text. java.sql.Date.toString gives year-month-day, so string
     * order matches date order. A match reloads when the date falls from the displayed date
     * through days2Display days later, inclusive; with 8 that is the displayed day plus the next
     * eight.
     */
    protected void onMessage(Message remote) {
        Specialist userSpecialist = getSelectedSpecialist();
        String[] refreshed = remote.getMessageData().split(":");

        if (userSpecialist != null && userSpecialist.getId().equals(refreshed[0])) {
            long currentlyDisplayedDate = dateFld.getSelectedDate().getTime();
            String startDate = new Date(currentlyDisplayedDate).toString(); // native toString gives an ISO format...
            if (startDate.compareTo(refreshed[1]) < 1) {
                String endDate = new Date(currentlyDisplayedDate + DAY_IN_MILLISEC * days2Display).toString();
                if (endDate.compareTo(refreshed[1]) > -1) setAppointmentListTo(dateFld.getSelectedDate());
            }
        }
    }

    protected abstract Specialist getSelectedSpecialist();
    protected abstract void setAppointmentListTo(java.util.Date date);

    /**
     * An Appointment with an empty client id opens the booking task; one with a patient goes to
     * the selection listeners.
     */
    protected void handleAppointmentSelection(ActionEvent actionEvent) {
        if (actionEvent.getSource() instanceof Appointment) {
            Appointment selectedApt = (Appointment) actionEvent.getSource();
            if (selectedApt.getClient_id().isEmpty()) new Thread(new AssignmentTask(selectedApt, false)).start();
            else super.notifySelectionListeners(selectedApt);
        }
    }

    @Override public Node getView() {
        return rootNode;
    }

    /**
     * Removes both message listeners and stops the refresh timer before the base class disposes
     * the view.
     */
    @Override public void dispose() {
        VisionsMap.removeMessageListener("Appointments", listenerID);
        if (refreshTimer != null) refreshTimer.stop();
        if (statusListener != null) VisionsMap.removeMessageListener("AppointmentStatusType", statusListener);
        super.dispose();
    }
}
