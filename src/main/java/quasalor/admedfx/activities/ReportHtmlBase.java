/*
 * Converts report layout elements into an HTML string, then into a PDF preview. analyseReport
 * scans the report's text elements for runs that share an order and top position, and records
 * those runs as tables. The draw callbacks append markup to htmlText, using those table maps to
 * open, fill and close table cells. handleMakePdf passes the finished HTML to a background task.
 * That task refreshes the letterhead and signature image files, lays the page out as A4 with
 * openhtmltopdf, loads the bytes into PDFBox and renders the first page as a JavaFX image.
 */
package quasalor.admedfx.activities;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.UserBlobs;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.StatusBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import others.hansolo.enzo.Notifier;

/**
 * The table maps that drawString reads are filled only by analyseReport, so without that call
 * every text element is written outside a table.
 */
public abstract class ReportHtmlBase<T> extends ReportBase<T> {
    /**
     * Has one permit, acquired at the start of each PDF build and released in succeeded or failed,
     * so a second build waits until the first has finished with pdfDoc and pages.
     */
    private final Semaphore isBusy = new Semaphore(1);

    /**
     * MARGIN is a double, so the concatenation yields "margin: 30.0px 30.0px".
     */
    protected final StringBuilder htmlText = new StringBuilder(
                                                "<body style=\"font-family: sans-serif; font-size: 11px; margin: " + MARGIN
                                                    + "px " + MARGIN + "px" + "\">");
    protected PDFRenderer           pages;

    /**
     * When true, drawString leaves escaped breaks and break runs as they are.
     */
    protected boolean   templateEditing = false;

