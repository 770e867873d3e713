/*
 * Drives the consultation screens end to end on the demo database through JavaFX, checking both
 * what the screens show and the rows they write. Three tests work on an upcoming booking of
 * patient 101 that appointmentOfPatientWithHistory finds or books; the fourth opens a past visit
 * of that patient. Controls are built and changed on the FX thread through DemoFx.onFx, and
 * DemoFx.waitFor polls for pages, trees and tabs that fill in later. ConsultationFx.find locates a
 * widget by its type plus an id or text test. Prompts are answered ahead with DemoFx.answerWith,
 * and pastes go through the system clipboard, as a person's would.
 */
package quasalor.admedfx.consultation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.activities.AdminExtended;
import quasalor.admedfx.comparison.ComparisonViewer;
import quasalor.admedfx.patient.PatientDetailEditor;
import quasalor.admedfx.patient.PatientHistoryEditor;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.ImageGroup;
import quasalor.admedfx.tables.SummaryViewTitle;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.editors.IEditor.EditorSaveResult;
import quasalor.javafx.editors.UnlockPrompt;

/**
 * The consultation window on the demo patient with a history, as the
 * day planner or the search opens it: summary, previous appointments, comparison view with its
 * print preview, closing with the save prompt; the history, details and reminder editors of a
 * patient; unlocking an old appointment's admin, whose later edit is audited. Needs a display.
 */
