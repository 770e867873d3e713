/*
 * Keeps a patient's most recent reminder note, stored as an ActivityResult with a fixed field
 * name, and lets the caller read, change, save or delete it. The constructor builds a single-row
 * query for that patient ordered by appointment date, newest first, and loads the row into
 * reminder; save and delete reload it afterwards. A successful save broadcasts a topic keyed by
 * patient number, signed with patient number, computer name and user.
 */
package quasalor.admedfx.tables;

import quasalor.broadcast.SendsMessage;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

import others.security.PC_User;

public class ReminderNote implements SendsMessage {

    private final ObjectContext ctx;
    private final String ptRef;
    private final SelectQuery reminderQry;
    private ActivityResult reminder;
    private static final String REMINDER_RESULT_NAME = "Reminder Note_GEN";
    private final String signature;

    public ReminderNote(Patient pt) {
        this.ctx = VisionsMap.getContext();
        this.ptRef = pt.getPatientNo();
        this.signature = ptRef + "@" + PC_User.getComputerNameAndUser();
        this.reminderQry = new SelectQuery(ActivityResult.class);
        reminderQry.andQualifier(ExpressionFactory.matchExp("field", REMINDER_RESULT_NAME));
        reminderQry.andQualifier(ExpressionFactory.matchExp("appointment.client_id", ptRef));
        reminderQry.addOrdering("appointmentDate", SortOrder.DESCENDING);
        // No cache, so each reload reads the current database row rather than an earlier result.
        reminderQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        reminderQry.setFetchLimit(1);
        loadReminder();
    }

    private void loadReminder() {
        this.reminder = (ActivityResult) Cayenne.objectForQuery(ctx, reminderQry);
    }

    public String getReminder() {
        return reminder == null ? null : reminder.getValue();
    }

    /**
     * Reuses the loaded reminder if one exists, moving it to the given appointment; only without
     * one is a new row created. localObject places the appointment in this context before linking.
     * Nothing is stored until save.
     */
    public void setReminder(Appointment apt, String value) {
        if (reminder == null) {
            this.reminder =  ctx.newObject(ActivityResult.class);
            reminder.setField(REMINDER_RESULT_NAME);
        }
        reminder.setAppointmentDate(apt.getAppointmentDate());
        reminder.setAppointmentNo(apt.getAppointmentNo());
        reminder.setAppointment(ctx.localObject(apt));
        reminder.setValue(value);
    }

    protected String getAppointmentID() {
        return reminder == null ? "N/A" : reminder.getAppointmentDate() + ":" + reminder.getAppointmentNo();
    }

    public String getFuser() {
        return reminder == null ? null : reminder.getFuser();
    }

    /**
     * On any failure, including an optimistic lock conflict, all uncommitted changes in the
     * context are discarded and the reminder is reloaded from the database, then false is
     * returned; no notification is sent.
     */
    public boolean save() {
        try {
            ctx.commitChanges();
            VisionsMap.notifyOthers(getTopicID(), getTopicSignature());
            return true;
        } catch (OptimisticLockException e) { // TODO: warn about failed save due to newer edits ?
        } catch (Exception ex) {
            if (!VisionsMap.isDuplicateFailure(ex)) {
                ex.printStackTrace();
            }
        }
        ctx.rollbackChanges();
        loadReminder();
        return false;
    }

    public void delete() {
        if (reminder != null) {
            ctx.deleteObjects(reminder);
            ctx.commitChanges();
            // Picks up the next newest reminder, or null if none remain.
            loadReminder();
        }
    }
// <editor-fold defaultstate="collapsed" desc="Message methods">

    @Override
    public String getTopicID() {
        return "ReminderNote:" + ptRef;
    }

    @Override
    public String getTopicSignature() {
        return signature;
    }
    // </editor-fold>
}
