package quasalor.admedfx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With an admed.ini in the working directory the program runs in server mode, asks the licence
 * server for its database, gets no answer and stops. The mode is fixed when Settings loads, so the
 * program runs in a JVM of its own, started as the README's command starts it (JavaFX as modules),
 * in a folder that holds an (empty) admed.ini. In server mode its stderr goes to ivory.log there.
 */
class AdMedServerModeTest
{
	@Test
	void serverModeStopsWithTheLicenceServersRefusal(@TempDir Path workDir) throws Exception
	{
		Files.createFile(workDir.resolve("admed.ini"));
		List<String> modules = new ArrayList<>(), classes = new ArrayList<>();
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			(entry.contains(File.separator + "openjfx" + File.separator) ? modules : classes).add(entry);
		Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--module-path", String.join(File.pathSeparator, modules),
				"--add-modules", "javafx.controls,javafx.fxml,javafx.web,javafx.swing,javafx.media",
				"-Dquasalor.broadcast.address=" + System.getProperty("quasalor.broadcast.address", "127.0.0.1"),
				"-cp", String.join(File.pathSeparator, classes), AdMed.class.getName())
				.directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(workDir.resolve("console.txt").toFile()).start();
		Path log = workDir.resolve("ivory.log");
		String text = "";
		try
		{
			for (int i = 0; i < 600 && !text.contains("iVory Shutdown") && program.isAlive(); i++)
			{
				Thread.sleep(100);
				text = Files.exists(log) ? Files.readString(log) : "";
			}
		}
		finally
		{
			// Platform.exit has run; the JVM itself may linger on a broadcast worker thread
			if (!program.waitFor(3, TimeUnit.SECONDS))
				program.destroyForcibly().waitFor();
		}
		text = Files.exists(log) ? Files.readString(log) : "";
		assertTrue(text.contains("No Response from License Server !?"), text);
		assertTrue(text.contains("iVory Shutdown"), "the application stops: " + text);
		assertFalse(text.contains("Fake"), "server mode's stop ends normally: " + text);
	}
}
