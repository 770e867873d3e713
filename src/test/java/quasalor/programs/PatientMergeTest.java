package quasalor.programs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * quasalor.admedfx.patient.PatientMerge started with each form of its arguments on the demo data, where
 * patient 109 is a second file of 101 (same file reference, ID and birth date) and 110 is 102 under
 * her married surname (same ID number). The merge window (user Alex exists) compares the two found.
 */
class PatientMergeTest
{
	private static final String MERGE = "quasalor.admedfx.patient.PatientMerge";

	@Test
	void withoutArgumentsItPrintsItsUsage() throws Exception
	{
		ProgramRun run = ProgramRun.of(MERGE);
		assertEquals(0, run.exit, run::toString);
		assertTrue(run.has("Please provide PatientMerge parameters, either:"), run::toString);
		assertTrue(run.has("3. Surname Initials DoB<yyyy-mm-dd>"), run::toString);
	}

	@Test
	void fileReferenceAndSurnameInitialsBirthDateFindTheSameTwoFiles() throws Exception
	{
		for (ProgramRun run : new ProgramRun[] { ProgramRun.of(MERGE, "F101"), ProgramRun.of(MERGE, "Botha", "J", "1958-03-14") })
		{
			assertTrue(run.has("TITLE:Patient Merge"), run::toString);
			assertTrue(run.has("TEXT:Johan") && run.has("TEXT:Johan Pieter"), run::toString);
			assertTrue(run.has("TEXT:johan.botha@mail.example") && run.has("TEXT:jp.botha@mail.example"), run::toString);
			assertTrue(run.has("TEXT:Please select an action for \"?\" items, and review all preselected actions. Values can also be edited."), run::toString);
		}
	}

	@Test
	void clientNumbersWithDifferentSurnamesNeedTheSameFullId() throws Exception
	{
		ProgramRun sameId = ProgramRun.of(MERGE, "102", "110");
		assertTrue(sameId.has("TITLE:Patient Merge"), sameId::toString);
		assertTrue(sameId.has("TEXT:thandi.dlamini@mail.example") && sameId.has("TEXT:thandi.mokoena@mail.example"), sameId::toString);

		ProgramRun otherId = ProgramRun.of(MERGE, "101", "102");
		assertEquals(0, otherId.exit, otherId::toString);
		assertTrue(otherId.has("Patient's full ID numbers don't validate !?"), otherId::toString);
	}

	@Test
	void aSingleOrNoMatchIsReported() throws Exception
	{
		ProgramRun one = ProgramRun.of(MERGE, "F103");
		assertTrue(one.has("Only ONE Patient found, no duplicates."), one::toString);
		ProgramRun none = ProgramRun.of(MERGE, "F999");
		assertTrue(none.has("No Patients found !?"), none::toString);
	}
}