class ConsultationJobsTest
{
	/**
	 * A booking of the demo patient 101 (the one with visits in the demo data) from today on, so
	 * still editable; booked into an open slot, as the planner books, when the demo start gave none.
	 */
	private static Appointment appointmentOfPatientWithHistory() throws Exception
	{
		// The demo user's object context runs the lookup, so the booking comes from the same
		// session the demo start set up.
		User demo = DemoFx.start();
		LocalDate today = LocalDate.now();
		SelectQuery qry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("client_id", "101"));
		// The window is today through seven days ahead; Cayenne's between is inclusive, so a
		// booking exactly a week from today still matches.
		qry.andQualifier(ExpressionFactory.betweenExp("appointmentDate", Date.valueOf(today), Date.valueOf(today.plusDays(7))));
		@SuppressWarnings("unchecked")
		List<Appointment> apts = demo.getObjectContext().performQuery(qry);
		// With no booking in the window, the first free Consultation slot of the first doctor on
		// DemoFx.weekday(3) is given to patient 101 and the lookup runs again. The retry returns
		// only once the query matches, so it relies on that day lying inside the queried window.
		if (apts.isEmpty())
		{
			Date day = Date.valueOf(DemoFx.weekday(3));
			AppointmentOpen slot = VisionsMap.getAllDoctors().get(0).getOpenAppointments(day, "Consultation").stream()
					.filter(open -> open.getClient_id() == null).findFirst().get();
			slot.setClient_id("101");
			// The save has to reach the database before the recursive call, since the retry finds
			// the booking by querying, not through this object.
			slot.save();
			return appointmentOfPatientWithHistory();
		}
		return apts.get(0);
	}

	/**
	 * WebEngine must be used on the FX thread. The ternary gives an empty string while the page
	 * has no body yet, instead of failing in the script.
	 */
	private static Object pageText(WebView page) throws Exception
	{
		return DemoFx.onFx(() -> page.getEngine().executeScript("document.body ? document.body.innerText : ''"));
	}

	@Test
	void consultationShowsSummaryPreviousAndComparisonAndSavesOnClose() throws Exception
	{
		Appointment apt = appointmentOfPatientWithHistory();
		// Constructed on the FX thread, because building it creates JavaFX controls.
		ConsultationView consultation = DemoFx.onFx(ConsultationView::new);
		consultation.setData(apt); // TitlePaneWinManager sets the data off the FX thread
		Stage stage = ConsultationFx.show(consultation.getView());

		// the summary lists the diagnoses and allergies
		WebView summary = DemoFx.onFx(() -> ConsultationFx.find(stage, WebView.class, w -> true));
		// The summary HTML loads after the window shows, so its text is polled until the diagnosis
		// appears, and only then is the allergy checked.
		DemoFx.waitFor(() -> String.valueOf(summary.getEngine().executeScript("document.body ? document.body.innerText : ''"))
				.contains("Primary open-angle glaucoma"), "the summary");
		assertTrue(String.valueOf(pageText(summary)).contains("Penicillin"));

		// the previous appointments, back to the demo data's visits
		@SuppressWarnings("unchecked")
		TreeView<Object> tree = (TreeView<Object>) consultation.prevAppointments.get().getView();
		// At least four child items must be present before the month label is looked for in the
		// items' text.
		DemoFx.waitFor(() -> tree.getRoot() != null && tree.getRoot().getChildren().size() >= 4, "the previous appointments");
		assertTrue(DemoFx.onFx(() -> tree.getRoot().getChildren().stream().anyMatch(i -> i.toString().contains("Apr 2024"))));

		// the Glaucoma comparison across the visits, then its print preview
		SummaryViewTitle glaucoma = VisionsMap.getSummaryViewTitles().stream().filter(t -> "Glaucoma".equals(t.getName())).findFirst().get();
		// Built directly with the Glaucoma summary title and shown in its own stage, instead of
		// being opened from the consultation window. Its data, the patient's previous
		// appointments, is set afterwards on the FX thread.
		ComparisonViewer comparison = new ComparisonViewer(new ActivityWrapper<>(glaucoma, null, ActivityEnum.COMPARISON_VIEW));
		Stage compare = ConsultationFx.show(comparison.getView());
		DemoFx.onFx(() -> { comparison.setData(apt.getPatientInfo().getPreviousAppointments()); return null; });
		// Each of the two IOP readings must appear as the exact text of some label in the
		// comparison stage.
		for (String iop : new String[] { "22 / 21", "24 / 23" })
			DemoFx.waitFor(() -> ConsultationFx.find(compare, Label.class, l -> iop.equals(l.getText())) != null, "IOP " + iop);
		DemoFx.onFx(() -> {
			// The print icon is matched by reference (==), not by its pixels, against the image
			// IconManager returns for PRINT.
			ImageView print = ConsultationFx.find(compare, ImageView.class,
					v -> v.getImage() == IconManager.getIconFor(IconManager.IconType.PRINT).getImage());
			// A synthesized single click with the primary button flagged down; the trailing null
			// leaves the event without a pick result.
			print.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		// The preview replaces the comparison's content, so its Print button appearing, and after
		// Close disappearing, marks each switch.
		DemoFx.waitFor(() -> ConsultationFx.find(compare, Button.class, b -> "Print".equals(b.getText())) != null, "the print preview");
		DemoFx.onFx(() -> { ConsultationFx.find(compare, Button.class, b -> "Close".equals(b.getText())).fire(); return null; });
		DemoFx.waitFor(() -> ConsultationFx.find(compare, Button.class, b -> "Print".equals(b.getText())) == null, "the comparison again");
		ConsultationFx.close(compare);

		// closing with unsaved admin changes asks, and Yes saves them
		AdminExtended admin = (AdminExtended) consultation.adminEditor;
		DemoFx.onFx(() -> {
			ConsultationFx.find(stage, quasalor.admedfx.spelling.SpellCheckedStyledTextArea.class, a -> "management".equals(a.getId()))
					.replaceText("Continue latanoprost at night");
			return null;
		});
		assertTrue(DemoFx.onFx(admin::isDirty));
		// Queued before save(false), so the prompt that the save raises for the dirty editor is
		// answered Yes.
		DemoFx.answerWith("Yes");
		// SAVED means the prompt was accepted and the write went through.
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(() -> consultation.save(false)));
		// Read back from the appointment's MANAGEMENT column, so the value must have reached the
		// database and not only the object.
		assertEquals("Continue latanoprost at night", DemoFx.appointmentColumn(apt, "MANAGEMENT"));
		ConsultationFx.close(stage);
	}

	@Test
	void historyDetailsAndReminderOfAPatientAreSaved() throws Exception
	{
		Appointment apt = appointmentOfPatientWithHistory();

		// history with the allergies
		PatientHistoryEditor history = DemoFx.onFx(() -> FxmlBase.loadController(PatientHistoryEditor.class));
		Stage stage = ConsultationFx.show(history.getView());
		DemoFx.onFx(() -> { history.setData(apt); return null; });
		// Labeled covers labels and buttons alike. The allergy showing proves the history has
		// loaded before anything is edited.
		DemoFx.waitFor(() -> ConsultationFx.find(stage, Labeled.class, l -> String.valueOf(l.getText()).contains("Penicillin")) != null, "the allergies");
		DemoFx.onFx(() -> { ConsultationFx.find(stage, TextArea.class, t -> "chronicMedicines".equals(t.getId())).setText("Latanoprost 0.005% nocte"); return null; });
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(history::save));
		// Read straight from MED_HISTORY, so the save must have written the new medicines for
		// patient 101.
		assertEquals("Latanoprost 0.005% nocte", DemoFx.rows("select CHRONIC_MEDS as M from MED_HISTORY where CLEINT_NO = '101'").get(0).get("M"));
		ConsultationFx.close(stage);

		// the reminder note is stored and shown again in the next consultation
		ReminderEditor reminder = DemoFx.onFx(ReminderEditor::new);
		Stage reminderStage = ConsultationFx.show(new javafx.scene.layout.StackPane(reminder.getView()));
		// The view is hidden before setData, so its becoming visible again is what the wait takes
		// as the sign the note has loaded.
		DemoFx.onFx(() -> { reminder.getView().setVisible(false); reminder.setData(apt); return null; });
		DemoFx.waitFor(() -> reminder.getView().isVisible(), "the reminder note");
		DemoFx.onFx(() -> { ConsultationFx.find(reminderStage, TextArea.class, t -> true).setText("Check IOP next visit"); return null; });
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(reminder::save));
		// A second editor on the same appointment shows that the note comes back from storage and
		// not from the first editor's state.
		ReminderEditor next = DemoFx.onFx(ReminderEditor::new);
		Stage nextStage = ConsultationFx.show(new javafx.scene.layout.StackPane(next.getView()));
		DemoFx.onFx(() -> { next.setData(apt); return null; });
		DemoFx.waitFor(() -> ConsultationFx.find(nextStage, TextArea.class, t -> t.getText().contains("Check IOP next visit")) != null, "the stored reminder");
		ConsultationFx.close(reminderStage);
		ConsultationFx.close(nextStage);

		// details: a value longer than its column is refused, good values are saved with the pasted mugshot
		PatientDetailEditor details = DemoFx.onFx(() -> FxmlBase.loadController(PatientDetailEditor.class));
		Stage detailStage = ConsultationFx.show(details.getView());
		DemoFx.onFx(() -> { details.setData(apt.getPatientInfo().getDetails()); return null; });
		TextInputControl email = DemoFx.onFx(() -> ConsultationFx.find(detailStage, TextInputControl.class, t -> "email".equals(t.getId())));
		TextInputControl workTel = DemoFx.onFx(() -> ConsultationFx.find(detailStage, TextInputControl.class, t -> "telWork".equals(t.getId())));
		TextInputControl initials = DemoFx.onFx(() -> ConsultationFx.find(detailStage, TextInputControl.class, t -> "initials".equals(t.getId())));
		// Seventeen characters, longer than the initials column, so save returns ERROR and the
		// field gets the check style class.
		DemoFx.onFx(() -> { initials.setText("JABCDEFGHIJKLMNOP"); return null; });
		assertTrue(DemoFx.onFx(details::isDirty));
		assertEquals(EditorSaveResult.ERROR, DemoFx.onFx(details::save));
		assertTrue(DemoFx.onFx(() -> initials.getStyleClass().contains("check")));
		DemoFx.onFx(() -> {
			// Valid values now replace the refused one before the mugshot paste, so the second
			// save has no rejected field.
			initials.setText("J");
			email.setText("johan.botha@mail.co.za");
			workTel.setText("012 555 0199");
			// A solid 60 by 80 picture on the system clipboard; the mugshot's width reading 60
			// afterwards shows it took the pasted image.
			WritableImage photo = new WritableImage(60, 80);
			for (int x = 0; x < 60; x++)
				for (int y = 0; y < 80; y++)
					photo.getPixelWriter().setColor(x, y, Color.CORNFLOWERBLUE);
			ClipboardContent content = new ClipboardContent();
			content.putImage(photo);
			Clipboard.getSystemClipboard().setContent(content);
			ImageView mugshot = ConsultationFx.find(detailStage, ImageView.class, v -> "mugshot".equals(v.getId()));
			// Requesting the context menu opens it as its own window. The next step finds it among
			// the open windows in a separate FX call.
			mugshot.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null));
			return null;
		});
		// Fires Paste Image on every open context menu that offers it.
		DemoFx.onFx(() -> {
			for (Window win : Window.getWindows())
				if (win instanceof ContextMenu)
					for (MenuItem item : ((ContextMenu) win).getItems())
						if ("Paste Image".equals(item.getText()))
							item.fire();
			return null;
		});
		assertEquals(60.0, DemoFx.onFx(() -> ConsultationFx.find(detailStage, ImageView.class, v -> "mugshot".equals(v.getId())).getImage().getWidth()));
		assertTrue(DemoFx.onFx(details::isDirty));
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(details::save));
		// One save must have stored both contact fields and also added a PATIENT_IMAGE row for the
		// patient.
		DataRow patient = DemoFx.rows("select EMAIL as E, TEL_WORK as W from PATIENT where CLEINT_NO = '101'").get(0);
		assertEquals("johan.botha@mail.co.za", patient.get("E"));
		assertEquals("012 555 0199", patient.get("W"));
		assertFalse(DemoFx.rows("select PI_ID as I from PATIENT_IMAGE where CLEINT_NO = '101'").isEmpty());
		ConsultationFx.close(detailStage);
	}

	@Test
	void oldAppointmentsAdminIsLockedUntilUnlocked() throws Exception
	{
		DemoFx.start();
		// A fixed past visit of patient 101 from the demo data, opened so the admin editor starts
		// out locked.
		SelectQuery qry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", Date.valueOf("2024-04-08")));
		qry.andQualifier(ExpressionFactory.matchExp("client_id", "101"));
		@SuppressWarnings("unchecked")
		Appointment old = ((List<Appointment>) VisionsMap.getAllDoctors().get(0).getObjectContext().performQuery(qry)).get(0);
		AdminExtended admin = DemoFx.onFx(() -> FxmlBase.loadController(AdminExtended.class));
		Stage stage = ConsultationFx.show(admin.getView());
		DemoFx.onFx(() -> { admin.setData(old); return null; });
		assertFalse(DemoFx.onFx(admin::isEditable));

		// a double click on the padlock offers the slide lock; sliding it unlocks the editor
		ImageView padlock = DemoFx.onFx(() -> IconManager.getIconFor(IconManager.IconType.LOCKED));
		// The padlock image is made for the test and added to the admin view below, so the prompt
		// has an icon on the screen to act on.
		UnlockPrompt prompt = new UnlockPrompt(admin, padlock);
		DemoFx.onFx(() -> {
			((javafx.scene.layout.Pane) admin.getView()).getChildren().add(padlock);
			// Handled directly with a click count of 2, the double click that offers the slide
			// lock.
			prompt.handle(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		DemoFx.slideLock(0.5); // released short of the end: the knob slides back, still locked
		assertFalse(DemoFx.onFx(admin::isEditable));
		// Slid all the way to the end, which unlocks the editor.
		DemoFx.slideLock(1);
		assertTrue(DemoFx.onFx(admin::isEditable));

		// an edit after the appointment's day is saved with the previous value in the audit trail
		DemoFx.onFx(() -> {
			ConsultationFx.find(stage, quasalor.admedfx.spelling.SpellCheckedStyledTextArea.class, a -> "management".equals(a.getId()))
					.replaceText("Latanoprost continued, fields next visit");
			// applyBut saves the edit. Because the visit's day has passed, the earlier management
			// text goes to AUDIT_TRAIL.
			admin.applyBut.fire();
			return null;
		});
		assertEquals("Latanoprost continued, fields next visit", DemoFx.appointmentColumn(old, "MANAGEMENT"));
		// #bind($d) and #bind($n) are Cayenne template parameters, filled from the name and value
		// pairs that follow.
		List<DataRow> audit = DemoFx.rows("select VALUE_NAME as N, PREV_VALUE as V from AUDIT_TRAIL where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)",
				"d", old.getAppointmentDate(), "n", old.getAppointmentNo());
		// The audit rows are passed as the failure message, so a failed run shows what was
		// recorded.
		assertTrue(audit.stream().anyMatch(r -> "Started latanoprost".equals(r.get("V"))), audit.toString());
		ConsultationFx.close(stage);
	}

	/** A picture file on the clipboard, pasted with Ctrl+V into the empty image editor of the open tab, as a person pastes it. */
	private static void pasteInto(ConsultationView consultation, String colour) throws Exception
	{
		// Draws a 120 by 80 RGB picture with a 100 by 60 rectangle filled in the given hex colour,
		// and writes it as PNG to a temporary file.
		File picture = File.createTempFile("scan", ".png");
		java.awt.image.BufferedImage drawn = new java.awt.image.BufferedImage(120, 80, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = drawn.createGraphics();
		g.setColor(java.awt.Color.decode(colour));
		g.fillRect(10, 10, 100, 60);
		g.dispose();
		javax.imageio.ImageIO.write(drawn, "png", picture);
		// The clipboard offers only the file-list flavour, the way a file manager's copy does, and
		// every data request returns the one file.
		java.awt.datatransfer.DataFlavor files = java.awt.datatransfer.DataFlavor.javaFileListFlavor;
		java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.Transferable() {
			@Override public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() { return new java.awt.datatransfer.DataFlavor[] { files }; }
			@Override public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) { return files.equals(flavor); }
			@Override public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) { return List.of(picture); }
		}, null);
		// Waits until the selected tab shows an empty image editor, recognised by an action button
		// whose label starts with "Open, Paste".
		DemoFx.waitFor(() -> emptyImageEditor(consultation) != null, "the empty image editor");
		DemoFx.onFx(() -> {
			// KEY_PRESSED for V with control down; the four booleans are shift, control, alt and
			// meta.
			emptyImageEditor(consultation).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.V, false, true, false, false));
			return null;
		});
		// The empty editor's button going away means the paste was taken.
		DemoFx.waitFor(() -> emptyImageEditor(consultation) == null, "the pasted picture");
	}

	private static Node emptyImageEditor(ConsultationView consultation)
	{
		// Null when the selected tab has no such button. Callers use that null both to wait for
		// the editor and to detect the finished paste.
		return openTab(consultation).lookupAll(".action-button").stream()
				.filter(b -> String.valueOf(((Labeled) b).getText()).startsWith("Open, Paste")).findFirst().orElse(null);
	}

	private static Node openTab(ConsultationView consultation)
	{
		// Content of whichever tab is selected; this throws if no tab is selected.
		return consultation.tabs.getSelectionModel().getSelectedItem().getContent();
	}

	/** Every item of the tree with a "Click to Compare" box, depth first. */
	private static void checkBoxItems(TreeItem<?> item, List<TreeItem<?>> found)
	{
		// Depth first, so a parent with a check box is listed before its children.
		if (item.getGraphic() instanceof CheckBox)
			found.add(item);
		item.getChildren().forEach(child -> checkBoxItems(child, found));
	}

	@Test
	void termsSignedFromTheSummaryAndPreviousItemsCompared() throws Exception
	{
		Appointment apt = appointmentOfPatientWithHistory();
		ConsultationView consultation = DemoFx.onFx(ConsultationView::new);
		consultation.setData(apt);
		Stage stage = ConsultationFx.show(consultation.getView());
		WebView summary = DemoFx.onFx(() -> ConsultationFx.find(stage, WebView.class, w -> true));
		// The summary reports the terms unsigned until a signed page is stored, and the button for
		// them is on the same page.
		DemoFx.waitFor(() -> String.valueOf(summary.getEngine().executeScript("document.body ? document.body.innerText : ''"))
				.contains("T&C's NOT Signed"), "the T&C's button");

		// the link under the medication summary lists every item of the approved scripts
		DemoFx.onFx(() -> summary.getEngine().executeScript("document.querySelector('a').click()"));
		// The matching popup must be showing and hold a table of exactly four rows.
		DemoFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PopupWindow && w.isShowing()
				&& ConsultationFx.find(w, TableView.class, t -> t.getItems().size() == 4) != null), "the previous medications");

		// the T&C's button opens the image editor in the group "T&Cs"; the saved page signs them
		DemoFx.onFx(() -> summary.getEngine().executeScript("document.querySelector('button').click()"));
		pasteInto(consultation, "#EEEEEE");
		DemoFx.onFx(() -> {
			// The group is already set to T&Cs by how the editor was opened, before the
			// description is typed and OK is fired.
			assertEquals("T&Cs", String.valueOf(((ChoiceBox<?>) openTab(consultation).lookup("#group")).getValue()));
			((TextInputControl) openTab(consultation).lookup("#description")).setText("Signed T&Cs");
			((Button) openTab(consultation).lookup("#okBut")).fire();
			return null;
		});
		DemoFx.waitFor(() -> String.valueOf(summary.getEngine().executeScript("document.body ? document.body.innerText : ''"))
				.contains("T&C's Signed"), "the signed T&C's");
		// The flag on the patient object changes too, not only the text of the page.
		assertTrue(apt.getPatientInfo().isTandCsSigned());

		// right-click a past visit of the Previous tab: a picture added to that visit
		@SuppressWarnings("unchecked")
		TreeView<Object> visits = (TreeView<Object>) consultation.prevAppointments.get().getView();
		// Waits until the previous visits include the demo visit by its date label.
		DemoFx.waitFor(() -> visits.getRoot() != null && visits.getRoot().getChildren().stream().anyMatch(i -> i.toString().contains("08 Apr 2024")), "the visits");
		DemoFx.onFx(() -> {
			visits.getSelectionModel().select(visits.getRoot().getChildren().stream().filter(i -> i.toString().contains("08 Apr 2024")).findFirst().get());
			// A secondary click, not flagged as synthesized. The menu is looked for in the same FX
			// call, so it must already be showing once the click is handled, or get() throws.
			visits.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
					false, false, false, false, false, false, true, false, false, false, null));
			for (Window win : Window.getWindows())
				if (win instanceof ContextMenu && win.isShowing())
					((ContextMenu) win).getItems().stream().filter(item -> "Add Image / PDF".equals(item.getText())).findFirst().get().fire();
			return null;
		});
		// The image editor for that visit opens as a tab whose title starts with the visit's date.
		DemoFx.waitFor(() -> consultation.tabs.getSelectionModel().getSelectedItem().getText().startsWith("08 Apr 2024"), "the image editor of the past visit");
		pasteInto(consultation, "#FFFFCC");
		DemoFx.onFx(() -> {
			@SuppressWarnings("unchecked")
			ChoiceBox<ImageGroup> group = (ChoiceBox<ImageGroup>) openTab(consultation).lookup("#group");
			// The Visual Field group is chosen by name from the groups offered; get() throws if
			// none matches.
			group.getSelectionModel().select(group.getItems().stream().filter(g -> "Visual Field".equals(g.getName())).findFirst().get());
			((TextInputControl) openTab(consultation).lookup("#description")).setText("Field right eye");
			((Button) openTab(consultation).lookup("#okBut")).fire();
			return null;
		});

		// both pictures ticked "Click to Compare" and one double-clicked: the Multiple Selection View
		@SuppressWarnings("unchecked")
		TreeView<Object> items = (TreeView<Object>) consultation.prevActivities.getView();
		List<TreeItem<?>> boxed = new java.util.ArrayList<>();
		// The list is cleared on each poll so a repeat does not count items twice. It waits for
		// exactly two boxed items, the two pictures stored above.
		DemoFx.waitFor(() -> { boxed.clear(); checkBoxItems(items.getRoot(), boxed); return boxed.size() == 2; }, "two pictures to compare");
		DemoFx.onFx(() -> {
			boxed.forEach(item -> ((CheckBox) item.getGraphic()).setSelected(true));
			// The second boxed item is selected so that the double click below acts on it.
			items.getSelectionModel().select((TreeItem<Object>) boxed.get(1));
			// A synthesized double click with the primary button flagged down, fired on the tree
			// of previous items.
			items.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		// The comparison opens as a new tab with that exact title.
		DemoFx.waitFor(() -> consultation.tabs.getTabs().stream().map(Tab::getText).anyMatch("Multiple Selection View"::equals), "the Multiple Selection View");
		ConsultationFx.close(stage);
	}
}
