package quasalor.admedfx.updates;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;

/**
 * Base class of Tasks for importing data into the DB - 
 * prepares the input stream, including for ZIP files,
 * and provides mechanism for delivering log messages to a listener
 */
public abstract class ImportTaskBase extends Task<Void> {

	/**
	 * For ZIP input this is the entry's uncompressed size, which ZipEntry reports as -1 when
	 * unknown.
	 */
	protected long fileSize;
	
	private final StringProperty logMsg = new SimpleStringProperty();
	protected BufferedReader br;
	private ZipFile zip;
	
	public ImportTaskBase(File importFile) {
		setData(importFile);
	}
	
	/**
	 * If the file cannot be opened, the error is only logged and br stays null, so call() fails on
	 * its first read.
	 */
	public void setData(File importFile) {
		Reader reader = null;
		String fileName = importFile.getName();
		if (br != null)
			try { br.close(); } catch (Exception ignored) {}
		// Closes the archive from an earlier setData call before opening a new file.
		if (zip != null)
			try { zip.close(); } catch (Exception ignored) {}
		if (fileName.endsWith(".zip")) {
			try {
				zip = new ZipFile(importFile);
				// Looks for an entry with the archive's own name, including ".zip", and otherwise
				// takes the first entry. An empty archive yields no entry.
				ZipEntry entry = zip.getEntry(fileName);
				if (entry == null && zip.size() > 0)
					entry = zip.entries().nextElement();
				if (entry != null) {	
					reader = new InputStreamReader(zip.getInputStream(entry));
					fileSize = entry.getSize();
				}
			} catch (IOException ex) {
				log(ex.getMessage());
			}		
		} else
			try {
				fileSize = Files.size(importFile.toPath());
				reader = new FileReader(importFile);
			} catch (Exception ex) {
				log(ex.getMessage());
			}
		if (reader != null) {
			br = new BufferedReader(reader);
			String message = "Importing ";
			log(" " + message + importFile.getAbsolutePath());
			updateMessage(message + fileName + ":");

		}
	}

	/**
	 * The first IllegalStateException from the FX call disables all later message and progress
	 * updates. This lets the task run without a running JavaFX toolkit.
	 */
	private boolean fxToolkitAvailable = true;
	
	@Override
	protected void updateMessage(String message) {
		if (fxToolkitAvailable) {
			try {
				super.updateMessage(message);
			} catch (IllegalStateException e) {
				fxToolkitAvailable = false;
			}
		}
	}
	
	@Override
	protected void updateProgress(long workDone, long max) {
		if (fxToolkitAvailable)
			try {
				super.updateProgress(workDone, max);
			} catch (IllegalStateException e) {
				fxToolkitAvailable = false;
			}
	}
	
	/**
	 * Only the latest value is held. Text logged before a listener is added is not replayed, and
	 * repeating the same text twice in a row does not notify ChangeListeners.
	 */
	protected void log(String text) { logMsg.set(text); }

	public void addLogListener(ChangeListener<String> listener) {
		logMsg.addListener(listener);
	}
	
	public void dispose() {
		if (br != null)
			try { br.close(); } catch (Exception ignored) {}
		if (zip != null)
			try { zip.close(); } catch (Exception ignored) {}
	}
		
}
