/*
 * A day with open appointment time, classed as morning, afternoon or both from its earliest and
 * latest times.
 */
package quasalor.admedfx.tables;

import java.sql.Time;
import java.time.LocalTime;
import java.util.Date;

public class OpenAppointmentsDay
{
private final Date day;
private OpenAppointmentsDay.Meridiem meridiem;

public static enum Meridiem
{
AM, PM, BOTH
}

public OpenAppointmentsDay(Date day, Time earliest, Time latest)
{
this.day = day;

// Latest before noon gives AM, else earliest after noon gives PM, else BOTH; e.g. 9:00 to 11:30 is
// AM, 13:00 to 17:00 is PM, and 12:00 to 12:00 is BOTH.
if (latest.toLocalTime().isBefore(LocalTime.NOON)) meridiem = Meridiem.AM;
else if (earliest.toLocalTime().isAfter(LocalTime.NOON)) meridiem = Meridiem.PM;
else meridiem = Meridiem.BOTH;
}//OpenAppointmentsDay()

public Meridiem getMeridiem()
{
return meridiem;
}//getMeridiem()


public Date getDay()
{
return day;
}//getDay()

@Override
public String toString()
{
// Prints the day followed by the class in brackets, e.g. the date then (AM).
return day + "(" + meridiem + ")";
}
}
