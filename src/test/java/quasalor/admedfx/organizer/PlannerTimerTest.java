package quasalor.admedfx.organizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import quasalor.programs.ProgramRun;

/**
 * The day planner's own timer (every 15 minutes) reloads a day changed by another workstation
 * that sent no broadcast, and at midnight moves on to the new day, also into a new year. The program
 * runs on a clock an hour of which passes in a minute (libfaketime).
 */
class PlannerTimerTest
{
	// the demo day is generated in the background at the start: log in once it is there
	private static final String LOGIN_LATER = "--wait=300000";
	// another workstation books patient 110 into patient 103's slot of today with Dr Doctor
	private static final String CHANGE = "--sql=update APPOINTMENT set CLEINT_NO = ? where CLEINT_NO = ? and APPOINT_DATE = CURRENT_DATE|110|103";

	/** Now, on the clock the tests run on, with an hour passing in a minute. */
	private static String fromNow()
	{
		return "@" + LocalDateTime.now().withNano(0).toString().replace('T', ' ') + " x60";
	}

	@Test
	void anUnannouncedChangeShowsAfterTheQuarterHourRefresh() throws Exception
	{
		ProgramRun soon = ProgramRun.onClock(fromNow(), LOGIN_LATER, "--fire=OK", "--wait=60000", CHANGE, "--wait=60000", "quasalor.admedfx.AdMed");
		assertTrue(soon.has("CHANGED:1"), soon::toString);
		assertTrue(soon.has("TEXT:Ms  S  Smith") && !soon.has("TEXT:Mrs  T  Mokoena"), soon::toString);

		ProgramRun later = ProgramRun.onClock(fromNow(), LOGIN_LATER, "--fire=OK", "--wait=60000", CHANGE, "--wait=2400000", "quasalor.admedfx.AdMed");
		assertTrue(later.has("TEXT:Mrs  T  Mokoena") && !later.has("TEXT:Ms  S  Smith"), later::toString);
	}

	@Test
	void atMidnightThePlannerMovesOnToTheNewDay() throws Exception
	{
		// the last evening of a year, so that the planner must roll into 1 January of the next
		LocalDate newYearsEve = LocalDate.now().withMonth(12).withDayOfMonth(31);
		SimpleDateFormat shown = new SimpleDateFormat("EEE, dd MMM yyyy");
		String newYear = shown.format(Date.from(newYearsEve.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));

		ProgramRun run = ProgramRun.onClock("@" + newYearsEve + " 23:20:00 x60", LOGIN_LATER, "--fire=OK", "--wait=4200000", "quasalor.admedfx.AdMed");
		assertTrue(run.has("INPUT:" + newYear + "|"), run::toString);
	}
}
