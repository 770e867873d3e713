package quasalor.admedfx.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.ImageGroup;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.MultipleViewer;

/**
 * An image added to a consultation is stored with its group and description and read back
 * in the image viewer; a screen snapshot stores what lay under the selection; stored images
 * compared in the Multiple Selection View show at a real size. Needs a display.
 */
class ImageJobsTest
{
	/** Longer than the description field's width in characters, shorter than its column. */
	private static final String DESCRIPTION = "Fundus left eye, disc and macula";

	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/** Types the text into the field key by key, as a person does. */
	private static void type(TextInputControl field, String text)
	{
		field.clear();
		for (char key : text.toCharArray())
			field.appendText(String.valueOf(key));
	}

	private static ImageView imageView(BlobMetaEditor editor)
	{
		return (ImageView) ((ScrollPane) editor.rootNode.getCenter()).getContent().lookup(".image-view");
	}

	@Test
	void imageAddedIsStoredWithItsGroupAndReadBackInTheViewer() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(4);
		File photo = File.createTempFile("fundus", ".png");
		BufferedImage drawn = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = drawn.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillOval(40, 10, 80, 70);
		g.dispose();
		ImageIO.write(drawn, "png", photo);

		Browser browser = DemoFx.onFx(() -> FxmlBase.loadController(Browser.class));
		Stage stage = ConsultationFx.show(browser.getView());
		DemoFx.onFx(() -> { browser.setData(null, apt); return null; });
		BlobMetaEditor editor = browser.editorController;

		DemoFx.onFx(() -> {
			// What Open File does with the file the chooser returns.
			Field chosen = BlobMetaEditor.class.getDeclaredField("blobFile");
			chosen.setAccessible(true);
			chosen.set(editor, photo);
			Method load = BlobMetaEditor.class.getDeclaredMethod("loadImage", File.class);
			Method show = BlobMetaEditor.class.getDeclaredMethod("processImage", BufferedImage.class);
			load.setAccessible(true);
			show.setAccessible(true);
			show.invoke(editor, load.invoke(editor, photo));
			type(editor.description, DESCRIPTION);
			editor.applyBut.fire(); // no group yet: refused
			return null;
		});
		List<DataRow> none = DemoFx.rows("select MED_IM_ID from MED_IMAGES where MED_IM_DESC = #bind($d)", "d", DESCRIPTION);
		assertEquals(0, none.size());

