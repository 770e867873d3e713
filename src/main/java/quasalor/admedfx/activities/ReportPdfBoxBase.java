/*
 * Lays out and renders a report page with PDFBox on top of ReportBase. setData starts a one-time,
 * low-priority background pass of buildReport on a throwaway A4 document. handleMakePdf builds the
 * real document on a Task thread, renders page 0 to a JavaFX image at 2x scale and hands it to
 * pdfMakeSucceeded. The draw callbacks write into the shared pdfStream relative to the running top
 * coordinate, which adjustTopOfForm lowers as elements are placed, and element coordinates are
 * divided by SCALE to get PDF points. The isBusy semaphore keeps the priming pass and builds from
 * using pdfStream, letterHead, signature and imageMap at the same time.
 */
package quasalor.admedfx.activities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.image.Image;

import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.UserBlobs;
import quasalor.javafx.StatusBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

import others.hansolo.enzo.Notifier;

/**
 * Basic reporter for ADMED Reports, uses an own pdfBox specific way of layout & rendering.
 * 
 * @param <T>
 *            The type of "Report Data" holder
 */
@SuppressWarnings("unused")
public abstract class ReportPdfBoxBase<T> extends ReportBase<T> {

	/**
	 * One permit: the priming pass gives up if it is taken (tryAcquire), while a PDF build blocks
	 * for it and releases it in succeeded or failed.
	 */
	private final Semaphore isBusy = new Semaphore(1);
	/**
	 * Ordered and matched by element ID rather than identity, so elements with equal IDs share one
	 * entry.
	 */
	private final Map<ReportSectionElement, PDImageXObject> imageMap = new TreeMap<>((
			f, s) -> f.getID().compareTo(s.getID()));
	private static final boolean DEBUG = false;

	/**
	 * Runs on the caller's thread before the priming check.
	 */
	protected abstract void preSetData(T data);

