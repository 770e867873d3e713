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
		assertTrue(run.has("TITLE:Form Viewer"), run::toString);
		assertTrue(run.has("TAB:Letters") && run.has("TAB:Forms"), run::toString);
		assertTrue(run.has("ITEM:Sick Note  (English)"), run::toString);
		// the form editor: its tools, its attribute editor, and the form's fields in the field order list
		assertTrue(run.has("TEXT:Relocate") && run.has("TEXT:Save") && run.has("TEXT:Result ID:"), run::toString);
		assertTrue(run.out.lines().anyMatch(l -> l.startsWith("ITEM:TextField[id=")), run::toString);
	}

	@Test
	void htmlLettersShowsTheTemplateEditor() throws Exception
	{
		ProgramRun run = ProgramRun.of("quasalor.admedfx.forms.HtmlLetters");
		assertTrue(run.has("TITLE:Html Letters"), run::toString);
		assertTrue(run.has("ITEM:Sick Note  (English)"), run::toString);
	}

	@Test
	void settingsProgramsShowTheDemoSettings() throws Exception
	{
		ProgramRun preferences = ProgramRun.of("quasalor.admedfx.settings.PreferencesEditor");
		assertTrue(preferences.has("TITLE:Ivory Preferences"), preferences::toString);
		assertTrue(preferences.out.lines().anyMatch(l -> l.startsWith("INPUT:localhost|")), preferences::toString);

		ProgramRun icd = ProgramRun.of("quasalor.admedfx.settings.ICD_Management");
		assertTrue(icd.has("TITLE:Diagnosis List Managment"), icd::toString);
		assertTrue(icd.has("TEXT:Import / Update"), icd::toString);

		ProgramRun procedures = ProgramRun.of("quasalor.admedfx.settings.procedures.ProcedureCodeAssignments");
		assertTrue(procedures.has("TITLE:Procedure Codes Assignments"), procedures::toString);
	}

	@Test
	void patientMiscTestShowsTheMiscellaneousEditor() throws Exception
	{
		ProgramRun run = ProgramRun.of("quasalor.admedfx.patient.PatientMiscTest");
		assertTrue(run.has("TITLE:Patient Miscellaneous Editor Test"), run::toString);
		assertTrue(run.has("TEXT:Item Description"), run::toString);
	}

	@Test
	void ckEditorShowsTheNotePageWithItsVersion() throws Exception
	{
		ProgramRun run = ProgramRun.of("quasalor.javafx.editors.CkEditor");
		assertTrue(run.out.lines().anyMatch(l -> l.startsWith("CKEditor 4.")), run::toString);
		assertTrue(run.out.lines().anyMatch(l -> l.startsWith("TITLE:CKEditor 4.")), run::toString);
	}

	@Test
	void screenSelectionSnapshotShowsItsButton() throws Exception
	{
		ProgramRun run = ProgramRun.of("quasalor.javafx.ScreenSelectionSnapshot");
		assertTrue(run.has("TITLE:JavaFX Snapshot Utility"), run::toString);
		assertTrue(run.has("TEXT:Select Area for Snapshot"), run::toString);
	}

	@Test
	void jsonTestPassesItsChecks() throws Exception
	{
		ProgramRun run = ProgramRun.of("others.ralleytn.simple.json.JsonTest");
		assertTrue(run.has("{\"from\":\"Dr Who\",\"to\":[\"+27000000001\"],\"body\":{\"type\":\"AUTO\",\"content\":\"The message\"},\"validity\":\"+8:00\"}"), run::toString);
		assertTrue(run.has("         \"producttoken\": \"TOKEN\""), run::toString);
		assertTrue(run.has("put( \"a.b\", true ) passed") && run.has("put( \"a.b[0]\", true ) passed"), run::toString);
		assertTrue(run.has("MAIN RETURNED"), run::toString);
	}

	@Test
	void testGuidPrintsEachKeyAsAnObjectId() throws Exception
	{
		ProgramRun run = ProgramRun.of("others.mongo.TestGuid");
		List<String> keys = run.out.lines().filter(l -> l.matches("[0-9a-f]{24}  ->  .+")).collect(Collectors.toList());
		assertEquals(4, keys.size(), run::toString);
		assertEquals(keys.get(0), keys.get(1), "the key read back through the row equals the key made from its bytes");
		assertEquals(keys.get(2), keys.get(3));
	}

	@Test
	void twainTestListsTheScanners() throws Exception
	{
		ProgramRun run = ProgramRun.of("TwainTest");
		List<String> lines = run.out.lines().collect(Collectors.toList());
		int count = Integer.parseInt(lines.get(0).replace("Available Scanners: ", ""));
		assertTrue(count > 0 && lines.size() > count, run::toString);
		assertTrue(run.has("MAIN RETURNED"), run::toString);
	}

	@Test
	void parallelAppointmentFixRunsAsWritten() throws Exception
	{
		ProgramRun run = ProgramRun.of("quasalor.admedfx.tables.ParallelAppointmentFix");
		assertTrue(run.has("Parallel appointment entries are only required by Visions."), run::toString);
		assertTrue(run.has("MAIN RETURNED"), run::toString);
	}
}
