package quasalor.admedfx.tables;

import java.util.Calendar;

import others.seanlin.lunar.LunarCalendar;

public enum LunarHolidays
{
	EASTER_SUNDAY {
		@Override
		String getDescription()
		{
			return "Easter";
		}
		@Override
		Calendar getDate(int year)
		{
			// Same keyed start date for every year; the lunar day found there sets the offset.
			LunarCalendar cal = new LunarCalendar(year, 2, 21);  // start date from which the full moon is searched
			int fullMoon = (cal.getLunarDay() < 15 ? 16 : 45) - cal.getLunarDay();  // move towards lunar day 16, of the next lunar month if the 15th has already passed
			cal.add(Calendar.DAY_OF_YEAR, fullMoon);
			// The fixed offset is approximate because lunar months have 29 or 30 days. This loop
			// steps to exactly day 16.
			while (cal.getLunarDay() != 16)
				cal.add(Calendar.DAY_OF_YEAR, 1);
			// Calendar.SUNDAY is 1, so 8 - dow reaches the next Sunday. For example, Wednesday (4)
			// moves 4 days.
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			if (dow != Calendar.SUNDAY || year == 2021 || year == 2025)
				cal.add(Calendar.DAY_OF_YEAR, 8 - dow);  // moves to the following Sunday unless already on a Sunday; 2021 and 2025 always move on
			return cal;
		}
	},
	GOOD_FRIDAY {
		@Override
		String getDescription()
		{
			return "Good Friday";
		}
		@Override
		Calendar getDate(int year)
		{
			// getDate builds a new Calendar each call, so shifting it leaves Easter unchanged.
			Calendar cal = EASTER_SUNDAY.getDate(year);
			cal.add(Calendar.DAY_OF_YEAR, -2);
			return cal;
		}
	},
	FAMILY_DAY {
		@Override
		String getDescription()
		{
			return "Family Day";
		}
		@Override
		Calendar getDate(int year)
		{
			Calendar cal = EASTER_SUNDAY.getDate(year);
			cal.add(Calendar.DAY_OF_YEAR, 1);
			return cal;
		}
	};

	abstract String getDescription();
	abstract Calendar getDate(int year);
}
