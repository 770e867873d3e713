/*
 * Sends a consultation e-mail end to end to a GreenMail SMTP server bound to port 25 on the
 * loopback address, which is started before the class and stopped after it. The test fills the
 * e-mail form on the FX thread and fires Send. It then reads the message GreenMail received,
 * checking the recipient, the subject, the body and the attached file. Last, it polls the demo
 * database for the stored e-mail, its attachment row and the correspondence entry of the file.
 */
package quasalor.admedfx.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.web.WebView;
import javafx.stage.Stage;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Appointment;
import quasalor.javafx.FxmlBase;

/**
 * A new e-mail of a consultation sent to the SMTP server the demo settings name
 * (localhost, SMTP's port 25; GreenMail here) with a file attached, then stored with the file.
 * Needs a display, and port 25 free.
 */
class EmailJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	private static GreenMail smtp;

	@BeforeAll
	static void startMailServer()
	{
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterAll
	static void stopMailServer()
	{
		smtp.stop();
	}

	@Test
	void mailWithAFileArrivesAtTheSmtpServerAndIsStored() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(3);
		File notes = File.createTempFile("fieldnotes", ".txt");
		Files.writeString(notes.toPath(), "Visual field printout notes");

		EmailEditor editor = DemoFx.onFx(() -> FxmlBase.loadController(EmailEditor.class));
		Stage stage = ConsultationFx.show(editor.getView());
		DemoFx.onFx(() -> { editor.setData(null, apt); return null; });
		EmailForm form = editor.getEmailForm();
		// The form's HTML editor loads later. Until its script defines editor, the call throws or
		// gives false, and both count as not ready.
		DemoFx.waitFor(() -> {
			try { return (Boolean) ((WebView) form.getView().lookup("#emailBox").lookup(".web-view")).getEngine().executeScript("editor !== null"); }
			catch (Exception notYet) { return false; }
		}, "the e-mail page");

		DemoFx.onFx(() -> {
			form.setToWhom("p.mokoena@gp.example");
			form.setBody("<p>Please find the field notes attached.</p>");
			form.addAttachment(notes);
			form.applyBut.fire(); // Send
			return null;
		});
		// Waits up to 20 seconds for one message.
		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("p.mokoena@gp.example", mail.getAllRecipients()[0].toString());
		assertEquals(apt.getPatientInfo().getFormalName(), mail.getSubject());
		// The test expects the body as the first part and the file as the second, with the file's
		// name kept.
		Multipart parts = (Multipart) mail.getContent();
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("Please find the field notes attached."));
		BodyPart file = parts.getBodyPart(1);
		assertEquals(notes.getName(), file.getFileName());
		assertEquals("Visual field printout notes", GreenMailUtil.getBody(file));

		// Stored: the e-mail, its attachment, and the file as correspondence of the group "emailed".
		DemoFx.waitFor(() -> !DemoFx.rows("select EMAIL_ID from EMAILS where EMAIL_TO = 'p.mokoena@gp.example'").isEmpty(), "the stored e-mail");
		List<DataRow> files = DemoFx.rows("select MIG_GROUP as G from CORRESPONDS where CLEINT_NO = #bind($c) and COR_DESC = #bind($d)",
				"c", apt.getClient_id(), "d", notes.getName());
		assertEquals("emailed", files.get(0).get("G"));
		DemoFx.waitFor(() -> !DemoFx.rows("select EA_ID from EMAIL_ATTACHMENTS where EA_DESC = #bind($d)", "d", notes.getName()).isEmpty(), "the stored attachment");
		ConsultationFx.close(stage);
	}
}
