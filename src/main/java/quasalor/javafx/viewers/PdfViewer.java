package quasalor.javafx.viewers;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Date;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import quasalor.admedfx.tables.PdfMetaInterface;
import quasalor.javafx.StatusBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.PDFRenderer;

import others.hansolo.enzo.Notifier;

/**
 * JavaFX PDF viewer implementation with basic navigation functionality, including:
 * <ul>
 *     <li>Paging item control for document navigation</li>
 *     <li>Invocation of PrinterJob for printing the PDF</li>
 *     <li>Saving the PDF to disk file</li>
 * </ul>
 *
 */
public class PdfViewer implements IView<PdfMetaInterface> {

    @FXML
    BorderPane rootNode;
    @FXML
    Pagination pager;

    private ScrollPane scroll;
    private ImageView imgView;
    private Group imgGroup;
    private String title = "Not Set";
    private PDFRenderer renderer;
    private Image[] pgImage;
    private PDDocument pdf;

    private double zoomScale = 1.0d;

    @FXML
    void initialize() {
        // The viewer displays PDF pages as images, each created on demand on first request and
        // then cached, so the standard Pagination control is used with this index change listener.
        pager.currentPageIndexProperty().addListener((ob, oldPg, newPg) -> {
                int imgNo = (int) newPg;
                // pgImage length equals the page count of the loaded document, so an index outside
                // it is ignored and nothing is displayed.
                if (pgImage != null && imgNo < pgImage.length) {
                    if (pgImage[imgNo] == null) { // pages not requested before
                        // getPageAsImage returns null when rendering fails; that null is cached,
                        // so the page is tried again the next time it is selected.
                        pgImage[imgNo] = getPageAsImage(imgNo);
                    }
                    displayPdfImage(pgImage[imgNo]);
                }
            });
    }

    private void displayPdfImage(Image pdfImage) {
        // If the page is wider than the viewing area, the image is shrunk to fit,
        // otherwise it is centered horizontally.
        imgView.setImage(pdfImage);
        // A null image only clears the view; the previous layout, zoom and scroll position stay as
        // they were.
        if (pdfImage == null) return;
        if (pdfImage.getWidth() > rootNode.getWidth()) {
            // For a 1000 wide pane and a 1654 wide page image, the fit width becomes 866 and the
            // group is shifted 60 to the right.
            imgView.setFitWidth(rootNode.getWidth() - 134);
            imgGroup.setTranslateX(60);
        }
        else {
            // For a 1000 wide pane and an 800 wide image, the shift is (1000 - 800) / 2 = 100. The
            // vertical offset is only set in this branch.
            imgGroup.setTranslateX((rootNode.getWidth() - pdfImage.getWidth())/2);
            imgGroup.setTranslateY(22);
            imgView.setFitWidth(-1);
        }
        imgView.setImage(pdfImage);
        imgView.setScaleX(1.0d);
        imgView.setScaleY(1.0d);
        // Zoom is reset for every page shown, so handleZoom always starts again from 1.0.
        zoomScale = 1.0d;
        scroll.setVvalue(0.0d);
    }

