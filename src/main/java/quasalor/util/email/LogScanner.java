/*
 * Scans an application log for the first unexpected exception, emails the log when one is found,
 * and forces an exit if that error is a class-loading failure. When the log shows no such error,
 * it looks in the working directory for a JVM crash dump written near the log's time, then emails
 * and deletes it. Mail goes through SendMailBase once the UI settings are loaded.
 */
package quasalor.util.email;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.regex.Pattern;

import quasalor.admedfx.tables.Settings;

public class LogScanner extends SendMailBase {

	private static final boolean DEBUG = false;

	public void process(Path log) { 
		Thread.yield();
		
		boolean unknownException = false;
		// Error lines containing any of these substrings are ignored, and scanning continues.
		String[] skipList = new String[] { "OptimisticLock", "Clipboard", "Connect", "Dangling meta character",
				"duplicate key", "Expected Name or Stream", "Global", "makeFromDatabaseError", "Network",
				"No Image Present", "No route to host", "NotActive", "Printer", "reading response", "select-binding",
				"SendFailed", "sending message", "SMTPAddressFailed", "Timeout", "UnknownHost",
				"Unrecognized Image format", "451 Temporary" };

		// read Shutdown marker to check that app closed properly
		File logFile = log.toFile();
		try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
			String line;
			String lastLine = "";

			// Matches "Exception:" or "Error:" anywhere in the line
			Pattern exceptionError = Pattern.compile("E(xception|rror):");

			loop: while ((line = br.readLine()) != null) {
				if (exceptionError.matcher(line).find()) {
					// lastLine holds the latest line that matched no error, because matching lines
					// either stop the loop or skip the update. An error right after a Shutdown
					// line ends the scan without a report.
					if (lastLine.endsWith("Shutdown"))
						break;
					
					for (String skipFault : skipList) {
						if (line.contains(skipFault)) // Skip these errors
							continue loop; 
					}
					
					unknownException = true;
					break;
				}
				lastLine = line;
			}

			if (unknownException) {
				sendLogFile(logFile.getName(), logFile);

				// line still holds the reported error, because the loop broke on it.
				if (line.contains("NoClassDefFoundError") || line.contains("ClassFormatError")) {
					File verifyFiles = new File(System.getProperty("user.dir"), "verify");

					try (FileWriter verify = new FileWriter(verifyFiles)) {
						verify.write(1);
					} catch (Exception ignored) {}

					// Exits with status 1 whenever the verify file exists, whether or not the
					// write above succeeded.
					if (verifyFiles.exists()) {
						System.err.println("\nLogScanner: Class error(s) found, indicating possible file corruption !?");
						System.err.println("LogScanner: Forcing shutdown so relaunch can repair ....\n");
						System.exit(1);
					}
				}
			} else {
				long logTime = logFile.lastModified();
				try (Stream<Path> files = Files.list(Paths.get(System.getProperty("user.dir")))) {
				Optional<File> jvmErr = files
											 .map(p -> p.toFile())
											 .filter(f -> f.getName().startsWith("hs_err") || f.getName().startsWith("javacore"))
											 .filter(f -> Math.abs(f.lastModified() - logTime) < 120_000L) // log/crash to within 2 mins
											 .findFirst();
				
				jvmErr.ifPresent(f -> sendCrashDump(logFile.getName(), f));
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void sendCrashDump(String logName, File dumpFile) {
		sendLogFile(logName, dumpFile);
		// Deletes the dump whether or not sending succeeded, because sendMail's result is not
		// checked.
		dumpFile.delete();
	}

	private void sendLogFile(String subject, File logFile) {

		// Busy-waits, because sendMail needs the smtp and emailFrom entries filled from settings
		// below.
		while (!Settings.isSystemSettingsLoaded()) // Wait until load in UI settings  
			Thread.yield();  
		
		settingsMap.put("smtp", Settings.getValue(Settings.StrValue.SMTP_SERVER));
		settingsMap.put("emailFrom", Settings.getValue(Settings.StrValue.EMAIL_SENDER));
		
		sendMail("crash-reports@support.example", subject, logFile);
	}

    public static void main(String[] args) { 
       Path logPath = new File("c:/Temp/ivory.log").toPath();
       
       Settings.load(null);
       
       LogScanner ls = new LogScanner();
       ls.process(logPath);
    }
}
