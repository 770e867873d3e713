/*
 * An open appointment slot, whose main job is moving a patient's booking into it from a previous
 * appointment. transferActivitiesFrom first copies the description and location and saves with
 * transferringActivities set, so that onPostUpdate skips the parallel-row update and per-record
 * broadcast. It then copies the administrative fields into this slot's AppointmentAdmin and marks
 * the old one as moved. Next, dependent tables are repointed with raw SQL, the move is broadcast,
 * and the old appointment is cancelled and audited. updateParallelRecord keeps a parallel row's
 * client and end time in step when VISIONS_PRESENT is set.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Time;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.auto._AppointmentOpen;
import quasalor.broadcast.SendsMessage;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.map.DbAttribute;
import org.apache.cayenne.map.DbRelationship;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.reflect.ClassDescriptor;

public class AppointmentOpen extends _AppointmentOpen implements SendsMessage {
private transient boolean transferringActivities = false;
/**
 * processRelationships repoints only those tables whose join columns are all in this list.
 */
private static List<String> mandatoryFields = Arrays.asList("APPOINT_DATE", "APPOINT_NO");

/**
 * Finds the open slot with the same date and number as the given appointment, in the shared
 * context.
 */
public static AppointmentOpen getOpenAppointment(Appointment apt) {
	final SelectQuery openAptQry = new SelectQuery(AppointmentOpen.class);
	openAptQry.andQualifier(ExpressionFactory.matchExp("appointmentDate", apt.getAppointmentDate()));
	openAptQry.andQualifier(ExpressionFactory.matchExp("appointmentNo", apt.getAppointmentNo()));
	return (AppointmentOpen)Cayenne.objectForQuery(VisionsMap.getContext(), openAptQry);
}

public Appointment getAppointment() {
	final SelectQuery aptAdminQry = new SelectQuery(Appointment.class);
	aptAdminQry.andQualifier(ExpressionFactory.matchExp("appointmentDate", getAppointmentDate()));
	aptAdminQry.andQualifier(ExpressionFactory.matchExp("appointmentNo", getAppointmentNo()));
	return (Appointment)Cayenne.objectForQuery(VisionsMap.getContext(), aptAdminQry);
}

/**
 * Only optimistic-lock failures are caught; any other exception propagates to the caller.
 */
public SaveResult save() {
	try {
		getObjectContext().commitChanges();
	}
	catch (OptimisticLockException	ex) {
		// The flag is reset so the next update runs the normal callback path. Reading fuser after
		// invalidation re-fetches the row: a deleted row gives FAILED, otherwise HAS_CHANGED.
		transferringActivities = false;
		getObjectContext().invalidateObjects(this);
		try {
			System.err.println("Updated by: " + FDataAudit.checkUser(getFuser()));
		} catch (FaultFailureException ffe) {
			return SaveResult.FAILED;
		}
		return SaveResult.HAS_CHANGED;
	}
	return SaveResult.SUCEEDED;
}

@Override
protected void onPreUpdate() {
	FDataSetter.onPreUpdate(this);
}

@Override
protected void onPostUpdate() {
	// Announce change to other UI's
	final String updateInfo = getSpecialist_id().trim() + ":"+ getAppointmentDate() + ":" + getTopicSignature();
	// The "Appointments" broadcast is sent for every update, including the one made during a
	// transfer.
	VisionsMap.notifyOthers("Appointments", updateInfo);

	if (transferringActivities) {
		transferringActivities = false;
		return;
	}
	updateParallelRecord(getAppointmentDate(), getAppointmentNo(), getClient_id(), null);

	// Specific record has changed.
	VisionsMap.notifyOthers(getTopicID(), updateInfo);
}

/**
 * Updates the rows whose PAR_APPOINT_NO equals aptNo on that date, i.e. the twins created by
 * AppointmentNew.save. TIME_TO is set only when an end time is given. #bindEqual renders "= ?" or
 * "IS NULL", so null arguments still match. The query runs directly in the shared context, outside
 * this object's commit.
 */