		DemoFx.onFx(() -> {
			ImageGroup fundus = editor.group.getItems().stream().filter(grp -> grp.getName().equals("Fundus Photo")).findFirst().get();
			editor.group.getSelectionModel().select(fundus);
			type(editor.description, DESCRIPTION);
			editor.okBut.fire(); // Save & Close
			return null;
		});
		// The whole description is stored.
		DemoFx.waitFor(() -> !DemoFx.rows("select MED_IM_ID from MED_IMAGES where MED_IM_DESC = #bind($d)", "d", DESCRIPTION).isEmpty(), "the stored image");
		DataRow row = DemoFx.rows("select MIG_GROUP as G, APPOINT_DATE as D, APPOINT_NO as N, MED_IM_BLOB as B from MED_IMAGES where MED_IM_DESC = #bind($d)", "d", DESCRIPTION).get(0);
		assertEquals("Fundus Photo", row.get("G"));
		assertEquals(apt.getAppointmentDate(), row.get("D"));
		assertEquals(apt.getAppointmentNo(), row.get("N"));
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream((byte[]) row.get("B")));
		assertEquals(160, stored.getWidth());
		ConsultationFx.close(stage);

		// Read back in the viewer, as the Previous tab opens a stored image.
		ImageMeta meta = DemoFx.onFx(() -> {
			apt.getObjectContext().invalidateObjects(apt);
			return apt.getImages().stream().filter(im -> DESCRIPTION.equals(im.getDescription())).findFirst().get();
		});
		BlobMetaEditor viewer = DemoFx.onFx(() -> FxmlBase.loadController(BlobMetaEditor.class));
		Stage viewStage = ConsultationFx.show(viewer.getView());
		DemoFx.onFx(() -> { viewer.setData(meta, apt); return null; });
		DemoFx.waitFor(() -> viewer.rootNode.getCenter() instanceof ScrollPane, "the image");
		double width = DemoFx.onFx(() -> imageView(viewer).getImage().getWidth());
		assertEquals(160.0, width);
		assertFalse(DemoFx.onFx(() -> viewer.delete.isDisabled()));
		ConsultationFx.close(viewStage);
	}

	@Test
	void snapshotStoresWhatLayUnderTheSelectionNotTheOverlay() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(3);
		Browser browser = DemoFx.onFx(() -> FxmlBase.loadController(Browser.class));
		Stage stage = ConsultationFx.show(browser.getView());
		DemoFx.onFx(() -> { browser.setData(null, apt); return null; });
		BlobMetaEditor editor = browser.editorController;
		// What the user wants a picture of: another program's window of one colour.
		javafx.scene.paint.Color green = javafx.scene.paint.Color.web("#1ea05a");
		Stage other = DemoFx.onFx(() -> {
			Stage window = new Stage(StageStyle.UNDECORATED);
			Pane content = new Pane();
			content.setStyle("-fx-background-color: #1ea05a;");
			window.setScene(new Scene(content, 200, 200));
			window.setX(20);
			window.setY(20);
			window.show();
			return window;
		});
		Thread.sleep(500); // painted

		DemoFx.answerWith("Yes"); // the advice before the first snapshot
		DemoFx.onFx(() -> { editor.snapshot.fire(); return null; });
		DemoFx.waitFor(() -> Window.getWindows().stream().anyMatch(win -> win.isShowing() && win.getOpacity() < 1), "the selection overlay");
		// A straight-down drag selects nothing: the window is asked back (with no window manager it
		// stays iconified, so the request is what is seen) and a new snapshot can be taken.
		java.util.concurrent.atomic.AtomicBoolean restored = new java.util.concurrent.atomic.AtomicBoolean();
		DemoFx.onFx(() -> { stage.iconifiedProperty().addListener((ob, was, now) -> restored.compareAndSet(false, !now)); return null; });
		DemoFx.drag(60, 60, 60, 160);
		DemoFx.waitFor(restored::get, "the window back after an empty selection");
		DemoFx.onFx(() -> { editor.snapshot.fire(); return null; });
		DemoFx.waitFor(() -> Window.getWindows().stream().anyMatch(win -> win.isShowing() && win.getOpacity() < 1), "the selection overlay");
		// The selection is dragged with the mouse over the green window.
		DemoFx.drag(60, 60, 160, 160);
		DemoFx.waitFor(() -> editor.rootNode.getCenter() instanceof ScrollPane, "the snapshot");

		Image shot = DemoFx.onFx(() -> imageView(editor).getImage());
		assertEquals(100.0, shot.getWidth());
		javafx.scene.paint.Color middle = shot.getPixelReader().getColor(50, 50);
		assertEquals(green.toString(), middle.toString(), "the snapshot holds what lay under the selection, not the overlay's blue rectangle");
		DemoFx.onFx(() -> { other.close(); stage.close(); return null; });
	}

	@Test
	void imagesComparedInTheMultipleSelectionViewShowAtARealSize() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(2);
		// Two stored pictures of a visit, one landscape and one portrait, both wider than the view.
		for (int[] size : new int[][] { { 1600, 1200 }, { 900, 1200 } })
		{
			BufferedImage drawn = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
			Graphics2D g = drawn.createGraphics();
			g.setColor(Color.ORANGE);
			g.fillRect(0, 0, size[0], size[1]);
			g.dispose();
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			ImageIO.write(drawn, "png", png);
			DemoFx.execute("insert into MED_IMAGES (APPOINT_DATE, APPOINT_NO, CLEINT_NO, MED_IM_BLOB, MED_IM_DESC, MED_IM_EXT, MIG_GROUP)"
					+ " values (#bind($d), #bind($n), #bind($c), #bind($b), #bind($t), 'png', 'Fundus Photo')",
					"d", apt.getAppointmentDate(), "n", apt.getAppointmentNo(), "c", apt.getClient_id(), "b", png.toByteArray(), "t", "Compare " + size[0]);
		}
		List<ImageMeta> metas = DemoFx.onFx(() -> {
			apt.getObjectContext().invalidateObjects(apt);
			return apt.getImages().stream().filter(im -> im.getDescription().startsWith("Compare ")).collect(java.util.stream.Collectors.toList());
		});
		assertEquals(2, metas.size());

		// As the consultation builds the view: each picture loads in a tab that is never shown, then
		// the Multiple Selection View takes the loaded viewers over.
		Map<String, IView<?>> views = new LinkedHashMap<>();
		for (ImageMeta meta : metas)
		{
			BlobMetaEditor viewer = DemoFx.onFx(() -> FxmlBase.loadController(BlobMetaEditor.class));
			DemoFx.onFx(() -> { new javafx.scene.control.Tab(meta.getDescription(), viewer.getView()); viewer.setData(meta, apt); return null; });
			DemoFx.waitFor(() -> viewer.rootNode.getCenter() instanceof ScrollPane, "the picture " + meta.getDescription());
			views.put(meta.getDescription(), viewer);
		}
		MultipleViewer compare = DemoFx.onFx(MultipleViewer::new);
		Stage stage = ConsultationFx.show(compare.getView());
		DemoFx.onFx(() -> { compare.setData(views); return null; });
		DemoFx.waitFor(() -> views.values().stream().allMatch(view -> view.getView().getScene() != null), "the compared pictures");
		for (IView<?> view : views.values())
		{
			double shown = DemoFx.onFx(() -> imageView((BlobMetaEditor) view).getBoundsInParent().getWidth());
			assertTrue(shown > 300, "a compared picture shows " + shown + " px wide");
		}
		ConsultationFx.close(stage);
	}
}
