/*
 * Shows one appointment in a consultation window as tabs (summary, patient history, previous
 * appointments, extended admin) and keeps them all pointed at the same appointment. setData
 * chooses between a full appointment view and a reduced patient-details view, used when
 * refreshAdmin() returns false. For a full view, setAppointment passes the appointment to every
 * sub-view and subscribes to an "AppointmentMoved:<date>#<number>" topic. appointmentMoved then
 * re-fetches the moved appointment, switches the matching editors to it and calls setAppointment
 * again. The inherited busyLock keeps these switches from overlapping with the reminder pin
 * handler, which moves the reminder node between the summary pane and the root pane.
 */
package quasalor.admedfx.consultation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;

import quasalor.admedfx.activities.AdminExtended;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.broadcast.Message;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;

public class ConsultationView extends AppointmentBaseView {

    /**
     * Topic and listener id of the current moved-appointment subscription. listenerID is null when
     * no subscription is held, which is how setAppointment knows whether an old one must be
     * removed first.
     */
    private String movedTopic;
    private String listenerID;

    /**
     * Builds the four fixed tabs and registers each view in openViews under its tab. None of these
     * tabs can be closed by the user.
     */
    public ConsultationView() {
        Tab mainTab = new Tab("Main");
            summaryView = new SummaryView();
            // Selections made in the summary are routed to selectionChanged.
            summaryView.addSelectionListener(this::selectionChanged);
        	mainTab.setContent(summaryView.getView());
		openViews.put(mainTab, summaryView);
        mainTab.setClosable(false);

        Tab histTab = getPatientHistoryTab();
        histTab.setClosable(false);
        Tab previousTab = new Tab("Previous");
        	previousTab.setContent(getPreviousDetailsPane());

        openViews.put(previousTab, prevAppointments.get());
        // prevActivities is registered under a tab object of its own, which is not added to the
        // tab pane.
        openViews.put(new Tab(), prevActivities);


        previousTab.setClosable(false);
        Tab adminTab = getAdminEditorTab(AdminExtended.class);
        adminTab.setClosable(false);

        tabs.getTabs().addAll(
                mainTab,
                histTab,
                previousTab,
                adminTab
        );

        // Reminder Editor will toggle visibility when pinned
        reminder.pinnedProperty().addListener(this::reminderPin);
    }

    /**
     * Moves the reminder node when its pinned state flips. It only runs if a busyLock permit is
     * free at once, so a flip that arrives while an appointment switch holds the lock is not
     * applied. Each move removes the node first and adds it only if that removal succeeded, so the
     * node is never attached to two parents.
     */
    private void reminderPin(ObservableValue<? extends Boolean> observable, Boolean wasPinned, Boolean isPinned) {
        if(busyLock.tryAcquire()) {
            try {
                Node reminderNode = reminder.getView();
                if (wasPinned && !isPinned) {
                    if (rootNode.getChildren().remove(reminderNode)) {
                        // Unpinned: the reminder floats over the summary stack pane, 42 px from
                        // the top, and is made visible there.
                        StackPane.setMargin(reminderNode, new Insets(42, REMINDER_INSET, 0, 0));
                        ((StackPane) summaryView.getView()).getChildren().add(reminderNode);
                        reminderNode.setVisible(true);
                    }
                } else if (!wasPinned && isPinned) {
                    if (((StackPane) summaryView.getView()).getChildren().remove(reminderNode)) {
                        // Pinned: the reminder goes back to the root pane, 73 px from the top.
                        StackPane.setMargin(reminderNode, new Insets(73, REMINDER_INSET, 0, 0));
                        rootNode.getChildren().add(reminderNode);
                    }
                }
            }
            finally {
                busyLock.release();
            }
        }
    }

    @Override
    public void setData(Appointment newSelection) {
        // refreshAdmin() picks the mode: true gives the full appointment view, false gives a
        // reduced view with only patient details and history, labelled No Appointments.
        if (newSelection.refreshAdmin()) {
            // thisAppointment must be set before setAppointment is called, because setAppointment
            // builds the moved topic from it.
            thisAppointment = newSelection;
            historyEditor.setData(newSelection);
            adminEditor.setData(newSelection);
            // When the admin editor can't be edited and the admin activity holds no item, the
            // admin tab is shown locked.
            if (!(adminEditor.isEditable() || adminActivity.getItem().isPresent())) {
                // Admin editor is read-only and has no item
                configureLockedTab(openActivities.get(adminActivity), adminEditor);
            }
            setAppointment(newSelection);
        }
        else {
            // Clean up Extended Admin tabs
            openEditors.clear();
            openActivities.clear();
            tabs.getTabs().clear();
            aptDate = "No Appointments";
            thisAppointment = newSelection;

            // Remove Reminder
            rootNode.getChildren().remove(reminder.getView());

            // Have Details and History tabs
            patientDetailActivity = new ActivityWrapper<>(thisAppointment.getPatientInfo(), null, ActivityEnum.PATIENT_DETAIL);
            Tab ptTab = getPatientDetailsTab(patientDetailActivity);
            ptTab.setClosable(false);
            Tab histTab = getPatientHistoryTab();
            historyEditor.setData(newSelection);
            histTab.setClosable(false);

            tabs.getTabs().addAll(ptTab, histTab);
            // The details editor is registered in openEditors only later, so a background task
            // polls until it appears. succeeded then runs on the FX thread, relabels the editor's
            // apply button as a wrapped, centred Save Details, and hides its OK and Cancel
            // buttons.
            new Thread(new Task<AbstractEditor<?>>() {

                @Override
                protected AbstractEditor<?> call() throws Exception {
                    while (!openEditors.containsKey(patientDetailActivity))
                        Thread.yield();
                    return (AbstractEditor<?>)openEditors.get(patientDetailActivity);

                }

                @Override
                protected void succeeded() {
                    getValue().applyBut.setText("Save Details");
                    getValue().applyBut.setTextAlignment(TextAlignment.CENTER);
                    getValue().applyBut.setWrapText(true);
                    getValue().hideOkCancel();
                }
            }).start();
        }
    }

