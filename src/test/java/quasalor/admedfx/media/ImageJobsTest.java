package quasalor.admedfx.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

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

/**
 * An image added to a consultation (job 49) is stored with its group and description and read back
 * in the image viewer (job 51). Needs a display.
 */
class ImageJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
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
			editor.description.setText("Fundus left eye");
			editor.applyBut.fire(); // no group yet: refused
			return null;
		});
		List<DataRow> none = DemoFx.rows("select MED_IM_ID from MED_IMAGES where MED_IM_DESC = 'Fundus left eye'");
		assertEquals(0, none.size());

		DemoFx.onFx(() -> {
			ImageGroup fundus = editor.group.getItems().stream().filter(grp -> grp.getName().equals("Fundus Photo")).findFirst().get();
			editor.group.getSelectionModel().select(fundus);
			editor.description.setText("Fundus left eye");
			editor.okBut.fire(); // Save & Close
			return null;
		});
		DemoFx.waitFor(() -> !DemoFx.rows("select MED_IM_ID from MED_IMAGES where MED_IM_DESC = 'Fundus left eye'").isEmpty(), "the stored image");
		DataRow row = DemoFx.rows("select MIG_GROUP as G, APPOINT_DATE as D, APPOINT_NO as N, MED_IM_BLOB as B from MED_IMAGES where MED_IM_DESC = 'Fundus left eye'").get(0);
		assertEquals("Fundus Photo", row.get("G"));
		assertEquals(apt.getAppointmentDate(), row.get("D"));
		assertEquals(apt.getAppointmentNo(), row.get("N"));
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream((byte[]) row.get("B")));
		assertEquals(160, stored.getWidth());
		ConsultationFx.close(stage);

		// Read back in the viewer, as the Previous tab opens a stored image.
		ImageMeta meta = DemoFx.onFx(() -> {
			apt.getObjectContext().invalidateObjects(apt);
			return apt.getImages().stream().filter(im -> "Fundus left eye".equals(im.getDescription())).findFirst().get();
		});
		BlobMetaEditor viewer = DemoFx.onFx(() -> FxmlBase.loadController(BlobMetaEditor.class));
		Stage viewStage = ConsultationFx.show(viewer.getView());
		DemoFx.onFx(() -> { viewer.setData(meta, apt); return null; });
		DemoFx.waitFor(() -> viewer.rootNode.getCenter() instanceof ScrollPane, "the image");
		double width = DemoFx.onFx(() -> ((ImageView) ((ScrollPane) viewer.rootNode.getCenter()).getContent().lookup(".image-view")).getImage().getWidth());
		assertEquals(160.0, width);
		assertFalse(DemoFx.onFx(() -> viewer.delete.isDisabled()));
		ConsultationFx.close(viewStage);
	}
}
