package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.converter.DateTimeStringConverter;

import quasalor.admedfx.tables.auto._Specialist;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

import others.jfxtras.api.AgendaItem;
import others.ralleytn.simple.json.JSONObject;

/**
 * Wrapper for the doctors table.<p>
 * <p>
 * This class represents the doctor fields in the database.<br>
 * The toString() method formats the title, forename and surname into a readable string.
 * </p>
 * <p>
 * A dummy (unsaved) instance can be created that only carries a display text.
 *
 */
public class Specialist extends _Specialist implements CayenneItem {

	private SQLTemplate aptTypeQry;

	private SQLTemplate aptMonthQry;

	private SelectQuery nonWorkDayQry;

	/**
	 * Created on first access and not persisted with the entity.
	 */
	private transient StringProperty receptionProp;
	private transient StringProperty locationProp;
	public static final String RECEPTION_PROPERTY = "reception";
	public static final String LOCATION_PROPERTY = "location";

	private final static DateTimeStringConverter string2Date = new DateTimeStringConverter("yyyy-MM-dd HH:mm:ss");

	public Specialist() {
		// Fields will be realised when needed
	}

	/**
	 * Constructs a dummy instance of the specifalist.
	 * 
	 * @param dummy is the text to display in the UI
	 */
	public Specialist(String dummy) {
		// Not registered with any context, so the object stays TRANSIENT, which isDummy relies on.
		// The hashCode keeps ids of separate dummies apart.
		writePropertyDirectly("id", "?" + hashCode() + "?");
		writePropertyDirectly("title", dummy);
		writePropertyDirectly("firstname", "");
		writePropertyDirectly("surname", "");
		formalName = dummy;
	}

	/**
	 * Used to determine whether this is the dummy entry or not
	 */
	public boolean isDummy() {
		return getPersistenceState() == PersistenceState.TRANSIENT;
	}

	/**
	 * Count the number of appointments on a given date.
	 * 
	 * @param theDay the date to count appointments on
	 * @param booked if true count only booked appointments else count all appointments
	 * @return the number of appointmnets
	 */
	public long getAppointmentCount(Date theDay, boolean booked) {
		SelectQuery countQry = new SelectQuery(Appointment.class);
		countQry.setQualifier(ExpressionFactory.matchExp("appointmentDate", theDay));
		if (booked) {
			countQry.andQualifier(ExpressionFactory.noMatchExp("client_id", null));
		}
		// A transient dummy adds no specialist filter, so the count covers every doctor's
		// appointments on that day.
		if (getPersistenceState() != PersistenceState.TRANSIENT) {
			countQry.andQualifier(ExpressionFactory.matchExp("specialistInfo", this));
		}
		return CayenneAggregateUtils.count(VisionsMap.getContext(), countQry);
	}

	/**
	 * Latest future day with more than two appointments for this doctor. If there is none, the
	 * current date and time are returned.
	 */
	public Calendar getLastAppointmentDate() {
		Calendar cal = Calendar.getInstance();
		String sqlMS = "select top 1";
		String lastDateSql = " "
				+ "APPOINT_DATE, count(*) "
				+ "from APPOINTMENT "
				+ "where APPOINT_DATE > #bind($today) "
				+ "and PERS_ID = #bind($doctor) "
				+ "group by APPOINT_DATE "
				+ "having count(*) > 2 "
				+ "order by APPOINT_DATE desc";
		// The default text uses "top 1"; the MySQL adapter gets the same query ending in "limit
		// 1".
		SQLTemplate lastDateQry = new SQLTemplate(Appointment.class, sqlMS + lastDateSql);
		lastDateQry.setTemplate("org.apache.cayenne.dba.mysql.MySQLAdapter", "select" + lastDateSql + " limit 1");
		lastDateQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		lastDateQry.setFetchingDataRows(true);
		Map<String, Object> localParam = new HashMap<>(4);
		localParam.put("today", new Date(System.currentTimeMillis()));
		localParam.put("doctor", getId());
		lastDateQry.setParameters(localParam);
		@SuppressWarnings("unchecked")
		List<DataRow> rowList = getObjectContext().performQuery(lastDateQry);
		if (!rowList.isEmpty()) {
			cal.setTime((java.util.Date) rowList.get(0).get("APPOINT_DATE"));
		}
		return cal;
	}