    @Override
    public void setData(PdfMetaInterface docMeta) {
        // Set before loading so that render errors in getPageAsImage are logged with this
        // reference.
        title = docMeta.getReference();
        String msg = "Loading PDF";
        rootNode.setCenter(new Label(msg + " ...."));
        StatusBar.setText(msg + ":");
        StatusBar.startProgress();

        // Must run before the task starts, because dispose clears renderer and pgImage, which the
        // task and succeeded() then set again.
        dispose(); // in case a document was loaded before

        // The actual loading is placed into a Task and done in a separate thread,
        // leaving the application thread free to handle UI events.
        new Thread(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Thread.yield();
                byte[] data = docMeta.getDocument().getData();
                if (data != null) {
                    // If loading throws, the Task calls failed() on the FX application thread
                    // instead of succeeded().
                    pdf = PDDocument.load(new ByteArrayInputStream(data));
                    renderer = new PDFRenderer(pdf);
                    // docMeta is closed only when there was data to load.
                    docMeta.close();
                }
                else {
                    renderer = null;
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // Once the PDF is loaded, page images are created on demand as pages are requested
                // through the Pagination control's index change listener (v supra). Only the first
                // page is rendered here.
                if (imgView == null) { // view is only setup on first document loaded and then reused
                    imgView = new ImageView();
                    imgView.setPreserveRatio(true);
                    imgView.setCursor(Cursor.OPEN_HAND);
                    imgGroup = new Group(imgView);

                    scroll = new ScrollPane();
                    scroll.setContent(imgGroup);
                    scroll.addEventFilter(ScrollEvent.ANY, (s) -> handleZoom(s));
                    scroll.setPannable(true);
                }
                // pgImage is sized to the page count, which is the bound the index listener checks
                // against.
                int pgCount = pdf != null ? pdf.getNumberOfPages() : 0;
                pgImage = new Image[pgCount];
                if (pgCount > 0) { // make the first page available immediately
                    Image img = getPageAsImage(0);
                    pgImage[0] = img;
                    // Read before the page count changes. If the index is already 0, setting it to
                    // 0 would not fire the listener, so the page is displayed directly. Otherwise
                    // resetting the index fires the listener, which finds page 0 already cached.
                    int prevPg = pager.getCurrentPageIndex();
                    pager.setPageCount(pgCount);
                    pager.setDisable(false);
                    if (prevPg == 0) displayPdfImage(img); // setting pager's index handles this on change
                    else pager.setCurrentPageIndex(0);
                    rootNode.setCenter(scroll);
                }
                else {
                    rootNode.setCenter(new Label("This document has no pages to display !?"));
                    pager.setDisable(true);
                }
                StatusBar.setText("PDF Loaded.");
                StatusBar.stopProgress();
            }

            @Override
            protected void failed() {
                // An empty array makes the index listener ignore every page index.
                pgImage = new Image[0];
                rootNode.setCenter(new Label("Sorry, but there was a problem loading the PDF !?"));
                StatusBar.setText("PDF Load Error.");
                StatusBar.stopProgress();
                pager.setDisable(true);
            }
        }, "PdfViewer.setData").start();
    }

    private void handleZoom(ScrollEvent SE) {
        // Only shortcut (Ctrl or Cmd) wheel events zoom; plain wheel events reach the ScrollPane
        // and scroll normally. Two notches up give 1.0 → 1.1 → 1.21. A zero deltaY keeps the scale
        // but still recenters and consumes the event.
        if (SE.isShortcutDown()) {
            // Code for simple zooming in or out when used with CTRL-MouseWheel
            if (SE.getDeltaY() > 0.0d) {
                zoomScale *= 1.1d;
            }
            else if (SE.getDeltaY() < 0.0d) {
                zoomScale /= 1.1d;
            }
            imgView.setScaleX(zoomScale);
            imgView.setScaleY(zoomScale);
            double newWidth = imgView.getBoundsInParent().getWidth();
            double scrollWidth = scroll.getViewportBounds().getWidth();
            // For a 900 wide viewport and a 700 wide scaled page, the shift is 100.
            if (newWidth < scrollWidth) imgGroup.setTranslateX((scrollWidth - newWidth)/2);
            else imgGroup.setTranslateX(0d);

            SE.consume(); // don't propagate the scroll event to higher level viewers !
        }
    }
    
    /**
     * The page index is zero based. Returns null when no renderer is loaded or rendering fails.
     */
    private Image getPageAsImage(int page) {
        if (renderer != null) {
            try {
                // Each PDF page is rendered as an image and converted to a JavaFX Image.
                return SwingFXUtils.toFXImage(renderer.renderImage(page, 2.0f), null); // rendered at 2x scale
            }
            catch (IOException EX) {
                System.err.println(title + ": " + page);
                EX.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void dispose() {
        // Close the current PDF document and release the rendered page images.
        try { if (pdf != null) pdf.close(); }
        catch (IOException ignored) {};
        pdf = null;
        // The ImageView itself is kept, because succeeded() reuses it for the next document.
        if (imgView != null) imgView.setImage(null);
        if (pgImage != null) pgImage = null;
        if (renderer != null) renderer = null;
    }

    @FXML
    void handlePrint() {
        if (pdf != null) {
            try {
                PrinterJob job = PrinterJob.getPrinterJob();
                // PDFPageable supplies the page count and page formats from the document.
                job.setPageable(new PDFPageable(pdf));
                // printDialog returns false when the user cancels, and then nothing is printed.
                if (job.printDialog()) {
                    job.print();
                    StatusBar.setText("PDF Printed.");
                }
            }
            catch (PrinterException EX) {
                Notifier.INSTANCE.notifyError("PDF Print Error", EX.getMessage());
                StatusBar.setText("PDF Print Error.");
            }
        }
    }

    @FXML
    void handleSaveToDisk() {
        if (pdf != null) {
            FileChooser fc = new FileChooser();

            fc.setTitle("Save PDF to Disk");
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));

            // The dialog's owner is the window of rootNode's scene, so the viewer must be shown in
            // a scene. A null result means the user cancelled.
            File pdfFile = fc.showSaveDialog(getView().getScene().getWindow());
            if (pdfFile != null) {
                try {
                    String pdfPath = pdfFile.getAbsolutePath();
                    // The check is case sensitive: "report" becomes "report.pdf", and "REPORT.PDF"
                    // becomes "REPORT.PDF.pdf".
                    if (!pdfPath.endsWith(".pdf")) pdfPath += ".pdf";
                    pdf.save(pdfPath);
                    StatusBar.setText("PDF Saved to Disk as: " + pdfFile.getName());
                }
                catch (IOException EX) {
                    Notifier.INSTANCE.notifyError("PDF Save to Disk Error", EX.getMessage());
                    StatusBar.setText("PDF Save to Disk Error.");
                }
            }
        }
    }

    // Encrypts the PDF, disallowing content extraction and printing, saves it to the given path
    // and closes the document. Currently not used within the application.
      private void protectPdf(String pdfPath, Date ptDob) throws IOException {
        // With PDFBox, a 256 bit key length selects AES encryption.
        int keyLength = 256;

          AccessPermission ap = new AccessPermission();
          ap.setCanExtractContent(false);
          ap.setCanPrint(false);

          StandardProtectionPolicy spp = new StandardProtectionPolicy("OWNER_PASSWORD", "ptDOB?", ap);
          spp.setEncryptionKeyLength(keyLength);

          try {
              pdf.protect(spp);
              pdf.save(pdfPath);
          }
          finally {
              // The document is closed whether or not protecting or saving succeeded.
              pdf.close();
          }
      }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Node getView() {
        return rootNode;
    }
}