	@Override
	public final void setData(T data) {
		preSetData(data);
		if (!initialized.contains(getReportName())) {
			Thread primer = new Thread(() -> {
				// If a build already holds the permit, priming is skipped, yet the report name is
				// still marked initialized below, so it is not retried.
				if (isBusy.tryAcquire()) {
					try (PDDocument tmpDoc = new PDDocument()) {
						// Build a temporary document to get the required decorations
						PDPage tmpPage = new PDPage(PDRectangle.A4);
						tmpDoc.addPage(tmpPage);

						// Uses the specialist's decorations because no signatory is involved in
						// the priming pass.
						UserBlobs docBlobs = getAppointment().getSpecialistInfo().getLetterDecorations();
						if (docBlobs.getLetterHead() != null) {
							letterHead = JPEGFactory.createFromStream(tmpDoc, new ByteArrayInputStream(docBlobs
									.getLetterHead()));
						}
						if (docBlobs.getSignature() != null) {
							signature = JPEGFactory.createFromStream(tmpDoc, new ByteArrayInputStream(docBlobs
									.getSignature()));
						}
						pdfStream = new PDPageContentStream(tmpDoc, tmpPage, PDPageContentStream.AppendMode.APPEND,
								true);

						// Run the report builder. The output is thrown away, its side-effect is desired.
						try {
							// Whatever is drawn lands in tmpDoc, which the try-with-resources
							// closes and discards.
							buildReport();
						} finally {
							// Closed in finally so the stream is finished before tmpDoc closes,
							// even if buildReport throws.
							pdfStream.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						isBusy.release();
					}
				}
				// Just try this once ...
				initialized.add(getReportName());
			});
			primer.setName("ReportBase.setData");
			primer.setPriority(Thread.MIN_PRIORITY);
			primer.start();
		}
	}

	@FXML
	@SuppressWarnings("unchecked")
	protected final void handleMakePdf() {
		if (!preMakePdfCheck()) {
			return;
		}

		// Get the signature authorisation
		getSignatureAuthorisation();

		closePdf();

		// Start PDF building in a Task
		new Thread(new Task<Image>() {

			@Override
			protected Image call() throws Exception {

				// Held past call() and released only in succeeded or failed, so the next build
				// waits until this result has been handed over.
				isBusy.acquireUninterruptibly();
				// Now the required checks (Authorisation) are done, solitary access to PDDocument is ensured

				final PDFRenderer pdfRenderer = getPdfPage();
				// Trying with a 2.0x scaled bitmap
				return SwingFXUtils.toFXImage(pdfRenderer.renderImage(0, 2.0f), null);
			}

			/*
			 * Layout and rendering for pdfBox usage
			 * 
			 */
			private PDFRenderer getPdfPage() throws Exception {
				// A new document for each build; getPdfByteArray saves whichever document was
				// assigned last.
				pdfDoc = new PDDocument();
				PDPage pdfPage = new PDPage(PDRectangle.A4);
				pdfDoc.addPage(pdfPage);

				PDRectangle media = pdfPage.getMediaBox();
				// For A4 (about 595 by 842 points) this gives a usable width of about 535 points
				// and a starting top of about 842.
				WIDTH = media.getUpperRightX() - 3 * MARGIN;
				top = media.getUpperRightY();

				// Cleared first so that without a signatory neither a letterhead nor a signature
				// is drawn.
				letterHead = null;
				signature = null;
				if (getSignatory().isPresent()) {
					User sigUser = getSignatory().get();
					// Use the signatory's own signature
					if (sigUser.getSignature() != null) {
						signature = JPEGFactory.createFromStream(pdfDoc, new ByteArrayInputStream(sigUser
								.getSignature()));
					}

					// If the report has a signature element use the specialist's letterhead, otherwise the signatory's
					UserBlobs docBlobs = getReport().getElements().stream()
							.filter(e -> e.getType().equals("Signature"))
							.findFirst()
							.map(e -> getAppointment().getSpecialistInfo().getLetterDecorations())
							.orElseGet(() -> sigUser.getLetterDecorations());

					if (docBlobs.getLetterHead() != null) {

						letterHead = JPEGFactory.createFromStream(pdfDoc, new ByteArrayInputStream(docBlobs
								.getLetterHead()));
					}
				}

				// Prepare listed images
				final String reportName = getReportName();
				// Each image is created against this build's pdfDoc and is looked up later by
				// drawImage.
				if (reportImageMap != null && reportImageMap.containsKey(reportName)) {
					for (ReportSectionElement tmpLine : reportImageMap.get(reportName)) {
						PDImageXObject pic = JPEGFactory.createFromStream(pdfDoc, new ByteArrayInputStream(tmpLine
								.getImage()));
						imageMap.put(tmpLine, pic);
					}
				}

				pdfStream = new PDPageContentStream(pdfDoc, pdfPage, PDPageContentStream.AppendMode.APPEND, true);
				buildReport();
				pdfStream.close();

				// Cleared after building so the next priming pass or build starts without this
				// document's images.
				letterHead = null;
				signature = null;
				imageMap.clear();
				// pdfDoc is not closed here; the renderer reads from it.
				return new PDFRenderer(pdfDoc);
			}

			@Override
			protected void succeeded() {
				// The result is delivered before the permit is released.
				pdfMakeSucceeded(getValue());
				isBusy.release();
			}

			@Override
			protected void failed() {
				final String msg = "PDF Error !";
				StatusBar.setText(msg);
				Notifier.INSTANCE.notifyError(msg, getException().getMessage());
				getException().printStackTrace();
				StatusBar.stopProgress();
				isBusy.release();
			}
		}, "ReportPdfBase.handleMakePdf").start();
	}

	private PDImageXObject letterHead;
	private PDImageXObject signature;
	private PDPageContentStream pdfStream;

	/**
	 * Element units per PDF point: for example, an element 250 units wide becomes 200 points.
	 */
	static final float SCALE = 1.25F;
	static final float MARGIN = 20;
	private float WIDTH;
	/**
	 * Vertical reference in PDF points, measured up from the page bottom; it decreases as sections
	 * are placed.
	 */
	private float top;

	@Override
	protected void adjustTopOfForm(final ReportSectionElement prevLine) {
		// For example, a previous element with top 100 and height 50 lowers top by 150 / 1.25 =
		// 120 points.
		adjustTopOfForm((prevLine.getTop() + prevLine.getHeight()) / SCALE);
	}

	@Override
	protected void adjustTopOfForm(final float amount) {
		// Negative amounts move top up, as drawString and drawSignature do when they skip an
		// element.
		top -= amount;
	}

	/**
	 * @param tmpLine
	 *            draws the image
	 * @see quasalor.admedfx.activities.ReportBase#drawImage(quasalor.admedfx.tables.ReportSectionElement)
	 */
	@Override
	protected void drawImage(final ReportSectionElement tmpLine) {
		// Only images loaded in getPdfPage are present, so nothing is drawn during the priming
		// pass.
		PDImageXObject pic = imageMap.get(tmpLine);
		if (pic != null) {
			drawImage(tmpLine, pic);
		}
	}

	private void drawImage(final ReportSectionElement tmpLine, final PDImageXObject image) {
		float imgHeight = tmpLine.getHeight() / SCALE;
		float imgWidth = tmpLine.getWidth() / SCALE;

		// Resize to fit
		if (imgWidth > WIDTH) {
			// For example, 800 by 400 units scales to 640 by 320, then shrinks to about 535 by
			// 267.6 to fit WIDTH.
			imgHeight = (WIDTH / imgWidth) * imgHeight;
			imgWidth = WIDTH;
		}
		// PDF y grows upward, so this is the image's bottom edge: top minus the scaled element top
		// minus the image height.
		final float yPos = top - (tmpLine.getTop() / SCALE + imgHeight);

		try {
			pdfStream.drawImage(image, tmpLine.getLeft(), yPos, imgWidth, imgHeight);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param tmpLine
	 *            draws the letter head image
	 * @see quasalor.admedfx.activities.ReportBase#drawLetterHead(quasalor.admedfx.tables.ReportSectionElement)
	 */
	@Override
	protected void drawLetterHead(final ReportSectionElement tmpLine) {
		// Draw the letterHead if this is the first section or if a signatory is present
		if ((tmpLine.getOrder() != 1 && !getSignatory().isPresent()) || letterHead == null) {
			// Skipped when there is no letterhead, or when the element is not order 1 and no
			// signatory is present.
			return;
		}
		drawImage(tmpLine, letterHead);
	}

	/**
	 * @param tmpLine
	 * @see quasalor.admedfx.activities.ReportBase#drawLine(quasalor.admedfx.tables.ReportSectionElement)
	 */
	@Override
	protected void drawLine(final ReportSectionElement tmpLine) {
		try {
			// Draws a horizontal line at the element's scaled top, offset by MARGIN on the left.
			pdfStream.moveTo(MARGIN + tmpLine.getLeft() / SCALE, top - tmpLine.getTop() / SCALE);
			pdfStream.lineTo(MARGIN + (tmpLine.getLeft() + tmpLine.getWidth()) / SCALE, top - tmpLine.getTop() / SCALE);
			pdfStream.stroke();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param tmpLine
	 *            draws the signature image
	 * @see quasalor.admedfx.activities.ReportBase#drawSignature(quasalor.admedfx.tables.ReportSectionElement)
	 */
	@Override
	protected void drawSignature(final ReportSectionElement tmpLine) {
		if (getSignatory().isPresent() && signature != null) {

			drawImage(tmpLine, signature);

			// If signing on behalf of someone else make note thereof
			UserBlobs docBlobs = getAppointment().getSpecialistInfo().getLetterDecorations();
			// Compares the signatory's signature bytes with the specialist's, and Arrays.equals
			// treats two nulls as equal; any difference adds "p.p.".
			if (!Arrays.equals(getSignatory().get().getSignature(), docBlobs.getSignature())) {
				try {
					pdfStream.beginText();
					// Places the text at the bottom of the drawn signature, using the same shrink
					// factor drawImage applies when the image is wider than WIDTH.
					pdfStream.newLineAtOffset(MARGIN + tmpLine.getLeft(), top - (tmpLine.getTop() / SCALE + tmpLine
							.getHeight() / SCALE * Math.min(1, WIDTH * SCALE / tmpLine.getWidth())));
					pdfStream.showText("p.p.");
					pdfStream.endText();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Without a signatory or signature, nothing is drawn and top moves up by the element's
			// scaled height.
			adjustTopOfForm(-tmpLine.getHeight() / SCALE);
		}
	}

	/**
	 * @param text
	 * @param tmpLine
	 * @see quasalor.admedfx.activities.ReportBase#drawString(java.lang.String, quasalor.admedfx.tables.ReportSectionElement)
	 */
	@Override
	protected void drawString(String text, final ReportSectionElement tmpLine) {
		// Empty text on a delete-on-empty element draws nothing and moves top up by twice the font
		// size.
		if (text.isEmpty() && tmpLine.isDeleteOnEmpty()) {
			adjustTopOfForm(-2 * tmpLine.getFontSize());
			return;
		}

		try {
			// Bold and italic flags select one of four standard Helvetica variants.
			PDType1Font font = PDType1Font.HELVETICA;
			if (tmpLine.isItalic() && tmpLine.isBold()) {
				font = PDType1Font.HELVETICA_BOLD_OBLIQUE;
			} else if (tmpLine.isItalic()) {
				font = PDType1Font.HELVETICA_OBLIQUE;
			} else if (tmpLine.isBold()) {
				font = PDType1Font.HELVETICA_BOLD;
			}
			pdfStream.setFont(font, tmpLine.getFontSize());
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// First baseline: 2 points plus the font size below the element's scaled top.
		final float localTop = top - 2 - (tmpLine.getTop() / SCALE + tmpLine.getFontSize());

		// For example, "a\nb\nc" gives three lines at localTop, one (fontSize + 2) lower and two
		// lower, and then moves top down by 2 * (fontSize + 2); empty text gives a single empty
		// line.
		String[] multiLine = text.split("\n");
		int extraLines = -1;
		for (String line : multiLine) {
			line = line.trim();
			++extraLines;

			final float lineTop = localTop - extraLines * (tmpLine.getFontSize() + 2);
			try {
				pdfStream.beginText();
				pdfStream.newLineAtOffset(MARGIN + tmpLine.getLeft(), lineTop);
				pdfStream.showText(line);
				pdfStream.endText();
			} catch (IOException | IllegalArgumentException ex) {
				Notifier.INSTANCE.notifyError("PDF Text Error", line);

				StatusBar.setText("PDF Error: " + ex.getMessage());
				System.err.println(line);
				// Dumps the line's bytes in the platform charset, printing spaces as blanks, to
				// show which character failed.
				for (byte b : line.getBytes()) {
					System.err.print(b != 0x20 ? b + " " : "  ");
				}
				System.err.println();

				ex.printStackTrace();
			}
		}

		if (extraLines > 0) {
			adjustTopOfForm((tmpLine.getFontSize() + 2) * extraLines);
		}
	}

	@Override
	protected byte[] getPdfByteArray() throws IOException {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		// Serializes the document from the most recent build.
		pdfDoc.save(byteOutput);
		return byteOutput.toByteArray();
	}

	/**
	 * Not used in this report type
	 * 
	 * @return null
	 */
	@Override
	protected Reference getReferredTo() {
		return null;
	}
}
