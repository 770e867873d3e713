/*
 * Adds five appointments for the first doctor on one day through AppointmentNew's batch and books
 * two of them to one patient through AppointmentOpen. It then compares
 * Specialist.getAppointmentCount and Patient.isFirstAppointment with the sizes of matching
 * SelectQuery results on the shared VisionsMap context.
 */
package quasalor.admedfx.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.Test;

/**
 * The SQL counts that Specialist and Patient take through CayenneAggregateUtils equal the rows a
 * plain query returns, on a demo day given five appointments of which two are booked.
 */
class CayenneAggregateUtilsTest
{
	@SuppressWarnings("unchecked")
	private static List<Appointment> rows(SelectQuery query)
	{
		// The query's rows come back as a raw List, hence the unchecked cast.
		return VisionsMap.getContext().performQuery(query);
	}

	@Test
	void specialistAndPatientCountsEqualTheRows()
	{
		VisionsMap.getUser("Demo"); // records are stamped with the current user
		Specialist doctor = VisionsMap.getAllDoctors().get(0);
		// Day 100 of the year three years ahead; the count of 5 below holds only if the doctor had
		// no appointments on that day before this test ran.
		Date day = Date.valueOf(LocalDate.now().plusYears(3).withDayOfYear(100));
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		cal.set(Calendar.HOUR_OF_DAY, 9);
		for (int i = 0; i < 5; i++)
			AppointmentNew.addToBatch(cal, 20, doctor, "Consultation");
		// The five queued appointments are written together.
		AppointmentNew.saveBatch();

		SelectQuery ptQry = new SelectQuery(Patient.class);
		// Any one patient will do, so only one row is fetched.
		ptQry.setFetchLimit(1);
		Patient patient = (Patient) VisionsMap.getContext().performQuery(ptQry).get(0);
		List<AppointmentOpen> open = doctor.getOpenAppointments(day, "Consultation");
		for (int i = 0; i < 2; i++)
		{
			open.get(i).setClient_id(patient.getPatientNo());
			open.get(i).save();
		}

		SelectQuery dayQry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", day));
		SelectQuery doctorQry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", day)
				.andExp(ExpressionFactory.matchExp("specialistInfo", doctor)));
		// noMatchExp with null means client_id is not null, so this query selects the booked
		// appointments only.
		SelectQuery bookedQry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", day)
				.andExp(ExpressionFactory.matchExp("specialistInfo", doctor))
				.andExp(ExpressionFactory.noMatchExp("client_id", null)));
		assertEquals(5, rows(doctorQry).size());
		assertEquals(rows(doctorQry).size(), doctor.getAppointmentCount(day, false));
		assertEquals(2, rows(bookedQry).size());
		assertEquals(rows(bookedQry).size(), doctor.getAppointmentCount(day, true));
		// Specialist("ALL") counts the day's appointments for every doctor.
		assertEquals(rows(dayQry).size(), new Specialist("ALL").getAppointmentCount(day, false));

		SelectQuery ptAptQry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("client_id", patient.getPatientNo()));
		// isFirstAppointment must be true exactly when the patient has one appointment in all.
		assertEquals(rows(ptAptQry).size() == 1, patient.isFirstAppointment());
	}
}
