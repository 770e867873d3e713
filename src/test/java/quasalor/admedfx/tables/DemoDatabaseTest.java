/*
 * Checks the demo data through the program's table classes: the settings loaded by Settings.load,
 * user lookup and password checks, a history edit that is saved and writes an audit row, and
 * several named queries. The expected values are those of the demo data, such as two doctors and
 * localhost as the SMTP server. All tests share the current user and context of VisionsMap, so
 * demo is logged in again once they are done.
 */
package quasalor.admedfx.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.NamedQuery;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The start, the login, an audited write and the named queries, through the program's own table
 * classes on the demo database (cayenne-Local.xml).
 */
class DemoDatabaseTest
{
	@AfterAll
	static void demoLoggedInAgain()
	{
		VisionsMap.getUser("Demo"); // the login check leaves testuser logged in; the other tests work as Demo
	}

	@Test
	void systemSettingsLoad()
	{
		// load returns the set of items it loaded; null is passed as its argument.
		Set<Settings.SettingsItem> loaded = Settings.load(null);
		assertTrue(loaded.contains(Settings.StrValue.SMTP_SERVER));
		assertEquals("localhost", Settings.getValue(Settings.StrValue.SMTP_SERVER));
		// An int setting, read through the IntValue key.
		assertEquals(8, Settings.getValue(Settings.IntValue.SCRIPT_TEMPLATE_ID));
		assertNotNull(Settings.getReportTemplate(Settings.Report.SICK_NOTE));
	}

	@Test
	void demoUserLogsInAndOthersDoNot()
	{
		User demo = VisionsMap.getUser("Demo");
		assertNotNull(demo);
		assertTrue(demo.checkPassword("password"));
		assertFalse(demo.checkPassword("Password1"));
		// getUser returns null for a user that is not found.
		assertNull(VisionsMap.getUser("Former"), "a deleted user is not found");
		assertNotNull(VisionsMap.getUser("testuser"));
	}

	@Test
	void patientHistoryEditIsSavedAndAudited()
	{
		VisionsMap.getUser("Demo"); // records are stamped with the current user
		// Patient 104 is fetched by primary key.
		Patient patient = Cayenne.objectForPK(VisionsMap.getContext(), Patient.class, "104");
		PatientHistory history = patient.getMedicalHistory();
		// The old value is kept so that the audit row can be found by its previousValue.
		String before = history.getMedicalNotes();
		history.setMedicalNotes("Hypertension, well controlled");
		assertEquals(SaveResult.SUCEEDED, history.save());

		// Fetched again and its notes compared with the new value.
		Patient reread = Cayenne.objectForPK(VisionsMap.getContext(), Patient.class, "104");
		assertEquals("Hypertension, well controlled", reread.getMedicalHistory().getMedicalNotes());
		SelectQuery auditQry = new SelectQuery(AuditEntry.class, ExpressionFactory.matchExp("valueName", "MEDICAL_NOTES")
				.andExp(ExpressionFactory.matchExp("previousValue", before)));
		List<?> audit = VisionsMap.getContext().performQuery(auditQry);
		// The edit writes exactly one audit row that holds the old notes.
		assertEquals(1, audit.size());
		// The audit entry carries the appointment date that the demo data gives it.
		assertEquals(Date.valueOf("2024-05-06"), ((AuditEntry) audit.get(0)).getAppointmentDate());
	}

	@Test
	void namedQueries()
	{
		List<Specialist> doctors = VisionsMap.getAllDoctors();
		assertEquals(2, doctors.size());
		assertTrue(doctors.stream().allMatch(Specialist::isDoctor));

		List<Diagnosis> practice = VisionsMap.getDiagnosisForPractice();
		Diagnosis probe = new Diagnosis();
		probe.setIcdCode("S05.0");
		// binarySearch needs a sorted list; the probe sets only the ICD code, so compareTo must
		// order by that code.
		int found = Collections.binarySearch(practice, probe);
		assertTrue(found >= 0);
		assertTrue(practice.get(found).needsExternalCause());
		// Each entry compares strictly below the next, which also rules out duplicate codes.
		for (int i = 1; i < practice.size(); i++)
			assertTrue(practice.get(i - 1).compareTo(practice.get(i)) < 0);

		// H40.1 is the first entry in the top diagnosis list.
		assertEquals("H40.1", User.getTopDiagnosis().get(0).getIcdCode());

		// The named query takes a date, an ICD code prefix and a medical plan.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("aptDate", Date.valueOf("2024-01-01"));
		parameters.put("icdCode", "H40");
		parameters.put("medPlan", "COMPREHENSIVE");
		@SuppressWarnings("unchecked")
		List<DataRow> pmb = VisionsMap.getContext().performQuery(new NamedQuery("getSchemePmbCodes", parameters));
		// PMB_CODES comes back as JSON text and is compared as an exact string.
		assertEquals("[{\"code\":\"0192\",\"qty\":1}, {\"code\":\"3014\",\"qty\":1}]", pmb.get(0).get("PMB_CODES"));
	}
}