	/**
	 * If activities are set up for open appointment slots fing the types of all the open slots after todays timestamp,
	 * as ordered by increasing timestamp
	 * 
	 * @return list of types and first available slot
	 */
	public List<AppointmentOpenType> getOpenAppointmentTypes() {
		// Built once and reused; the parameters are replaced on every call. Grouping gives one row
		// per activity type with its earliest open slot after now.
		if (aptTypeQry == null) {
			aptTypeQry = new SQLTemplate(AppointmentOpenType.class, "select ACTIVITY_TYPE,#result("
					+ "'min(timestamp(APPOINT_DATE,TIME_FROM))'"
					+ " 'Timestamp' 'SLOT') from APPOINTMENT "
					+ "where timestamp(APPOINT_DATE,TIME_FROM) > #bind($now 'TIMESTAMP') "
					+ "and PERS_ID = #bind($doctor) "
					+ "and CLEINT_NO is null "
					+ "and PAR_APPOINT_NO is null "
					+ "group by ACTIVITY_TYPE "
					+ "order by SLOT");
			aptTypeQry.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter", "select ACTIVITY_TYPE,#result("
					+ "'min(APPOINT_DATE+TIME_FROM)'"
					+ " 'Timestamp' 'SLOT') from APPOINTMENT "
					+ "where (APPOINT_DATE+TIME_FROM) > #bind($now 'TIMESTAMP') "
					+ "and PERS_ID = #bind($doctor) "
					+ "and CLEINT_NO is null "
					+ "and PAR_APPOINT_NO is null "
					+ "group by ACTIVITY_TYPE "
					+ "order by SLOT");
			aptTypeQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			aptTypeQry.setFetchingDataRows(true);
		}
		Map<String, Object> localParam = new HashMap<>(4);
		localParam.put("now", new Timestamp(System.currentTimeMillis()));
		localParam.put("doctor", getId());
		aptTypeQry.setParameters(localParam);
		@SuppressWarnings("unchecked")
		List<DataRow> rowList = getObjectContext().performQuery(aptTypeQry);
		if (rowList.isEmpty()) {
			return Collections.emptyList();
		}

		// Rows are ordered by SLOT, so the first and last give the date span for the
		// non-working-day lookup.
		java.sql.Date startDate = new java.sql.Date(((java.sql.Timestamp) rowList.get(0).get("SLOT")).getTime());
		java.sql.Date endDate = new java.sql.Date(((java.sql.Timestamp) rowList.get(rowList.size() - 1).get("SLOT"))
				.getTime());
		// Keys are java.sql.Date strings (yyyy-mm-dd), the same form isWorkingDay builds, so the
		// lookup compares like with like.
		Set<String> nwdSet = getNonWorkingDays(startDate, endDate)
				.stream()
					.map(item -> new java.sql.Date(item.getStartTime().getTimeInMillis()).toString())
					.collect(Collectors.toSet());