    /**
     * analyseReport overwrites this: it becomes true for a non-empty element list unless some text
     * element begins with "<".
     */
    protected boolean   visionsTemplate = Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT);

    /**
     * Placeholder image files keyed by element type, so a later placeholder of the same type
     * replaces the earlier entry.
     */
    protected final Map<String, File> imageFiles = new HashMap<>();
    /**
     * Maps a table's first cell key "order:top:left" to its last cell key in the same format.
     */
    private final Map<String, String> tableStartAndEnd      = new HashMap<>();
    /**
     * Pixel widths of first-row cells. For example, cells at left 40 and 200 with order 5 and top
     * 120 store "5:120:40" -> 160.
     */
    private       Map<String, Integer> tableColumnSizes;

    private static final boolean DEBUG = false;

    static final double SCALE = 1D;
    static final double MARGIN = 30d;
    /**
     * Running vertical position, advanced by both adjustTopOfForm overloads.
     */
    private double top = 0D;

    private String lineKey;

    protected void analyseReport() {
        List<ReportSectionElement> elements = getReport().getElements();
        // An empty report cannot be a positioned template. A text starting with "<" below marks an
        // HTML template and stops the scan.
        visionsTemplate = (elements.size() != 0);
        tableColumnSizes    = new HashMap<>();
        tableStartAndEnd.clear();
        boolean tableStarted = false;
        boolean tableBreak   = false;
        boolean TABLE_DEBUG = false;
        int prevOrder = -1;
        int prevTop   = -1;
        int prevLeft  = -1;
        int brkOrder  = -1;
        int brkTop    = -1;
        int brkLeft   = -1;
        String tableStart = "";
        String firstRow = null;
        for (ReportSectionElement lineItem : elements) {
            // Non-text elements are skipped without updating the prev values, so detection
            // compares consecutive text items only.
            if (!lineItem.getType().equals("Text")) continue;
            if (lineItem.getText().startsWith("<")) {
                visionsTemplate = false;
                break;
            }
            if (lineItem.getOrder() == prevOrder) {
                if (lineItem.getTop() == prevTop) {
                    if (!tableStarted) {
                        if (TABLE_DEBUG) System.out.print("\tTable Started.");
                        // The table starts at the previous element, which was the first cell of
                        // the row just found.
                        tableStart = prevOrder + ":" + prevTop+ ":" + prevLeft;
                        tableColumnSizes.put(tableStart, lineItem.getLeft() - prevLeft);
                        firstRow    = prevOrder + ":" + prevTop;
                        tableStarted = true;
                    } else {
                        // Widths are taken only while still on the first row. After any later row,
                        // firstRow stays null until the next table starts.
                        if (firstRow != null && firstRow.equals(prevOrder + ":" + prevTop)) {
                            tableColumnSizes.put(prevOrder + ":" + prevTop + ":" + prevLeft, lineItem.getLeft() - prevLeft);
                        } else {
                            firstRow = null;
                        }
                    }
                    tableBreak = false;
                 } else if (tableStarted){
                    // A single row change may be a one-cell row. For example, with A and B at top
                    // 10 and C at top 20, B is stored. If D then sits at top 30, the table ends at
                    // B. If D shares top 20, tableBreak is cleared and the table goes on.
                    if (!tableBreak) {
                        brkOrder = prevOrder;
                        brkTop   = prevTop;
                        brkLeft  = prevLeft;
                        tableBreak = true;
                    } else {
                        if (TABLE_DEBUG) System.out.print("\tTable Break, registered @ " + brkOrder + ":" + brkTop + ":" + brkLeft);
                        tableStartAndEnd.put(tableStart, brkOrder + ":" + brkTop + ":" + brkLeft);
                        tableStarted = false;
                    }
                 }
            } else if (tableStarted) {
                if (TABLE_DEBUG) System.out.print("\tTable End.");
                tableStartAndEnd.put(tableStart,  prevOrder + ":" + prevTop + ":" + prevLeft);
                tableStarted = false;
            }
            prevOrder = lineItem.getOrder();
            prevLeft  = lineItem.getLeft();
            prevTop   = lineItem.getTop();
            if (TABLE_DEBUG) System.out.print("\n" + lineItem.getOrder() + ":" + lineItem.getTop() + ":" + lineItem.getLeft());
        }
        // A table still open after the last element ends at that element.
        if (tableStarted) {
            tableStartAndEnd.put(tableStart,  prevOrder + ":" + prevTop + ":" + prevLeft);
        }
        if (TABLE_DEBUG) {
            System.out.println("\nTable Start & End: " + tableStartAndEnd);
            System.out.println("Table Column Sizes: " + tableColumnSizes);
            System.out.println("Visions Template: " + visionsTemplate);
        }
    }

    /*--------------------------------------------------------------------------------------------------* Routines to make PDF for viewing */
    protected final void handleMakePdf(String html) {
        // Nothing is built for empty HTML or when the subclass check refuses.
        if (html.isEmpty() || !preMakePdfCheck()) return;

        // Image files are rewritten on the calling thread before the task starts reading them.
        if (getSignatureAuthorisation()) updateSignatureItems();

        new Thread(new Task<Image>() {
            @Override
            protected Image call() throws Exception {
                // Blocks until any earlier build has released the permit, so the old document is
                // closed only after that build is done.
                isBusy.acquireUninterruptibly();
                if (pdfDoc != null) pdfDoc.close();
                pdfDoc  = PDDocument.load(new ByteArrayInputStream(openhtml2PdfBytes()));
                PDDocumentInformation info = pdfDoc.getDocumentInformation();
                info.setAuthor(getSignatory().map(u->u.getFormalName()).orElse(""));
                info.setCustomMetadataValue("User", VisionsMap.getCurrentUser().getFormalName());
                info.setTitle(getReportName());
                info.setCreator("iVoryEMR");
                pages   = new PDFRenderer(pdfDoc);
                // Page 0 is rendered at scale 2, twice PDFBox's 72 dpi base.
                return SwingFXUtils.toFXImage(pages.renderImage(0, 2f), null);
            }

            private byte[] openhtml2PdfBytes() throws Exception {
                ByteArrayOutputStream pdfOS = new ByteArrayOutputStream();
                PdfRendererBuilder builder  = new PdfRendererBuilder();
                // A4 portrait in millimetres.
                builder.useDefaultPageSize(210f, 297f, BaseRendererBuilder.PageSizeUnits.MM);
                builder.usePdfAConformance(PdfRendererBuilder.PdfAConformance.NONE);
                builder.toStream(pdfOS);
                UserBlobs docBlobs = getAppointment().getSpecialistInfo().getLetterDecorations();
                // True when a signatory exists whose signature bytes differ from the specialist's
                // stored signature.
                boolean isDifferentSignature = (docBlobs != null &&
                                                    getSignatory().map(sigUser -> sigUser.getSignature()).filter(sigBytes -> !Arrays.equals(sigBytes, docBlobs.getSignature())).isPresent());
                // The replacement turns the drawSignature marker into visible text. "<!-- PP -->"
                // becomes "<" + "div>...</div" + ">", which is
                // "<div><small><i>p.p.</i></small></div>". The Jsoup parse is then converted to a
                // W3C DOM for openhtmltopdf.
                Document doc = new W3CDom().fromJsoup(Jsoup.parse(isDifferentSignature ? html.replace("!-- PP --", "div><small><i>p.p.</i></small></div") : html, ""));
                // The image src values are root-relative paths, which the "file:/" base resolves
                // to local files.
                builder.withW3cDocument(checkImageReferences(doc), "file:/");
                builder.useFastMode();
                builder.run();
                pdfOS.close();
                return pdfOS.toByteArray();
            }

            // Drops img elements whose src ends with the name of a registered file that no longer
            // exists, because updateSignatureItems deletes files it has no image for. The NodeList
            // is fetched once, at the first missing file.
            private Document checkImageReferences(Document doc) {
                NodeList docImageNodes = null;
                for (File imgFile : imageFiles.values()) {
                    if(!imgFile.exists()){
                        if (docImageNodes == null) docImageNodes = doc.getElementsByTagName("img");
                        for (int n = 0; n < docImageNodes.getLength(); n++) {
                            Node imgNode = docImageNodes.item(n);
                            Node srcAttr = imgNode.getAttributes().getNamedItem("src");
                            if (srcAttr.getNodeValue().endsWith(imgFile.getName())){
                                imgNode.getParentNode().removeChild(imgNode);
                            }
                        }
                    }
                }
                return doc;
            }

            @Override
            protected void succeeded() {
                pdfMakeSucceeded(getValue());
                isBusy.release();
            }

            @Override
            protected void failed() {
                String msg = "PDF Error !";
                Notifier.INSTANCE.notifyError(msg, getException().getMessage());
                System.err.println(html);
                getException().printStackTrace();
                StatusBar.stopProgress();
                StatusBar.setText(msg);
                isBusy.release();
            }
        }, "ReportHtmlBase.handleMakePdf").start();
    }

                /*---------------------------------------------------* Re-Initialise decorations images */
                private void updateSignatureItems() {
                    // Each placeholder file is overwritten with the current letterhead or
                    // signatory signature. Other keys, and null images, delete the file, and
                    // checkImageReferences then removes its img tag.
                    for (Map.Entry<String, File> item : imageFiles.entrySet()) {
                        byte[] image = null;
                        switch (item.getKey()){
                        case "Personnel Header":
                        case "Personnel_Header":
                            image = getAppointment().getSpecialistInfo().getLetterDecorations().getLetterHead();
                            break;
                        case "Signature":
                            image = getSignatory().get().getSignature();
                            break;
                        }
                        if (image == null) {
                            item.getValue().delete();
                        } else {
                            try (FileOutputStream fos = new FileOutputStream(item.getValue())){
                                fos.write(image);
                            } catch (IOException ex) { ex.printStackTrace(); }
                        }
                    }
                }
    /*-------------------------------------------------------------------------------* Routines to make HTML text for printing */
    @Override
    protected void adjustTopOfForm(ReportSectionElement tmpLine) {
        // SCALE is 1, so the element's top plus its height is added unchanged.
        top += (tmpLine.getTop() + tmpLine.getHeight())/SCALE;
    }
    @Override
    protected void adjustTopOfForm(float amount){
        top += amount;
    }

    @Override
    protected void drawImage(ReportSectionElement tmpLine) {
        if (tmpLine.getImage() != null) drawImage(tmpLine.getImage(), tmpLine);
    }

    @Override
    protected void drawLetterHead(ReportSectionElement tmpLine) {
        UserBlobs docBlobs = getAppointment().getSpecialistInfo().getLetterDecorations();
        if (docBlobs != null && docBlobs.getLetterHead() != null) {
            // A letterhead at the very top is drawn bare: order 1 in a positioned template, or top
            // under 3 otherwise. Anywhere else it is wrapped in a div that clips overflow.
            if (visionsTemplate && tmpLine.getOrder() == 1 || !visionsTemplate && tmpLine.getTop() < 3) {
                drawImage(docBlobs.getLetterHead(), tmpLine);
            } else {
                htmlText.append("<div style=\"overflow: hidden;\">");
                drawImage(docBlobs.getLetterHead(), tmpLine);
                htmlText.append("</div>");
            }
        }
    }

    private void drawImage(byte[] image, ReportSectionElement tmpLine) {
        FileOutputStream fos = null;
        try {
            String namePrefix = "!" + tmpLine.getType() + "!" + tmpLine.getImageRef() + "!";
            // The "!" separators give a prefix of at least three characters, which createTempFile
            // requires.
            File imgFile = File.createTempFile(namePrefix.replace(' ', '_'), ".jpeg");
            imgFile.deleteOnExit();
            fos = new FileOutputStream(imgFile);
            // A null image leaves an empty file registered under the element type, to be filled by
            // updateSignatureItems before the build.
            if (image != null) {
                fos.write(image);
            } else {
                imageFiles.put(tmpLine.getType(), imgFile);
            }
            // Header images get a fixed width of 730. Other images use the element width divided
            // by SCALE.
            htmlText.append("<img width="+(tmpLine.getType().endsWith("Header") ? 730 : (int)(tmpLine.getWidth()/SCALE)));
            // path relative to the file system root, with forward slashes
            htmlText.append(" src=\""+imgFile.getPath().replaceFirst("\\Q" + imgFile.toPath().getRoot() + "\\E", "/").replace('\\', '/')+"\"");
            htmlText.append("/>");
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) { }
            }
        }
    }

    @Override
    protected void drawLine(ReportSectionElement tmpLine) {
        if (tableOn) {
            // Inside a table, the rule closes the row and gets its own row with one cell spanning
            // three columns. The 1px font keeps that row thin.
            htmlText.append("</tr><tr><td colspan=3 style=\"font-family:Arial; font-size:1px;\"><hr style=\"padding:0px; margin:0px;\"/></td>");
        } else {
            htmlText.append("<div>"+(visionsTemplate ? "<br/>" : "")+"<hr/></div>");
        }
    }

    @Override
    protected void drawSignature(ReportSectionElement tmpLine) {
        // Marker that openhtml2PdfBytes may rewrite into a p.p. note above the signature image.
        htmlText.append("<!-- PP -->");
        drawImage(null, tmpLine);
    }

    /**
     * Cell layout state carried by drawString from one call to the next.
     */
    private       String    tableEnd    = "";
    private       boolean   tableOn     = false;
    private       boolean   firstCol;
    private       boolean   prevLineHidden;
    private       int       tableEdge;
    private       int       firstColWidth;
    private       int       prevLineTop;
    /**
     * Matches two consecutive "<br />", or one or more "&nbsp;<br />" with an optional "<br />" on
     * either side.
     */
    private final Pattern   hasSuperflousBR = Pattern.compile("(<br />){2}|(<br />)?(&nbsp;<br />)+(<br />)?");
    @Override
    protected void drawString(String text, ReportSectionElement tmpLine) {
        if (visionsTemplate) {
            lineKey = tmpLine.getOrder() + ":" + tmpLine.getTop() + ":" + tmpLine.getLeft();
            // Closes a table whose end cell was never reached, at the first element ordered past
            // that end.
            if (tableOn && keyGreaterThanEnd(lineKey, tableEnd)) {
                htmlText.append("</tr></table><br/>");
                tableOn = false;
            }
            // Only the start cell's key opens a table. Its left edge and width are the reference
            // for indented cells in later rows.
            if (tableStartAndEnd.containsKey(lineKey)) {
                tableEnd    = tableStartAndEnd.get(lineKey);
                htmlText.append("<table width=\"100%\"><tr>");
                firstColWidth = tableColumnSizes.get(lineKey);
                tableEdge     = tmpLine.getLeft();
                tableOn       = true;
            } else if (tableOn && tmpLine.getTop() != prevLineTop) {
                htmlText.append("</tr><tr valign=\"top\">");
                firstCol = true;
            }
            if (tableOn) {
                if (tableColumnSizes.containsKey(lineKey)) {
                    htmlText.append("<td style=\"width: "+tableColumnSizes.get(lineKey)+"px;\">");
                } else {
                    htmlText.append("<td ");
                    // The first cell of a later row, placed right of the table edge, is padded by
                    // its whole left value. It spans two columns when that left exceeds the first
                    // column width.
                    if (firstCol && tmpLine.getLeft() > tableEdge)  {
                        if (tmpLine.getLeft() > firstColWidth) htmlText.append("colspan=2 ");
                        htmlText.append("style=\"padding-left: "+tmpLine.getLeft()+"px; ");
                    } else {
                        htmlText.append("style=\"");
                    }
                    htmlText.append("padding-right: 20px;\">");

                    firstCol = false;
                }
            }
        }
        if (!visionsTemplate && !templateEditing) {
            text = text.replaceAll("&lt;br/&gt;", "<br />");
            // After a hidden line, a text made only of break runs is dropped too. For example,
            // "<br /><br />" becomes "".
            if (prevLineHidden && hasSuperflousBR.matcher(text).matches()) {
                text = "";
            } else if (!tableOn && tmpLine.isDeleteOnEmpty()) {
                // Outside a table, a delete-on-empty line collapses each break run to a single
                // "<br />".
                text = hasSuperflousBR.matcher(text).replaceAll("<br />");
            }
        }
        if (!text.isEmpty()) {
            if (visionsTemplate) {
                htmlText.append("<div style=\"");
                htmlText.append("font-family: "+tmpLine.getFont()+", sans-serif; ");
                htmlText.append("font-size: "+tmpLine.getFontSize()+"pt; ");
                if (!tmpLine.getAlignment().isEmpty()) htmlText.append("text-align: "+tmpLine.getAlignment()+"; ");
                htmlText.append("\">");
            }
            // Outside a table, a change of top starts a new line.
            if (!tableOn && tmpLine.getTop() != prevLineTop)  htmlText.append("<br/>");
            if (tmpLine.isBold()) htmlText.append("<b>");
            if (tmpLine.isItalic()) htmlText.append("<i>");
            htmlText.append(text.replaceAll("\n", "<br/>")
                                .replaceAll("\r", "" )
                                .replaceAll("'" , "&apos;")
                                .replace("\\"  , "&bsol;"));
            if (tmpLine.isItalic()) htmlText.append("</i>");
            if (tmpLine.isBold())   htmlText.append("</b>");
            if (visionsTemplate)    htmlText.append("</div>");
        }
        if (visionsTemplate && tableOn) {
            htmlText.append("</td>");
            // The end cell closes the table right after its td.
            if (lineKey.equalsIgnoreCase(tableEnd)) {
                htmlText.append("</tr></table><br/>");
                tableOn = false;
            }
        }
        // Read by the next call's break cleanup.
        prevLineHidden = tmpLine.isDeleteOnEmpty() && text.isEmpty();
        prevLineTop = tmpLine.getTop();
    }

    /**
     * Returns true when the key's order is greater, or otherwise when its top is greater; the left
     * part is never compared. For example, "6:10:0" against "5:200:40" is true on order alone.
     */
    private boolean keyGreaterThanEnd(String tableKey, String tableEnd) {
        String[] key = tableKey.split(":");
        String[] end = tableEnd.split(":");
        int keyInt   = Integer.parseInt(key[0]);
        int endInt   = Integer.parseInt(end[0]);
        if (keyInt > endInt) return true;
        keyInt   = Integer.parseInt(key[1]);
        endInt   = Integer.parseInt(end[1]);
        if (keyInt > endInt) return true;
        return false;
    }
}
