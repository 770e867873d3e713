package quasalor.javafx;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

/**
 * DelayedFx runs a task on the JavaFX application thread after a delay,
 * like Platform.runLater but later. It may be called from any thread and
 * never blocks the caller.
 * <br><br><code><pre>
 * 	DelayedFx.runLater(500, () -> field.requestFocus());
 * </pre></code>
 */
public class DelayedFx {

	private DelayedFx() { }

	/**
	 * Runs task on the FX thread after millis milliseconds. A delay of 0 or less
	 * queues it at once, as Platform.runLater does.
	 */
	public static void runLater(long millis, Runnable task) {
		if (millis <= 0) {
			Platform.runLater(task);
			return;
		}
		// The pause is created and started on the FX thread, so calls from a
		// background thread are handed over first.
		Runnable start = () -> {
			PauseTransition pause = new PauseTransition(Duration.millis(millis));
			pause.setOnFinished(event -> Platform.runLater(task));	// not inside the animation pulse: the task may show a modal dialog
			pause.play();
		};
		if (Platform.isFxApplicationThread())
			start.run();
		else
			Platform.runLater(start);
	}
}
