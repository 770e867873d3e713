/*
 * Checks the Easter dates from LunarHolidays against known western Easter Sundays. Good Friday
 * must fall two days before Easter and Family Day one day after it.
 */
package quasalor.admedfx.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class LunarHolidaysTest
{
	private static LocalDate date(LunarHolidays holiday, int year)
	{
		Calendar cal = holiday.getDate(year);
		// Only the day is compared, read in the system default zone; for 2024 the expected days
		// are 03-29, 03-31 and 04-01.
		return cal.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	@Test
	void easterMatchesTheWesternDatesAndFixesGoodFridayAndFamilyDay()
	{
		String[] easter = { "2019-04-21", "2020-04-12", "2021-04-04", "2022-04-17",
				"2023-04-09", "2024-03-31", "2025-04-20", "2026-04-05", "2027-03-28" };
		for (String expected : easter)
		{
			LocalDate sunday = LocalDate.parse(expected);
			int year = sunday.getYear();
			assertEquals(sunday, date(LunarHolidays.EASTER_SUNDAY, year), "Easter " + year);
			assertEquals(sunday.minusDays(2), date(LunarHolidays.GOOD_FRIDAY, year), "Good Friday " + year);
			assertEquals(sunday.plusDays(1), date(LunarHolidays.FAMILY_DAY, year), "Family Day " + year);
		}
	}
}
