/*
 * Creates new appointment rows and assigns their per-date appointment numbers. save numbers a NEW
 * record as the day's highest APPOINT_NO plus one. When VISIONS_PRESENT is set it also adds a
 * "Consultation" twin numbered one higher that points back through its parallel date and number.
 * After an insert, onPostPersist rewrites the stored times under that same setting. The static
 * batch methods share one context and a running counter: addToBatch queues consecutive slots, and
 * saveBatch commits them, broadcasts the last specialist and date, and drops the context.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.auto._AppointmentNew;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;

import others.jfxtras.api.AgendaItem;

public class AppointmentNew extends _AppointmentNew {
/**
 * Batch state shared by addToBatch and saveBatch; ctx lives until saveBatch, and nextAptNo is the
 * last number handed out for lastDate.
 */
private static DataContext ctx;
private static String lastDate;
private static String lastSpec;
private static int nextAptNo;

@Override
public void setSpecialistInfo(Specialist pers) {
	// Maps the specialist into this record's context, because Cayenne cannot relate objects from
	// different contexts.
	super.setSpecialistInfo(getObjectContext().localObject(pers));
}

public SaveResult save() {
	AppointmentNew parallelItem = null;
	// Only unsaved records get a number, so a retry after a failed commit queries the current
	// maximum again.
	if (getPersistenceState() == PersistenceState.NEW) {
		// This next attribute is mandatory.
		setAppointmentNo(getNextAppointmentNo());
		if (Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
			parallelItem = getObjectContext().newObject(AppointmentNew.class);
			parallelItem.setSpecialistInfo(getSpecialistInfo());
			parallelItem.setDescription("Consultation");
			parallelItem.setAppointmentDate(getAppointmentDate());
			parallelItem.setParallelDate(getAppointmentDate());
			final int aptNo = getAppointmentNo();
			// For example, main number 5 gives a twin numbered 6 whose parallel number is 5; the
			// next query for that date then returns 7.
			parallelItem.setAppointmentNo(aptNo+1);
			parallelItem.setParallelNo(aptNo);
			parallelItem.setTimeFrom(getTimeFrom());
			parallelItem.setTimeTo(getTimeTo());
		}
	}
	try {
		getObjectContext().commitChanges();
	}
	catch (Exception	ex) {
		if (parallelItem != null) {
			// A retry adds its own parallel record, so this uncommitted one is dropped.
			getObjectContext().deleteObject(parallelItem);
		}
		if (VisionsMap.isDuplicateFailure(ex)) {
			return SaveResult.DUPLICATE_ERROR;
		}
		ex.printStackTrace();
		return SaveResult.FAILED;
	}
	return SaveResult.SUCEEDED;
}

private int getNextAppointmentNo() {
	final Map<String, Object> parameter = new HashMap<>();
	parameter.put("dayt", getAppointmentDate());
	// The maximum for the date is read straight from the table with caching off, so numbers
	// committed by other users are seen. For example, a maximum of 12 yields 13, and a date with
	// no rows gives null and therefore 1.
	String aptNoSql = "select max(APPOINT_NO) as LAST from APPOINTMENT where APPOINT_DATE = #bind($dayt)";
	final SQLTemplate aptNoQry = new SQLTemplate(Appointment.class, aptNoSql);
	aptNoQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
	aptNoQry.setFetchingDataRows(true);
	final List<DataRow> result = (List<DataRow>)getObjectContext().performQuery(aptNoQry.createQuery(parameter));
	final Object lastNo = result.get(0).get("LAST");
	return lastNo == null ? 1 : (int) lastNo + 1;
}

@Override
protected void onPostAdd() {
	FDataSetter.onPostAdd(this);
}

@Override
protected void onPrePersist() {
	FDataSetter.onPrePersist(this);
}

/**
 * Shifts the stored times of this appointment back 70 years, onto the 1900 base date.
 */
@Override
protected void onPostPersist() {
	if (Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
		// The TIME_FROM > 1970-01-01 condition restricts the update to rows not yet shifted, so a
		// repeated run leaves already moved times alone.
		String set1900time = "update APPOINTMENT set TIME_FROM = dateadd( year,-70,TIME_FROM ), TIME_TO = dateadd( year,-70,TIME_TO ) where APPOINT_DATE = #bind($dayt) and APPOINT_NO = #bind($aptNo) and TIME_FROM > '1970-01-01'";
		final SQLTemplate updateTime = new SQLTemplate(Appointment.class, set1900time);
		final Map<String, Object> parameter = new HashMap<>();
		parameter.put("dayt", getAppointmentDate());
		parameter.put("aptNo", getAppointmentNo());
		updateTime.setParameters(parameter);
		getObjectContext().performGenericQuery(updateTime);
	}
}

/**
 * Finds the agenda view with the same date and number in the shared context;
 * Cayenne.objectForQuery returns null when none matches.
 */
public AgendaItem getAgendaAppointment() {
	final SelectQuery agendaQry = new SelectQuery(AgendaAppointment.class);
	agendaQry.setQualifier(ExpressionFactory.matchExp("appointmentDate", getAppointmentDate()));
	agendaQry.andQualifier(ExpressionFactory.matchExp("appointmentNo", getAppointmentNo()));
	return (AgendaItem) Cayenne.objectForQuery(VisionsMap.getContext(), agendaQry);
}


/**
 * Advances the caller's calendar by length minutes, so consecutive calls lay out back-to-back
 * slots: 09:00 with 15 gives 09:00–09:15 and leaves the calendar at 09:15. Queued items are not
 * yet in the table, so only the first item of each date queries the maximum, and later ones on the
 * same date increment the counter.
 */
public static void addToBatch(Calendar cal, int length, Specialist spec, String type) {
	if (ctx == null)
		ctx = VisionsMap.getContext();
	final AppointmentNew newItem = ctx.newObject(AppointmentNew.class);
	newItem.setAppointmentDate(new Date(cal.getTimeInMillis()));
	newItem.setTimeFrom(new Time(cal.getTimeInMillis()));
	cal.add(Calendar.MINUTE, length);
	newItem.setTimeTo(new Time(cal.getTimeInMillis()));
	newItem.setSpecialistInfo(spec);
	newItem.setDescription(type);
	final String currentDate = newItem.getAppointmentDate().toString();
	if (currentDate.equals(lastDate))
		nextAptNo++;
	else {
		nextAptNo = newItem.getNextAppointmentNo();
	}
	newItem.setAppointmentNo(nextAptNo);
	lastSpec = spec.getId();
	lastDate = currentDate;
}

/**
 * Commits all queued items, broadcasts on "Appointments" using the last added specialist and date,
 * and clears ctx so the next batch fetches a context afresh.
 */
public static void saveBatch() {
	if (ctx != null) ctx.commitChanges();
	VisionsMap.notifyOthers("Appointments", lastSpec+":"+lastDate);
	ctx = null;
}
}
