package quasalor.javafx;

import java.text.DateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

/**
 * StatusBar shows status messages along with a time stamp.
 * This uses DateFormat class to prevent locale problems.<br><br>
 * An example:
 * <br><br><code><pre>
 * 	this.setBottom(StatusBar.getStatusBar());  // in your Pane
 * 	StatusBar.setText("Welcome from " + myAppTitle);
 * </pre></code>
 * The time of the message is appended, and the StatusBar
 * also shows memory usage every 2.5 seconds, at which time it shows the
 * next queued message, if any.
 */
public class StatusBar {
	/**
	 * All state is static, so there is one status bar node per class loader, and it can sit in
	 * only one parent at a time.
	 */
	private static boolean processing;
	private static Label status, memory;
	private static ProgressBar progress;
	private static BorderPane panel;
	private static DateFormat timeDisplay = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	private static Queue<String> messageQ = new ConcurrentLinkedQueue<>();
	private static volatile boolean shownRecently;
    /**
     * A double so the divisions below keep fractions of a megabyte.
     */
    private static final double MEGABYTE = (1024L * 1024L);
	
	static {
		final Insets pad = new Insets(0, 8, 0, 8);
		
		// Left
		status = new Label("Java FX: " + System.getProperty("javafx.version"));
		status.setPadding(pad);
		
		// Right
		memory = new Label("Current / Max MB");
		memory.setPadding(pad);
		
		// Center
		progress = new ProgressBar();
		progress.setMaxWidth(Double.MAX_VALUE);
		progress.setVisible(false);
		
		// Panel to hold all Widgets
		panel = new BorderPane();
		panel.setPadding(new Insets(0,0,2,0));
		panel.setLeft(status);
		panel.setCenter(progress);
		panel.setRight(memory);
		
		// Quick status center monitor.
		Timeline updater = new Timeline(
                new KeyFrame(Duration.seconds(2.5), event -> {
                    Runtime runtime = Runtime.getRuntime();
                    final double totalMemory = runtime.totalMemory() / MEGABYTE;
                    // Used memory is total minus free, both in MB, e.g. total 256 and free 100
                    // gives 156.
                    final double usedMemory = totalMemory - runtime.freeMemory() / MEGABYTE;
                    memory.setText((int)usedMemory + " MB / " + (int)totalMemory + " MB");
                    // At most one queued message is shown per 2.5 second tick, without a time
                    // stamp.
                    if(!messageQ.isEmpty()) {
                    	status.setText(messageQ.poll());
                    } else {
                    	shownRecently = false;
                    }
                })
        );
		
		updater.setCycleCount(Animation.INDEFINITE);
		updater.play();
	}
	

	/**
	 * A simple Node populated with a Label, a ProgressBar and a memory Label
	 * to show standard messages and progress.
	 * 
	 * @return the static StatusBar panel
	 */
	public static BorderPane getStatusBar() {
		return panel;
	}

	/**
	 * Update the Label message on the status bar.
	 * While processing, any queued messages are dropped and the text is shown at once.
	 * @param text will be placed on the status bar Label.
	 */
	public static void setText(String text) {
		if(text == null) {
			text = "";
		} else {
			// Line breaks are removed so the label stays on one line.
			text = text.replaceAll("[\n\r]", "");
		}
		if(processing) {			
			// While processing, pending messages are discarded and the text is shown at once with
			// no time stamp.
			messageQ.clear();
			setTextAsap(text);
		} else if(messageQ.isEmpty() && !shownRecently) {
			shownRecently = true;
			// The time is appended only here.
			setTextAsap(text + "  " + timeDisplay.format(new Date()) );
		} else {
			messageQ.offer(text);
		}
	}
	
	private static void setTextAsap(String text) {
		// Label changes must run on the FX thread; setting directly when already on it keeps the
		// order of calls from that thread.
		if (Platform.isFxApplicationThread()) {
			status.setText(text);
		} else {
			Platform.runLater(() -> status.setText(text));
		}
	}

	/** 
	 * Returns the single ProgressBar used by this StatusBar. 
	 * @return Static ProgressBar to monitor processing.
	 */
	public static ProgressBar getProgressBar() {
		return progress;
	}

	/**
	 * Makes the progress bar on the status bar visible and flags the setText
	 * method as processing until stopProgress is called.
	 */
	public static void startProgress() {
		// Repeated calls do nothing until stopProgress clears the flag.
		if (!processing) {
			progress.setVisible(true);
			processing = true;
		}
	}

	/**
	 * Turns invisible the static progress bar on the status bar and clears
	 * the processing flag.
	 */
	public static void stopProgress() {
		processing = false;
		progress.setVisible(false);
	}

	/**
	 * Returns whether the status bar is currently processing.
	 * @return true between startProgress and stopProgress
	 */
	public static boolean isProcessing() {
		return processing;
	}
}