		return rowList
				.stream()
					.filter(row -> !"Time Off".equals(row.get("ACTIVITY_TYPE"))) // Skip time off anomaly
					.filter(row -> isWorkingDay(row, nwdSet) || hasReplacement(row))
					.map(row -> new AppointmentOpenType(row.get("ACTIVITY_TYPE").toString(),
																							(java.sql.Timestamp) row.get("SLOT")))
					.collect(Collectors.toList());
	}

	private boolean isWorkingDay(DataRow row, Set<String> nwdSet) {
		return !nwdSet.contains(new java.sql.Date(((java.sql.Timestamp) row.get("SLOT")).getTime()).toString());
	}

	private boolean hasReplacement(DataRow row) {
		java.sql.Timestamp slot = (java.sql.Timestamp) row.get("SLOT");
		String actType = row.get("ACTIVITY_TYPE").toString();
		// The search starts at the slot itself (>=). The "Dummy" type only serves to combine the
		// date and time into one timestamp.
		Optional<AppointmentOpenType> open = getFirstOpenAppointment(actType, slot)
				.map(apt -> new AppointmentOpenType("Dummy", apt.getAppointmentDate(), apt.getTimeFrom()));
		if (open.isPresent()) {
			row.put("SLOT", open.get().getDateTime());
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private List<DataRow> getOpenAppointmentList(String appointmentType) {
		if (aptMonthQry == null) {
			// Allow any appointments with no client
			String aptMonthSql = "select APPOINT_DATE, #result('min(TIME_FROM)' 'Time' 'EARLIEST'), "
					+ "#result('max(TIME_FROM)' 'Time' 'LATEST') from APPOINTMENT "
					+ "where APPOINT_DATE >= #bind($today) "
					+ "and CLEINT_NO is null "
					+ "and PAR_APPOINT_NO is null "
					+ "and PERS_ID = #bind($doctor) "
					+ "and ACTIVITY_TYPE = #bind($aptType) "
					+ "group by APPOINT_DATE "
					+ "order by APPOINT_DATE";
			aptMonthQry = new SQLTemplate(Appointment.class, aptMonthSql);
			aptMonthQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			aptMonthQry.setFetchingDataRows(true);
		}
		Map<String, Object> localParam = new HashMap<>(8);
		localParam.put("today", new Date(System.currentTimeMillis()));
		localParam.put("now", new Time(System.currentTimeMillis()));
		localParam.put("aptType", appointmentType);
		localParam.put("doctor", getId());
		aptMonthQry.setParameters(localParam);
		return getObjectContext().performQuery(aptMonthQry);
	}

	/**
	 * Get the days with open appointments of the given type from today on, grouped by year/month, returned as
	 * Map<YYYY-MM, List<OpenAppointmentsDay>>
	 * 
	 * @return appointment days grouped by month
	 */
	public Map<String, List<OpenAppointmentsDay>> getOpenAppointmentMonths(String forType) {

		return getOpenAppointmentList(forType)
				.stream()
					.collect(
								Collectors.groupingBy(row -> row.get("APPOINT_DATE").toString().substring(0, 7),
											Collectors.mapping(row -> new OpenAppointmentsDay(
																										(java.util.Date) row.get("APPOINT_DATE"),
																										(Time) row.get("EARLIEST"),
																										(Time) row.get("LATEST")),
																										Collectors.toList())));
	}

	/**
	 * Get the non client entities in the appointments table for a day.
	 * 
	 * @param day the date we want
	 * @return the entities
	 */
	public List<AppointmentOpen> getOpenAppointments(java.util.Date day, String ofType) {
		SelectQuery aptDayQry = new SelectQuery(AppointmentOpen.class);
		aptDayQry.setQualifier(ExpressionFactory.matchExp("appointmentDate", day));
		aptDayQry.andQualifier(ExpressionFactory.matchExp("specialist_id", getId()));
		aptDayQry.andQualifier(ExpressionFactory.matchExp("description", ofType));
		aptDayQry.addOrdering("timeFrom", SortOrder.ASCENDING);
		aptDayQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		return getObjectContext().performQuery(aptDayQry);
	}

	/**
	 * Find the earliest open appointment Option for this doctor among the next 21 days that have open slots
	 * 
	 * @param fromDate
	 * @return an optional with the first appointment on a working day (or nothing if none found)
	 */
	public Optional<Appointment> getFirstOpenAppointment(String ofType, Timestamp fromDate) {

		SQLTemplate firstOpenAptQry = new SQLTemplate(Appointment.class,
				"select A1.APPOINT_DATE, A1.TIME_FROM, A1.APPOINT_NO, A1.PERS_ID from APPOINTMENT A1 "
						+ "join (select APPOINT_DATE, min(TIME_FROM) as SLOT from APPOINTMENT "
						+ "where timestamp(APPOINT_DATE,TIME_FROM) >= #bind($afterDate) "
						+ "and PERS_ID = #bind($doctor) "
						+ "and ACTIVITY_TYPE = #bind($aptType) "
						+ "and CLEINT_NO is null "
						+ "and PAR_APPOINT_NO is null "
						+ "group by APPOINT_DATE) A2 "
						+ "on (A1.APPOINT_DATE=A2.APPOINT_DATE and A1.TIME_FROM=A2.SLOT) "
						+ "where PERS_ID = #bind($doctor) "
						+ "and PAR_APPOINT_NO is null "
						+ "order by A1.APPOINT_DATE");
		firstOpenAptQry.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter",
																"select A1.APPOINT_DATE, A1.TIME_FROM, A1.APPOINT_NO, A1.PERS_ID from APPOINTMENT A1 "
																		+ "join (select APPOINT_DATE, min(TIME_FROM) as SLOT from APPOINTMENT "
																		+ "where (APPOINT_DATE+TIME_FROM) >= #bind($afterDate) "
																		+ "and PERS_ID = #bind($doctor) "
																		+ "and ACTIVITY_TYPE = #bind($aptType) "
																		+ "and CLEINT_NO is null "
																		+ "and PAR_APPOINT_NO is null "
																		+ "group by APPOINT_DATE) A2 "
																		+ "on (A1.APPOINT_DATE=A2.APPOINT_DATE and A1.TIME_FROM=A2.SLOT) "
																		+ "where PERS_ID = #bind($doctor) "
																		+ "and PAR_APPOINT_NO is null "
																		+ "order by A1.APPOINT_DATE");
		firstOpenAptQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		// The inner query yields one earliest slot per day, so at most 21 days are examined. If
		// all of them are non-working, the result is empty.
		firstOpenAptQry.setFetchLimit(21);
		Map<String, Object> localParam = new HashMap<>(4);
		localParam.put("afterDate", fromDate);
		localParam.put("aptType", ofType);
		localParam.put("doctor", getId());
		firstOpenAptQry.setParameters(localParam);
		@SuppressWarnings("unchecked")
		List<Appointment> aptList = getObjectContext().performQuery(firstOpenAptQry);
		if (aptList.isEmpty()) {
			return Optional.empty();
		}

		Date startDate = aptList.get(0).getAppointmentDate();
		Date endDate = aptList.get(aptList.size() - 1).getAppointmentDate();
		Set<String> nwdSet = getNonWorkingDays(startDate, endDate)
				.stream()
					.map(item -> new java.sql.Date(item.getStartTime().getTimeInMillis()).toString())
					.collect(Collectors.toSet());

		return aptList
				.stream()
					.filter(apt -> !(nwdSet.contains(apt.getAppointmentDate().toString())))
					.findFirst();
	}

	/**
	 * Gets the list of non working days for the specialist (including public and lunar holidays) between two dates,
	 * sorted by start time.
	 * 
	 * @param sqlDate1 first date required
	 * @param sqlDate2 last date required
	 * @return the non working days in the range
	 */
	public List<AgendaItem> getNonWorkingDays(Date sqlDate1, Date sqlDate2) {
		Map<String, Object> nonWorkParam = new HashMap<>(6);
		// The window starts one day before sqlDate1 (86,400,000 ms earlier), so a start on the
		// 10th queries from the 9th. The extra day is cut off again by the trim against midnight
		// of sqlDate1 below.
		nonWorkParam.put("nwdate1", new Date(sqlDate1.getTime() - (24 * 3600 * 1000L)));
		nonWorkParam.put("nwdate2", sqlDate2);
		nonWorkParam.put("doctor", getId());
		// Built once per instance with $ placeholders; each call binds its own values through
		// createQuery, so the cached query never holds old dates.
		if (nonWorkDayQry == null) {
			// A null persId marks a day off for everyone. "between" includes both bounds.
			String qualifier = "(date between $nwdate1 and $nwdate2) and ((persId = $doctor) or (persId = null))";
			nonWorkDayQry = new SelectQuery(NonWorkDay.class);
			nonWorkDayQry.setQualifier(Expression.fromString(qualifier));
			// Rows in the generic year 9999 are OR-ed in whatever the range or person, so
			// recurring public holidays always come back and are moved to a real year below.
			nonWorkDayQry.orQualifier(createDateRangeExpression(9999));
			nonWorkDayQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE); // Don't cache
		}
		@SuppressWarnings("unchecked")
		List<AgendaItem> results = VisionsMap.getContext().performQuery(nonWorkDayQry.createQuery(nonWorkParam));

		int year2 = ((Date) nonWorkParam.get("nwdate2")).toLocalDate().getYear();
		LocalDate startDate = ((Date) nonWorkParam.get("nwdate1")).toLocalDate();
		int year1 = startDate.getYear();
		// A generic holiday whose day-of-year is after breakPoint takes year1, otherwise year2.
		// Example: sqlDate1 Dec 20 (non-leap) gives nwdate1 Dec 19, breakPoint 353. Generic Dec 25
		// (day 359) goes to year1 and generic Jan 1 (day 1) to year2. Within one year both years
		// are equal.
		int breakPoint = startDate.getDayOfYear();
		// Lunar holidays are placed in year2 only. Those that fall outside the range are removed
		// by the trim below.
		for (LunarHolidays hol : LunarHolidays.values()) {
			NonWorkDay nwd = new NonWorkDay();
			nwd.setDescription(hol.getDescription());
			nwd.setDate(new Date(hol.getDate(year2).getTimeInMillis()));
			nwd.editableProperty().set(false);
			nwd.lunarBased = true;
			results.add(nwd);
		}
		// Only the 9999 rows are reworked; lunar entries already carry real years and are skipped
		// by the prefix test. Holidays landing on a Sunday (DAY_OF_WEEK 1) each yield a Monday
		// clone.
		List<NonWorkDay> extraMondayNWD = results
				.stream()
					.map(item -> (NonWorkDay) item)
					.filter(nwd -> nwd.getDate().toString().startsWith("9999"))
					.peek(nwd -> nwd.changeYear
							(nwd.getStartTime().get(Calendar.DAY_OF_YEAR) > breakPoint ? year1 : year2))
					.filter(nwd -> nwd.getStartTime().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
					.map(nwd -> nwd.getMondayClone())
					.collect(Collectors.toList());
		// Walk both lists by start time. A Monday clone equal to an agenda item is removed from
		// extraMondayNWD so that day is not listed twice. The walk stops when either list runs
		// out.
		results.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
		extraMondayNWD.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
		Iterator<NonWorkDay> itMonday = extraMondayNWD.iterator();
		Iterator<AgendaItem> itAgenda = results.iterator();
		if (itMonday.hasNext() && itAgenda.hasNext()) {
			AgendaItem item = itAgenda.next();
			NonWorkDay nwd = itMonday.next();
			slider: while (true) {
				// Slide the agenda iterator until it reaches or passes the current Monday
				while (item.getStartTime().before(nwd.getStartTime())) {
					if (itAgenda.hasNext()) {
						item = itAgenda.next();
					} else {
						break slider; // Finished
					}
				}
				if (item.getStartTime().equals(nwd.getStartTime())) {
					// Already on list
					itMonday.remove();
					if (itMonday.hasNext()) {
						nwd = itMonday.next();
					} else {
						break slider; // Finished
					}
				}
				// Slide Mondays until we reach or pass the new agenda item or the end of the Monday list
				while (item.getStartTime().after(nwd.getStartTime())) {
					if (itMonday.hasNext()) {
						nwd = itMonday.next();
					} else {
						break slider; // Finished
					}
				}
			}
		}
		results.addAll(extraMondayNWD);
		// Sorting first lets the two loops below strip entries from each end. Those before
		// midnight of sqlDate1 or after sqlDate2 (not normalised) are dropped. The result is a
		// subList view of results.
		results.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
		int start = 0;
		int end = results.size();
		if (end > 0) {
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(sqlDate1);
			startCal.set(Calendar.HOUR_OF_DAY, 0);
			startCal.set(Calendar.MINUTE, 0);
			startCal.set(Calendar.SECOND, 0);
			startCal.set(Calendar.MILLISECOND, 0);
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(sqlDate2);
			for (; start < end && results.get(start).getStartTime().before(startCal); start++)
				;
			for (; end > 0 && results.get(end - 1).getStartTime().after(endCal); end--)
				;
		}
		return results.subList(start, end);
	}

	/**
	 * Gets the list of non working days for the specialist in the given year, optionally including public and lunar
	 * holidays.
	 * 
	 * @param year
	 * @param includePublic
	 * @return the non working days
	 */
	public List<NonWorkDay> getNonWorkingDays(Integer year, boolean includePublic) {
		Expression idFilter = ExpressionFactory.matchExp("persId", getId());
		if (includePublic) {
			idFilter = idFilter.orExp(ExpressionFactory.matchExp("persId", null));
		}
		SelectQuery awayDayQry2 = new SelectQuery(NonWorkDay.class);
		// Unlike the range version, these results are not sorted and Monday clones are not checked
		// against existing entries.
		awayDayQry2.setQualifier(createDateRangeExpression(year).andExp(idFilter));
		if (includePublic) {
			// Generic-year rows match regardless of person once public days are wanted.
			awayDayQry2.orQualifier(createDateRangeExpression(9999)); // Public holidays start in a generic year
		}
		awayDayQry2.setCacheStrategy(QueryCacheStrategy.NO_CACHE); // Don't cache
		@SuppressWarnings("unchecked")
		List<NonWorkDay> results = VisionsMap.getContext().performQuery(awayDayQry2);
		if (includePublic) {
			List<NonWorkDay> extraMondayNWD = results
					.stream()
						.filter(nwd -> nwd.getDate().toString().startsWith("9999"))
						.peek(nwd -> nwd.changeYear(year))
						.filter(nwd -> nwd.getStartTime().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
						.map(nwd -> nwd.getMondayClone())
						.collect(Collectors.toList());
			results.addAll(extraMondayNWD);
			for (LunarHolidays hol : LunarHolidays.values()) {
				NonWorkDay nwd = new NonWorkDay();
				nwd.setDate(new Date(hol.getDate(year.intValue()).getTimeInMillis()));
				nwd.setDescription(hol.getDescription());
				nwd.editableProperty().set(false);
				nwd.lunarBased = true;
				results.add(nwd);
			}
			return results;
		}
		return results;
	}

	private Expression createDateRangeExpression(Integer year) {
		// Covers the whole year, inclusive, in the default time zone. The year 9999 selects the
		// generic rows.
		java.util.Date yearStart = string2Date.fromString(year + "-01-01 00:00:00");
		java.util.Date yearEnd = string2Date.fromString(year + "-12-31 23:59:59");
		return ExpressionFactory.betweenExp("date", yearStart, yearEnd);
	}

	/**
	 * Delete open appointments in time range for this doctor.
	 * 
	 * @param dateFrom
	 * @param dateTo
	 * @param type 
	 */
	public void deleteOpenAppointments(Timestamp dateFrom, Timestamp dateTo, String type) {
		Map<String, Object> deleteParam = new HashMap<>(6);
		deleteParam.put("dateFrom", dateFrom);
		deleteParam.put("dateTo", dateTo);
		deleteParam.put("doctor", getId());
		deleteParam.put("type", type);
		String sqlQual = " between #bind($dateFrom 'TIMESTAMP') and #bind($dateTo 'TIMESTAMP')";
		// A transient dummy drops the doctor filter, so open slots of every doctor in the range
		// are deleted. A null type deletes all activity types.
		if (getPersistenceState() != PersistenceState.TRANSIENT) {
			sqlQual += " and PERS_ID = #bind($doctor)";
		}
		if (type != null) {
			sqlQual += " and ACTIVITY_TYPE = #bind($type)";
		}
		// Only slots without a client are deleted. The range is inclusive at both ends.
		sqlQual += " and CLEINT_NO is null";
		SQLTemplate delQry = new SQLTemplate(Appointment.class, "delete from APPOINTMENT where timestamp(APPOINT_DATE,TIME_FROM)" 
																			+ sqlQual);
		delQry.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter", "delete from APPOINTMENT "
				+ "where (APPOINT_DATE + cast(TIME_FROM as time))" + sqlQual);
		delQry.setParameters(deleteParam);
		VisionsMap.getContext().performNonSelectingQuery(delQry);
		// The notification names only the day of dateFrom, even when the range covers several
		// days.
		java.sql.Date startDay = new java.sql.Date(dateFrom.getTime());
		// A new instance is created only to read the topic id for open appointments.
		String openTopic = (new AppointmentOpen()).getTopicID();
		Consumer<Specialist> notify = spec -> { VisionsMap.notifyOthers("Appointments", spec.getId() + ":" + startDay); 
			VisionsMap.notifyOthers(openTopic, spec.getId() + ":" + startDay); };
		// After a dummy-wide delete every doctor is notified, since any of them may have lost
		// slots.
		if (getPersistenceState() == PersistenceState.TRANSIENT) {
			VisionsMap.getAllDoctors().stream().forEach(notify);
		} else {
			notify.accept(this);
		}
	}

	/**
	 * Delete the open appointments for this doctor on the given day
	 * 
	 * @param day
	 */
	public void deleteOpenAppointments(Date day) {
		Map<String, Object> deleteParam = new HashMap<>(4);
		deleteParam.put("doctor", getId());
		deleteParam.put("delDate", day);
		String sql = "delete from APPOINTMENT "
				+ "where APPOINT_DATE = #bind($delDate) "
				+ "and CLEINT_NO is null";
		// As above, a dummy deletes open slots for all doctors on that day.
		if (getPersistenceState() != PersistenceState.TRANSIENT) {
			sql += " and PERS_ID = #bind($doctor)";
		}
		SQLTemplate delQry = new SQLTemplate(Appointment.class, sql);
		delQry.setParameters(deleteParam);
		VisionsMap.getContext().performNonSelectingQuery(delQry);
		String openTopic = (new AppointmentOpen()).getTopicID();
		Consumer<Specialist> notify = spec -> { VisionsMap.notifyOthers("Appointments", spec.getId() + ":" + day); 
			VisionsMap.notifyOthers(openTopic, spec.getId() + ":" + day); };
		if (getPersistenceState() == PersistenceState.TRANSIENT) {
			VisionsMap.getAllDoctors().stream().forEach(notify);
		} else {
			notify.accept(this);
		}
	}

	/**
	 * Reception location property.
	 * 
	 * @return reception
	 */
	public StringProperty receptionProperty() {
		if (receptionProp == null) {
			receptionProp = new SimpleStringProperty();
		}
		return receptionProp;
	}

	/**
	 * Location property.
	 * 
	 * @return location
	 */
	public StringProperty locationProperty() {
		if (locationProp == null) {
			locationProp = new SimpleStringProperty();
		}
		return locationProp;
	}

	/**
	 * Read in reception and location from Json Object where it has been stored as Strings.
	 * 
	 * @param jsonObj
	 */
	public void setReceptionLocation(JSONObject jsonObj) {
		// A null object leaves both properties unchanged.
		if (jsonObj != null) {
			receptionProperty().set(jsonObj.getString(RECEPTION_PROPERTY));
			locationProperty().set(jsonObj.getString(LOCATION_PROPERTY));
		}
	}

	/**
	 * Build a Json Object holding reception and location as Strings.
	 * 
	 * @return the Json Object
	 */
	public JSONObject getReceptionLocation() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(RECEPTION_PROPERTY, receptionProperty().get());
		jsonObj.put(LOCATION_PROPERTY, locationProperty().get());
		return jsonObj;
	}

	@Override
	public SaveResult save() {
		// A commit failure surfaces as an exception; otherwise success is always reported.
		getObjectContext().commitChanges();
		return SaveResult.SUCEEDED;
	}

	@Override
	public void rollbackChanges() {
		getObjectContext().rollbackChanges();

	}

	@Override
	public String toString() {
		// Dots are removed from the title, so "Dr." prints as "Dr". A dummy prints its text
		// followed by two spaces.
		return getTitle().replace(".", "") + " " + getFirstname() + " " + getSurname();
	}


	/** {@inheritDoc}  */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof User) {
			return getId().equals(((User) obj).getId());
		} else {
			return false;
		}
	}

	
}
