/*
 * Starts separate main programs through ProgramRun and checks the lines they produce. Window
 * content comes back as lines tagged with their kind, such as TITLE, TAB, ITEM, TEXT or INPUT, and
 * printed output comes back as plain lines. Several checks go through assertShows, which needs
 * each listed line to be present. Others scan ProgramRun.out line by line for a prefix or a
 * pattern where part of the line varies.
 */
package quasalor.programs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Every class with its own main besides AdMed, started on the demo data as its README command
 * starts it, and what it shows (window programs) or prints (the others).
 */
class OtherProgramsTest
{
	@Test
	void formViewerListsLettersAndFormsAndOpensAFormInTheFormEditor() throws Exception
	{
		ProgramRun run = ProgramRun.of("--open=Clinical", "quasalor.admedfx.forms.FormViewer");
		assertShows(run, "TITLE:Form Viewer", "TAB:Letters", "TAB:Forms", "ITEM:Sick Note  (English)",
				// the form editor: its tools, its attribute editor, and the form's fields in the field order list
				"TEXT:Relocate", "TEXT:Save", "TEXT:Result ID:");
		// Fields in the field order list appear as TextField[id=...], so only the prefix is
		// matched and no id is checked.
		assertTrue(run.out.lines().anyMatch(l -> l.startsWith("ITEM:TextField[id=")), run::toString);
	}

	@Test
	void htmlLettersShowsTheTemplateEditor() throws Exception
	{
		assertShows(ProgramRun.of("quasalor.admedfx.forms.HtmlLetters"), "TITLE:Html Letters", "ITEM:Sick Note  (English)");
	}

	@Test
	void settingsProgramsShowTheDemoSettings() throws Exception
	{
		ProgramRun preferences = ProgramRun.of("quasalor.admedfx.settings.PreferencesEditor");
		assertShows(preferences, "TITLE:Ivory Preferences");
		// Only the start of the input line is fixed, up to the bar after localhost.
		assertTrue(preferences.out.lines().anyMatch(l -> l.startsWith("INPUT:localhost|")), preferences::toString);

		assertShows(ProgramRun.of("quasalor.admedfx.settings.ICD_Management"), "TITLE:Diagnosis List Managment", "TEXT:Import / Update");
		assertShows(ProgramRun.of("quasalor.admedfx.settings.procedures.ProcedureCodeAssignments"), "TITLE:Procedure Codes Assignments");
	}

	@Test
	void patientMiscTestShowsTheMiscellaneousEditor() throws Exception
	{
		assertShows(ProgramRun.of("quasalor.admedfx.patient.PatientMiscTest"), "TITLE:Patient Miscellaneous Editor Test", "TEXT:Item Description");
	}

	@Test
	void ckEditorShowsTheNotePageWithItsVersion() throws Exception
	{
		ProgramRun run = ProgramRun.of("quasalor.javafx.editors.CkEditor");
		// The version after 4. is left open, so both the printed line and the window title are
		// matched by prefix.
		assertTrue(run.out.lines().anyMatch(l -> l.startsWith("CKEditor 4.")), run::toString);
		assertTrue(run.out.lines().anyMatch(l -> l.startsWith("TITLE:CKEditor 4.")), run::toString);
	}

	@Test
	void screenSelectionSnapshotShowsItsButton() throws Exception
	{
		assertShows(ProgramRun.of("quasalor.javafx.ScreenSelectionSnapshot"), "TITLE:JavaFX Snapshot Utility", "TEXT:Select Area for Snapshot");
	}

	@Test
	void jsonTestPassesItsChecks() throws Exception
	{
		// These lines are compared whole, including the leading spaces of the indented
		// producttoken line.
		assertShows(ProgramRun.of("others.ralleytn.simple.json.JsonTest"),
				"{\"from\":\"Dr Who\",\"to\":[\"+27000000001\"],\"body\":{\"type\":\"AUTO\",\"content\":\"The message\"},\"validity\":\"+8:00\"}",
				"         \"producttoken\": \"TOKEN\"",
				"put( \"a.b\", true ) passed", "put( \"a.b[0]\", true ) passed", "MAIN RETURNED");
	}

	@Test
	void testGuidPrintsEachKeyAsAnObjectId() throws Exception
	{
		ProgramRun run = ProgramRun.of("others.mongo.TestGuid");
		// A key line is 24 lowercase hex digits, two spaces, an arrow, two spaces and some text;
		// exactly four must appear.
		List<String> keys = run.out.lines().filter(l -> l.matches("[0-9a-f]{24}  ->  .+")).collect(Collectors.toList());
		assertEquals(4, keys.size(), run::toString);
		// The lines pair up: the first with the second, and the third with the fourth, must show
		// the same key.
		assertEquals(keys.get(0), keys.get(1), "the key read back through the row equals the key made from its bytes");
		assertEquals(keys.get(2), keys.get(3));
	}

	@Test
	void twainTestListsTheScanners() throws Exception
	{
		ProgramRun run = ProgramRun.of("TwainTest");
		List<String> lines = run.out.lines().collect(Collectors.toList());
		// The first line gives the count, so Available Scanners: 2 parses to 2; then at least
		// three lines are needed in all.
		int count = Integer.parseInt(lines.get(0).replace("Available Scanners: ", ""));
		assertTrue(count > 0 && lines.size() > count, run::toString);
		assertShows(run, "MAIN RETURNED");
	}

	@Test
	void parallelAppointmentFixRunsAsWritten() throws Exception
	{
		assertShows(ProgramRun.of("quasalor.admedfx.tables.ParallelAppointmentFix"),
				"Parallel appointment entries are only required by Visions.", "MAIN RETURNED");
	}

	/** Each line is one the program showed or printed. */
	private static void assertShows(ProgramRun run, String... lines)
	{
		// Stops at the first missing line and reports the whole run's text as the failure message.
		for (String line : lines)
		{
			assertTrue(run.has(line), run::toString);
		}
	}
}