    private void setAppointment(Appointment newSelection) {

        // Formatted with the application-wide date format from Settings.
        aptDate = Settings.getDateFormat().format(newSelection.getAppointmentDate());

        Patient pt = newSelection.getPatientInfo();
        // An appointment whose patient is gone can't be shown, so this fails loudly instead of
        // passing null to the sub-views.
        if (pt==null) throw new RuntimeException("The Appointment has no Patient assigned anymore !?");
        // Previous Appointments & Activities Trees
        pt.refreshNextPrevAppointmentsRetrieval();
        pt.getPreviousAppointments();

        summaryView.setData(newSelection);
            previousDetails_setData(newSelection);
        adminActivity.setAppointment(newSelection);
        adminActivity.setItem(newSelection);
			reminder.setData(newSelection);
        // Drops the old subscription before making a new one, so each view has only one moved
        // listener live.
        if (listenerID != null)
            VisionsMap.removeMessageListener(movedTopic, listenerID);

        // Example: appointment number 17 gives the topic AppointmentMoved:<date>#17, with the date
        // in its toString form.
        movedTopic = "AppointmentMoved:" +
                thisAppointment.getAppointmentDate()+
                "#"+
                thisAppointment.getAppointmentNo();
        listenerID = VisionsMap.addMessageListener(movedTopic, this::appointmentMoved);
    }

    /**
     * Handles a move notice for the current appointment. It takes PERMITS permits so that no
     * reminder move or other switch runs meanwhile, and keeps them until the delayed
     * setAppointment has finished.
     */
    private void appointmentMoved(Message msg) {
        Boolean locked=null;
        List<?> aptList = Collections.emptyList();
        // Retries only when interrupted. A timeout leaves locked false, and the notice is then
        // dropped.
        do {
            try {
                locked = busyLock.tryAcquire(PERMITS, 1024, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }while (locked == null);
        if (locked) {
            try {
                // The message data is read as date, '#', number, the same shape as the topic
                // suffix: part[0] is the date and part[1] the number.
                String[] part = msg.getMessageData().split("#");
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("APPOINT_NO", part[1]);
                parameters.put("APPOINT_DATE", part[0]);
                aptList = Appointment.searchAppointments(parameters, null);
                // Only an unambiguous match is applied; zero or several results leave the view
                // unchanged.
                if (aptList.size() == 1) {
                    // The old topic no longer fits, so its listener is removed here and
                    // setAppointment subscribes to the new topic later.
                    VisionsMap.removeMessageListener(movedTopic, listenerID);
                    listenerID = null;
                        Appointment oldAppointment = thisAppointment;
                    thisAppointment = (Appointment) aptList.get(0);

                    adminEditor.switchData(thisAppointment);
                    // Switches only editors whose activity belonged to the old appointment or to
                    // none, and that hold no item of their own. Each activity is repointed first.
                    // IData2 editors get switchData2 and the rest get switchData; a failing editor
                    // is logged without stopping the others.
                    openEditors
                            .entrySet()
                            .stream()
                            .filter(en->
                                    en.getKey().
                                            getAppointment().
                                            map(apt->apt.compareTo(oldAppointment)==0).
                                            orElse(true))
                            .filter(en->
                                    !en.getKey().getItem().isPresent())
                            .forEach(en->{
                                IEditor editor = en.getValue();
                                en.getKey().setAppointment(thisAppointment);
                                try {
                                    if(editor instanceof IData2)
                                        ((IData2)editor).switchData2(thisAppointment);
                                    else
                                        editor.switchData(thisAppointment);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });

                    // patientDetailActivity is only set by the reduced view; its editor is
                    // switched to the new appointment's patient details.
                    if(patientDetailActivity!=null)
                        ((IEditor<PatientDetail>)openEditors.get(patientDetailActivity)).
                            switchData(thisAppointment.getPatientInfo().getDetails());
                    // Detaches the patient from the replaced appointment object once everything
                    // has moved off it.
                    oldAppointment.clearPatient();
                }
            } finally {
                // On success the permits stay held until setAppointment has run on the FX thread
                // 500 ms later, refreshing all views and re-subscribing; only then are they
                // released. Otherwise they are released at once.
                if(aptList.size()==1)  {
                    DelayedFx.runLater(500,()->{
                        try {
                            setAppointment(thisAppointment);
                        } finally {
                            busyLock.release(PERMITS);
                        }
                    });
                } else
                    busyLock.release(PERMITS);
            }
        }
    }

    @Override
    public void dispose() {
        // Ends the moved subscription before the base view tears down.
        VisionsMap.removeMessageListener(movedTopic, listenerID);
        super.dispose();
    }
}