static void updateParallelRecord(Date aptDate, Integer aptNo, String ptNo, Time endTime) {
	if (Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
		String sql = "update APPOINTMENT set CLEINT_NO = #bind($ptNo)";
		if (endTime != null)
			sql += ", TIME_TO = #bind($endTime)";
		sql += " where APPOINT_DATE #bindEqual($aptDate) and PAR_APPOINT_NO #bindEqual($aptNo)";
		final SQLTemplate parallelRecordUpdate = new SQLTemplate(AppointmentOpen.class, sql);
		final Map<String, Object> parameters = new HashMap<>(8);
		parameters.put("aptNo", aptNo);
		parameters.put("aptDate", aptDate);
		parameters.put("endTime", endTime);
		parameters.put("ptNo", ptNo);
		parallelRecordUpdate.setParameters(parameters);
		VisionsMap.getContext().performNonSelectingQuery(parallelRecordUpdate);
	}
}

/**
 * Returns false for a null source or a failed save, and throws if the new slot's client differs
 * from the source's. The slot's own save comes first, so the later admin copy and table moves act
 * on a committed slot.
 */
public boolean transferActivitiesFrom(Appointment prevApt) throws Exception {
	if (prevApt == null)
		return false;

	if (! prevApt.getClient_id().equals(getClient_id()))
		throw new Exception("Appointment has been taken.");

	setDescription(prevApt.getDescription());
	setLocation(prevApt.getLocation());
	transferringActivities = true;
	if (save() != SaveResult.SUCEEDED)
		return false;

	final boolean transfered = transferAdminFrom(prevApt.getAdmin());

	if (transfered) {
		processRelationships(prevApt);

		// Announce the move to other UI's
		final String from = prevApt.getAppointmentDate() + "#" + prevApt.getAppointmentNo();
		final String to = getAppointmentDate() + "#" + getAppointmentNo();
		VisionsMap.notifyOthers("AppointmentMoved:" + from, to);

		// Prefixes the start time and keeps "@HH:MM", e.g. 09:30:00 becomes "@09:30".
		String atStartTime = ("@" + prevApt.getTimeFrom()).substring(0, 6);
		try {
			prevApt.cancel();
		}
		catch (Exception ex) {
			System.err.println("Previous appointment NOT cleared: "+ from + atStartTime);
			return true;
		}
		finally {
			System.err.println("Patient MovedTo: "+ to);
			FDataAudit.auditUpdate((DataContext)getObjectContext(), getAppointmentDate(), getAppointmentNo(), "Appointment Moved From", from + atStartTime);
		}
		return true;
	}
	else
		return false;
}

/**
 * Expects an admin row to exist for this slot's date and number. It copies six fields and resets
 * fstatus. HAS_CHANGED or FAILED throws, naming the slot's last user, or reporting deletion if the
 * re-fetch fails. SUCEEDED flags the old admin as moved. DUPLICATE_ERROR reaches the default
 * branch and returns false.
 */
private boolean transferAdminFrom(AppointmentAdmin prevAdmin) throws Exception {
	final SelectQuery aptAdminQry = new SelectQuery(AppointmentAdmin.class);
	aptAdminQry.andQualifier(ExpressionFactory.matchExp("appointmentNo", getAppointmentNo()));
	aptAdminQry.andQualifier(ExpressionFactory.matchExp("appointmentDate", getAppointmentDate()));
	final AppointmentAdmin newAdmin = (AppointmentAdmin)Cayenne.objectForQuery(VisionsMap.getContext(), aptAdminQry);
	newAdmin.setAssistant(prevAdmin.getAssistant());
	newAdmin.setAuthorisationNo(prevAdmin.getAuthorisationNo());
	newAdmin.setComplaintPrime(prevAdmin.getComplaintPrime());
	newAdmin.setComplaintSec(prevAdmin.getComplaintSec());
	newAdmin.setManagement(prevAdmin.getManagement());
	newAdmin.setSummary(prevAdmin.getSummary());
	newAdmin.setFstatus("");
	switch (newAdmin.save()) {
		case HAS_CHANGED:
		case FAILED:
			getObjectContext().invalidateObjects(this);
			String message = "Appointment cleared by ";
			try {
				message += getFuser();
			} catch (FaultFailureException ffe) {
				message = "Someone has deleted the NEW appointment !?";
			}
			throw new Exception(message);
		case SUCEEDED:
			prevAdmin.setAppointmentMoved(true);
			return true;
		default:
			return false;
	}
}

