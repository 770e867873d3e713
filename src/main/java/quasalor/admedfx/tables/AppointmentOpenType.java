/*
 * An appointment type with a date and start time, whose values are written directly into the
 * entity's properties by its constructors. getDateTime joins date and time into one Timestamp and
 * caches it, and toString shows the description.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;

import quasalor.admedfx.tables.auto._AppointmentOpenType;

public class AppointmentOpenType extends _AppointmentOpenType {
private Timestamp dateTime;

public AppointmentOpenType(String aptType, Timestamp aptDateTime) {
	long millisecs = aptDateTime.getTime();
	writePropertyDirectly("description", aptType);
	writePropertyDirectly("appointmentDate", new Date(millisecs));
	// The same instant is split into date and time parts, and the original is kept so getDateTime
	// needs no recombining.
	writePropertyDirectly("timeFrom", new Time(millisecs));
	dateTime = aptDateTime;
}

public AppointmentOpenType(String aptType, Date aptDate, Time aptTime) {
	writePropertyDirectly("description", aptType);
	writePropertyDirectly("appointmentDate", aptDate);
	writePropertyDirectly("timeFrom", aptTime);
}

public Timestamp getDateTime() {
	// Only the date-and-time constructor leaves this null; the value is then built from both parts
	// on first call and cached.
	if (dateTime == null) {
		LocalDate aptDate = getAppointmentDate().toLocalDate();
		LocalTime aptTime = getTimeFrom().toLocalTime();
		dateTime = Timestamp.valueOf(aptDate.atTime(aptTime));
	}
	return dateTime;
}

@Override
public String toString() {
	return getDescription();
}
}
