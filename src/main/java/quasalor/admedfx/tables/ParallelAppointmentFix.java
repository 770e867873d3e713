/*
 * Creates the missing parallel appointment rows for Visions, and does nothing when the Visions
 * setting is off. Non-client appointments after a fixed cutoff that are not themselves parallel
 * and have no appointment pointing back at them get a new companion row. The companion has the
 * same date, times, specialist and description, and points back to its source. All new objects go
 * into one context and are committed together at the end. Numbers are issued per date through a
 * map: a database maximum the first time a date is seen, then counted on in memory.
 */
package quasalor.admedfx.tables;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;

public class ParallelAppointmentFix {
 
	/**
	 * Built once on first use and reused for every date, with only the bound day parameter
	 * changing between runs.
	 */
	private static SQLTemplate aptNoQry;
	/**
	 * Shared by every specialist lookup; each call replaces its qualifier before running it.
	 */
	private static SelectQuery specQry = new SelectQuery(Specialist.class);
	private static Map<String,Object> parameter = new HashMap<>();
	/**
	 * Last appointment number handed out per date, so new rows on the same date get consecutive
	 * numbers without querying again.
	 */
	private static Map<Date, Integer> aptNoMap = new HashMap<>();
	
	public static void main(String[] args) {
		
		if (! Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT))  {
			System.out.println("Parallel appointment entries are only required by Visions.");
			return;
		}
		System.out.println("Fixing missing parallel appointments ....");
		try {
			// Sends error output to a log file; if the file cannot be opened, errors keep going to
			// the console.
			System.setErr(new PrintStream("parallelAppointmentFix.log"));
		} catch (FileNotFoundException fnfe) {}
		
 		// The shared cache lets repeated lookups of the same specialist id reuse the earlier
 		// result.
 		specQry.setCacheStrategy(QueryCacheStrategy.SHARED_CACHE);
				
		if (aptNoQry == null) {
			String aptNoSql = "select max(APPOINT_NO) as LAST from APPOINTMENT where APPOINT_DATE = #bind($dayt)";			
			aptNoQry = new SQLTemplate(Appointment.class, aptNoSql);
			aptNoQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			aptNoQry.setFetchingDataRows(true);
		}

		// The outer join leaves A2 empty when no appointment names A1 as its parallel, so the A2
		// null check keeps exactly the appointments that still lack a companion.
		String badAptSql =  "select A1.APPOINT_DATE, A1.APPOINT_NO, A1.TIME_FROM, A1.TIME_TO, A1.PERS_ID, A1.ACTIVITY_TYPE " +
							"from APPOINTMENT A1 left outer join APPOINTMENT A2 on " +
							"(A1.APPOINT_DATE=A2.APPOINT_DATE and A1.APPOINT_NO=A2.PAR_APPOINT_NO) " +
							"where A1.CLEINT_NO is null and A2.APPOINT_DATE is null " +
							"and A1.APPOINT_DATE > '2016-01-01' and A1.PAR_APPOINT_DATE is null";
	    SQLTemplate badApt = new SQLTemplate(AppointmentNew.class, badAptSql);
	    badApt.setFetchingDataRows(true);
	    List<DataRow> badAptList = VisionsMap.getContext().performQuery(badApt);
	    DataContext ctx = VisionsMap.getContext();
	    for (DataRow row : badAptList) {
	    	AppointmentNew parallelItem = ctx.newObject(AppointmentNew.class);
	    	
	    	parallelItem.setSpecialistInfo(findSpecialist(row.get("PERS_ID")));
	    	parallelItem.setDescription(row.get("ACTIVITY_TYPE").toString());
	    	Date aptDate = (Date)row.get("APPOINT_DATE");
	    	parallelItem.setAppointmentDate(aptDate);
	    	parallelItem.setParallelDate(aptDate);
	    	// compute passes null for a date not yet in the map. For example, a database maximum
	    	// of 7 gives 8, and the next row on that date gets 9.
	    	parallelItem.setAppointmentNo(aptNoMap.compute(aptDate, (k,lastNo) -> getNextAppointmentNo(k, lastNo)));
	    	parallelItem.setParallelNo((Integer)row.get("APPOINT_NO"));
	    	parallelItem.setTimeFrom((Time)row.get("TIME_FROM"));
	    	parallelItem.setTimeTo((Time)row.get("TIME_TO"));
	    }
	    
	    // Nothing is written until this single commit, so the in-memory numbers are not reserved
	    // in the database before it.
	    ctx.commitChanges();
	    System.out.println("Finished.");
	}
	
	private static Specialist findSpecialist(Object specId) {
		// Null ids skip the query and leave the specialist unset.
		if (specId == null)  return null;
	    specQry.setQualifier(ExpressionFactory.matchExp("id", specId));
	    return (Specialist)Cayenne.objectForQuery(VisionsMap.getContext(), specQry);
	}
	
	/**
	 *  Next appointment number for the day: queried from the database the first time
	 *  a date is seen, afterwards counted on from the last number handed out
	 * */
	private static Integer getNextAppointmentNo(Date aptDate, Integer last)  {
		// Any number already handed out for this date is simply incremented.
		if (last != null) {
			return last.intValue() + 1;
		} 

		// else been called for first time for apptDate
		System.out.println("Processing " +aptDate);
		parameter.put("dayt",aptDate);
		aptNoQry.setParameters(parameter);
		List<DataRow> result = VisionsMap.getContext().performQuery(aptNoQry);
		// returns 'null' if there are no other appointments on the day
		Object lastNo = result.get(0).get("LAST");
		// With no appointments on the day the maximum is null, so numbering starts at 1.
		return ( lastNo == null ? 1 : ((Integer)lastNo).intValue() + 1);
	}
}