private void processRelationships(Appointment prevApt) {
	// Table name is quoted per database adapter
	String sql = " set APPOINT_DATE = #bind($newDate), APPOINT_NO = #bind($newNo) where APPOINT_DATE = #bind($prevDate) and APPOINT_NO = #bind($prevNo)";
	// $table is substituted as raw text rather than bound, and each adapter gets its own
	// identifier quoting.
	final SQLTemplate relationShipUpdate = new SQLTemplate(AppointmentOpen.class, "update \"$table\"" + sql);
	relationShipUpdate.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter", "update [$table]"+sql);
	relationShipUpdate.setTemplate("org.apache.cayenne.dba.mysql.MySQLAdapter", "update `$table`"+sql);
	final Map<String, Object> parameters = new HashMap<>(8);
	parameters.put("prevNo", prevApt.getAppointmentNo());
	parameters.put("prevDate", prevApt.getAppointmentDate());
	parameters.put("newDate", getAppointmentDate());
	parameters.put("newNo", getAppointmentNo());
	final ClassDescriptor descriptor = getObjectContext().getEntityResolver().getClassDescriptor(prevApt.getObjectId().getEntityName());
	// Walks the database relationships of the previous appointment's table, skipping the
	// self-reference. The same template and parameter map are reused, with only the table name
	// swapped on each pass.
	for (final DbRelationship relationship : descriptor.getEntity().getDbEntity().getRelationships()) {
		final String tableName = relationship.getTargetEntityName();
		if (tableName.equalsIgnoreCase("APPOINTMENT"))
			continue;
		final Collection<DbAttribute> relationFields = relationship.getTargetAttributes();
		if (relationFields.stream().allMatch(dbField -> mandatoryFields.contains(dbField.getName())))	 {
			parameters.put("table", tableName);
			relationShipUpdate.setParameters(parameters);
			VisionsMap.getContext().performNonSelectingQuery(relationShipUpdate);
		}
	}
	parameters.put("ptID", getClient_id());
	// Diagnoses are linked by client and date rather than by appointment number, so only the date
	// is moved, and only for this client.
	final String updDiagSql = "update PATIENT_DIAGNOSIS set DIAG_DATE = #bind($newDate) where CLEINT_NO = #bind($ptID) and DIAG_DATE = #bind($prevDate)";
	final SQLTemplate patientDiagnosisUpdate = new SQLTemplate(PatientDiagnosis.class, updDiagSql );
	patientDiagnosisUpdate.setParameters(parameters);
	VisionsMap.getContext().performNonSelectingQuery(patientDiagnosisUpdate);
	// The attachment id is the text "date,number", spliced literally into quoted strings, e.g.
	// number 4 gives '<date>,4'.
	final String updMsgSql = "update MESSAGE_LINKS set MES_L_ATT_ID = '$newDate,$newNo' where MES_L_ATT_ID = '$prevDate,$prevNo'";
	final SQLTemplate messageAttachmentUpdate = new SQLTemplate(MessageAttachment.class, updMsgSql );
	messageAttachmentUpdate.setParameters(parameters);
	VisionsMap.getContext().performNonSelectingQuery(messageAttachmentUpdate);
}

@Override
public String getTopicID() {
	return "Open Appointments";
}

@Override
public String getTopicSignature() {
	return hashCode() + "@" + getObjectContext().hashCode();
}

/**
 * Shows the start time as HH:MM.
 */
@Override
public String toString() {
	// A time prints as HH:MM:SS, so the first five characters give HH:MM.
	return getTimeFrom().toString().substring(0, 5);
}
}
