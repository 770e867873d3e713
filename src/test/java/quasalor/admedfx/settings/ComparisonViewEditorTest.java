package quasalor.admedfx.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.SummaryViewDetails;
import quasalor.admedfx.tables.SummaryViewTitle;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;
import quasalor.richtext.StyledSegmentTextArea;

/**
 * Settings, Comparison Views tab, on the demo database. Needs a display: the backup and restore ask for
 * their file through the system's file chooser, which this test answers by typing the path with java.awt.Robot.
 */
class ComparisonViewEditorTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	private static List<String> rows(String view)
	{
		return VisionsMap.getSummaryViewTitles().stream().filter(title -> title.getName().equals(view))
				.flatMap(title -> title.getDetails().stream()).map(row -> row.getLabel() + " -> " + row.getResult()).collect(Collectors.toList());
	}

	/** Answers the native file chooser, typing again while it is still open (it holds the FX thread). */
	private static void answerFileChooser(Robot robot, boolean location, String path) throws Exception
	{
		for (int attempt = 0; attempt < 3; attempt++)
		{
			typeIntoFileChooser(robot, location, path);
			FutureTask<Void> probe = new FutureTask<>(() -> null);
			Platform.runLater(probe);
			try
			{
				probe.get(5, TimeUnit.SECONDS);
				return;
			} catch (TimeoutException stillOpen)
			{
				// the keys went elsewhere: type them again
			}
		}
	}

	/** Types into the file chooser that has the keyboard: select all (or open the location field), paste the path, Enter. */
	private static void typeIntoFileChooser(Robot robot, boolean location, String path) throws Exception
	{
		Thread.sleep(2500);
		// Without a window manager the keyboard goes to the window under the pointer: the chooser opens over the editor.
		java.awt.Rectangle screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
		robot.mouseMove(screen.width / 2, screen.height / 2);
		// A window of our own takes the keyboard and, closed, hands it back to the window under the pointer.
		java.awt.Frame grab = new java.awt.Frame();
		grab.setBounds(0, 0, 10, 10);
		grab.setVisible(true);
		grab.toFront();
		grab.requestFocus();
		Thread.sleep(500);
		grab.dispose();
		Thread.sleep(300);
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(location ? KeyEvent.VK_L : KeyEvent.VK_A);
		robot.keyRelease(location ? KeyEvent.VK_L : KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		Thread.sleep(300);
		// Pasted whole: typed key by key, the chooser's own completion could land between the keys ("/tmp/mp/…").
		java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(path), null);
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_V);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		Thread.sleep(500);
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
	}

	@SuppressWarnings("unchecked")
	@Test
	void aComparisonViewSurvivesBackupAndRestore() throws Exception
	{
		DemoFx.start();
		Robot robot = new Robot();
		Path folder = Files.createTempDirectory(Paths.get("/tmp"), "cv");
		Path backup = folder.resolve("glaucomabackup.txt");
		ComparisonViewEditor editor = onFx(() -> FxmlBase.loadController(ComparisonViewEditor.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(editor.getView()));
		ComboBox<SummaryViewTitle> views = (ComboBox<SummaryViewTitle>) editor.getView().lookup("#viewCombo");
		ComboBox<String> archive = (ComboBox<String>) editor.getView().lookup("#archiveCombo");
		onFx(() -> { views.getSelectionModel().select(views.getItems().stream().filter(view -> view.getName().equals("Glaucoma")).findFirst().get()); return null; });
		List<String> glaucoma = rows("Glaucoma");
		assertEquals(3, glaucoma.size());

		// Backup: the file chooser gets the path.
		Platform.runLater(() -> archive.setValue("Backup"));
		answerFileChooser(robot, false, backup.toString());
		waitFor(() -> Files.exists(backup), "the backup file");
		assertEquals(glaucoma, Files.readAllLines(backup));

		// Restore into a new view, named in the program's own dialog, then saved.
		Platform.runLater(() -> archive.setValue("Restore"));
		answerFileChooser(robot, true, backup.toString());
		waitFor(() -> Window.getWindows().stream().anyMatch(win -> win.isShowing() && win instanceof Stage && "Restore Summary View".equals(((Stage) win).getTitle())), "the view name dialog");
		onFx(() -> {
			Window dialog = Window.getWindows().stream().filter(win -> win instanceof Stage && "Restore Summary View".equals(((Stage) win).getTitle())).findFirst().get();
			TextField name = (TextField) SettingsJobsFx.all(dialog.getScene().getRoot()).stream().filter(node -> node instanceof TextField).findFirst().get();
			assertEquals("glaucomabackup", name.getText());
			name.setText("Glaucoma Restored");
			SettingsJobsFx.button(dialog.getScene().getRoot(), "OK").fire();
			return null;
		});
		onFx(() -> { ((Button) editor.getView().lookup("#applyBut")).fire(); return null; });
		assertEquals(glaucoma, rows("Glaucoma Restored"));

		VisionsMap.getSummaryViewTitles().stream().filter(view -> view.getName().equals("Glaucoma Restored")).forEach(SummaryViewTitle::delete);
		assertTrue(rows("Glaucoma Restored").isEmpty());
		onFx(() -> { stage.close(); return null; });
	}

	@SuppressWarnings("unchecked")
	@Test
	void aRowsContentsPickedTwiceShowInItsCell() throws Exception
	{
		DemoFx.start();
		ComparisonViewEditor editor = onFx(() -> FxmlBase.loadController(ComparisonViewEditor.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(editor.getView()));
		ComboBox<SummaryViewTitle> views = (ComboBox<SummaryViewTitle>) editor.getView().lookup("#viewCombo");
		TableView<SummaryViewDetails> table = (TableView<SummaryViewDetails>) editor.getView().lookup("#table");
		SummaryViewTitle glaucoma = onFx(() -> views.getItems().stream().filter(view -> view.getName().equals("Glaucoma")).findFirst().get());
		onFx(() -> { views.getSelectionModel().select(glaucoma); return null; });
		// The first row's Row Contents cell as shown (call on the FX thread).
		Supplier<String> shown = () -> table.lookupAll(".table-cell").stream().map(node -> (TableCell<?, ?>) node)
				.filter(cell -> cell.getTableColumn() == table.getColumns().get(1) && cell.getIndex() == 0).map(TableCell::getText).findFirst().orElse(null);
		waitFor(() -> table.getItems().get(0).getResult().equals(shown.get()), "the first row's contents");
		for (String result : List.of("Pressure first", "Pressure second"))
		{
			// As a double click does: the cell's edit opens the field selector, whose OK reports the new text.
			onFx(() -> { table.edit(-1, null); table.edit(0, table.getColumns().get(1)); return null; });
			waitFor(() -> SettingsJobsFx.showingPopup() != null, "the field selector");
			onFx(() -> {
				StyledSegmentTextArea text = (StyledSegmentTextArea) SettingsJobsFx.showingPopup().lookup("#richTextArea");
				text.clear();
				text.appendText(result);
				SettingsJobsFx.button(SettingsJobsFx.showingPopup(), "OK").fire();
				return null;
			});
			assertEquals(result, onFx(() -> table.getItems().get(0).getResult()));
			waitFor(() -> result.equals(shown.get()), "the cell to show " + result);
		}
		onFx(() -> { glaucoma.rollbackChanges(); stage.close(); return null; });
	}
}
