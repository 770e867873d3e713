/*
 * Tests the crash-log mailing against a GreenMail SMTP server that is started fresh before each
 * test and stopped after it. Two tests run LogScanner in a JVM of its own through ProgramRun,
 * after writing a log to the relative path c:/Temp/ivory.log. They then read what the server
 * received. The third test calls process directly on a temporary log, in this JVM. Teardown
 * removes the shared log and its folders, deepest first.
 */
package quasalor.util.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import quasalor.admedfx.tables.Settings;
import quasalor.programs.ProgramRun;

/**
 * The crash-log mailing, to an SMTP server on localhost port 25 (the demo settings' "Smtp Server"):
 * the LogScanner program as its README command runs it (it scans c:/Temp/ivory.log under the working
 * directory), and LogScanner.process for the other outcomes.
 */
class LogScannerTest
{
	private GreenMail smtp;

	@BeforeEach
	void startSmtpServer()
	{
		// A new server per test means getReceivedMessages()[0] is always this test's first mail.
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterEach
	void stopSmtpServer() throws Exception
	{
		smtp.stop();
		// The file must go before Temp, and Temp before c:, since deleteIfExists throws on a
		// directory that is not empty.
		Files.deleteIfExists(Paths.get("c:", "Temp", "ivory.log"));
		Files.deleteIfExists(Paths.get("c:", "Temp"));
		Files.deleteIfExists(Paths.get("c:"));
	}

	@Test
	void theProgramMailsALogThatHoldsAnUnknownException() throws Exception
	{
		Path log = Paths.get("c:", "Temp", "ivory.log");
		Files.createDirectories(log.getParent());
		Files.write(log, List.of("Starting", "java.lang.IllegalStateException: the day planner lost its doctor", "\tat somewhere"));

		// ProgramProbe prints MAIN RETURNED only once LogScanner's main has returned, so a crash
		// or early exit fails here and shows the run's output.
		ProgramRun run = ProgramRun.of("quasalor.util.email.LogScanner");
		assertTrue(run.has("MAIN RETURNED"), run::toString);

		// This is false when no mail arrives within 10 seconds, so the mail may still be on its
		// way when the scanner's JVM has ended.
		assertTrue(smtp.waitForIncomingEmail(10_000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("ivory.log", mail.getSubject());
		assertEquals("crash-reports@support.example", mail.getAllRecipients()[0].toString());
		assertEquals("demo@clinic.example", mail.getFrom()[0].toString());
		Multipart parts = (Multipart) mail.getContent();
		assertEquals("ivory.log", parts.getBodyPart(0).getFileName());
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("IllegalStateException: the day planner lost its doctor"));
	}

	@Test
	void skippedErrorsAreNotMailedButARecentCrashDumpIs() throws Exception
	{
		// process runs in this JVM, so the settings are loaded here rather than by the program's
		// main.
		Settings.load(null);
		Path dir = Files.createTempDirectory("logscan");
		Path log = dir.resolve("PC_user.log");
		Files.write(log, List.of("java.net.SocketTimeoutException: Read Timeout", "Shutdown"));

		new LogScanner().process(log);
		assertFalse(smtp.waitForIncomingEmail(2_000, 1), "only skipped errors, no dump: nothing is mailed");

		// Same log as before, so only the dump in the working directory can make this second call
		// mail; the subject stays the log's name.
		File dump = new File(System.getProperty("user.dir"), "hs_err_pid4711.log");
		Files.write(dump.toPath(), List.of("# A fatal error has been detected by the Java Runtime Environment"));
		new LogScanner().process(log);
		assertTrue(smtp.waitForIncomingEmail(10_000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("PC_user.log", mail.getSubject());
		assertEquals("hs_err_pid4711.log", ((Multipart) mail.getContent()).getBodyPart(0).getFileName());
		assertFalse(dump.exists(), "the dump is deleted once mailed");
	}

	@Test
	void aClassErrorIsMailedAndEndsTheProgramForARepair() throws Exception
	{
		Path log = Paths.get("c:", "Temp", "ivory.log");
		Files.createDirectories(log.getParent());
		Files.write(log, List.of("java.lang.NoClassDefFoundError: quasalor/admedfx/DocMain"));
		File verify = new File(System.getProperty("user.dir"), "verify");
		try
		{
			ProgramRun run = ProgramRun.of("quasalor.util.email.LogScanner");
			// Exit 1 cannot come from ProgramProbe, whose own halts use 0, 3 and 4, so LogScanner
			// ended the JVM itself before its main returned.
			assertEquals(1, run.exit, run::toString);
			assertTrue(smtp.waitForIncomingEmail(10_000, 1));
			assertTrue(verify.exists(), "the verify marker is left for the relaunch");
		}
		finally
		{
			// The marker is removed even when an assertion fails, so later runs do not find it.
			verify.delete();
		}
	}
}
