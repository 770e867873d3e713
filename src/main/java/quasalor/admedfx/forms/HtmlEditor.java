/*
 * Hosts a letter-template editor in a WebView whose page script talks back through JavaScript
 * prompts, and webPrompt treats each prompt's default value as a command. A template's sections
 * are written into the shared htmlText buffer as editable HTML, with fields as read-only input
 * boxes and images as base64 img tags, and that buffer is pushed into the page when it reports
 * READY. Saving takes the page HTML, forks an imported Visions template into a separately named
 * template when visionsTemplate is set, then runs a SaveTask thread that scrubs the markup, splits
 * it into image and text elements and stores them on the template. Previewing strips the field
 * markup and builds a PDF on a worker thread guarded by a one-permit semaphore. The pager then
 * shows the PDF's pages, rendering and caching each page image the first time it is viewed.
 */
package quasalor.admedfx.forms;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import quasalor.admedfx.activities.ReportHtmlBase;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.CkEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.IView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;

/**
 * repTemplate is the current template. isDirty, saveTemplate, deleteTemplate and exportTemplate do
 * nothing while it is null, which it is before setData and after a delete.
 */
public class HtmlEditor extends ReportHtmlBase<ReportTemplate> {

    /**
     * dataPane holds the WebView editor, transitionPane is brought to the front while a PDF is
     * built, and previewPane shows the rendered pages; the code toggles visibility and order so
     * one of them is in front.
     */
    @FXML
    private BorderPane dataPane, transitionPane, previewPane;
    @FXML
    private Pagination pager;
    @FXML
    private Pane rootNode;
    /**
     * Loaded about 2.4 seconds after initialize; until then field requests from the page are
     * ignored.
     */
    private ReportFieldEditor fieldEditor;
    private WebView htmlEditor;
    private ReportTemplate repTemplate;
    private ScrollPane scroll;
    private ImageView imgView;
    /**
     * Cache of preview page images indexed by pager page. Each new preview rebuilds it with only
     * page 0 filled, and other pages are rendered on first view.
     */
    private Image[] pgImage;

    /**
     * The constructor runs on the caller's thread, so the status bar and saveStatus show
     * SAVING_ON_THREAD before the thread starts; succeeded or failed later settle the status on
     * the FX thread.
     */
    private class SaveTask extends Task<Void> {
        private String html;

        SaveTask(String htmlText) {
            StatusBar.startProgress();
            StatusBar.setText("Saving Template");
            saveStatus.set(IEditor.EditorSaveResult.SAVING_ON_THREAD);
            html = htmlText;
        }

        @Override
        public Void call() {
            Thread.yield();
            // Scrubs what the editor adds and the template does not store: a leading body tag,
            // embedded JPEG data, the input-box wrapper around each field, and every newline.
            // Apostrophes become &apos; before the split below.
            html = html.replaceAll("^<body [^>]+>" +
                            "|src=\"data:image/jpeg;base64,[^\"]+\" " + // remove images (insert only)
                            "|<input[^v]+value=\"" + // remove text prompts
                            "|(?<=[}\\]])\" />" + // ... completes prompt removal
                            "|\n",
                    "").replace("'", "&apos;"); // Complete scrubbing of unneeded tags
            // This creates an array which parses to element to a simple
            // image, field or static text.
            String[] inputs = html.split("(?=<div)|(?<=</div>)" + // keep block divs 
                    "|<img |(?<=[\\d])\" />");             // keep image tags
            // Matches a bracket group holding a {name:value} field, for example [Dr {Name:x}].
            Pattern isDeleteField = Pattern.compile("\\[.*\\{.+:.+}.*]");
            // The split above makes each div boundary a separate piece and consumes both '<img '
            // and the '" />' that follows a digit. An image tag therefore becomes a piece that
            // starts with alt=" and stops at its last numeric value without the closing quote:
            // <img alt="Logo:5" height="80" width="200" /> gives alt="Logo:5" height="80"
            // width="200.
            for (String element : inputs) {
                if (element.startsWith("alt=\"")) {
                    // adjustments for possible trailing space
                    element += "\"";
                    // refEnd is the quote that closes the alt value, so the example gives imageRef
                    // Logo:5; the size lookups then start just past that quote.
                    int refEnd = element.indexOf('\"', "alt=\"".length());
                    String imageRef = element.substring("alt=\"".length(), refEnd);
                    // attribute height="[height]" width="[width]"
                    //  ---- order of tags can vary!
                    refEnd += 1;
                    // Each attribute is found by name after the alt value, so height and width may
                    // come in either order. The parsed double is cast to int, so 80.5 becomes 80.
                    int height = (int) extractValue("height=\"", element, refEnd);
                    int width = (int) extractValue("width=\"", element, refEnd);
                    repTemplate.addImageElement(imageRef, width, height);
                } else {
                    // A text piece is flagged delete-on-empty only when a two-way split by
                    // FIELD_PATTERN leaves it in one piece and it also contains a bracket group
                    // with a {name:value} field.
                    boolean deleteOnEmpty = FIELD_PATTERN.split(element, 2).length == 1; // only one element exists
                    if (deleteOnEmpty) deleteOnEmpty = isDeleteField.matcher(element).find();
                    // need to unmangle '\' so check later is valid, then re-mangle later
                    element = element.replace("&bsol;", "\\");
                    // Pieces are added in the order they appear, so image and text elements keep
                    // their document order.
                    repTemplate.addTextElement(element, deleteOnEmpty);
                }
            }
            // The template is saved once, after every piece has been added.
            repTemplate.save();
            return null;
        }

        // handles most numeric attributes
        private double extractValue(String key, String text, int start) {

            // pos is the index just past key, and the value runs to the next double quote. With
            // key height=" over height="80" the result is 80.0.
            int pos = text.indexOf(key, start) + key.length();
            return Double.parseDouble(text.substring(pos, text.indexOf('\"', pos)));
        }

        /**
         * Runs on the FX thread after call returns. It notifies listeners of the update and calls
         * the page's saved() function before the status becomes SAVED.
         */
        protected void succeeded() {
            StatusBar.stopProgress();
            StatusBar.setText("Template Saved");
            notifyEditorUpdateListener(repTemplate, NotifyType.UPDATE);
            htmlEditor.getEngine().executeScript("saved()");
            saveStatus.set(IEditor.EditorSaveResult.SAVED);
        }

        /**
         * Any exception from call ends here; the status becomes ERROR and the message goes to the
         * status bar.
         */
        protected void failed() {
            StatusBar.stopProgress();
            StatusBar.setText("Save Error: " + getException().getMessage());
            saveStatus.set(IEditor.EditorSaveResult.ERROR);
            getException().printStackTrace();
        }
    }

    /**
     * Has one permit. A preview task takes it at the start of call and gives it back in succeeded
     * or failed, so preview builds run one after another and never share htmlText or pdfDoc at the
     * same time.
     */
    private final Semaphore isBusy = new Semaphore(1);
    /**
     * Splits line text into alternating static text and fields. A brace splits only when no '['
     * lies between the previous split and the brace, and a bracket group is cut out whole, just
     * before its '[' and just after its ']'. So Dear {Name:x}, hi gives Dear , Name:x and , hi,
     * while Hi [Dr {Name:x}] ok gives Hi , [Dr {Name:x}] and ok.
     */
    private final Pattern FIELD_PATTERN = Pattern.compile("(?<=\\G[^\\[]*)" + // provides pos for \G
            "[{}]|" +           // matched to produce {} segment
            "(?=\\[)|" +          // marks start of new field with no text
            "(?<=])");            // marks end with no text

    private static final boolean DEBUG = false;

    /**
     * Created on the first field request once fieldEditor exists, then reused. The editor is set
     * not to dispose on close, and closing only hides the popup.
     */
    private DragableTitledPanePopup editorPopup;

    @FXML
    void initialize() {
        templateEditing = true;
        // Page changes go to previewPageChanger, which renders and caches pages on demand.
        pager.currentPageIndexProperty().addListener(this::previewPageChanger);
        // Setup editor after scene is visible
        Platform.runLater(this::setupWebView);
        // setup fields editor but delay sub-rendering element til idle
        // so only one rendering thread is used
        DelayedFx.runLater(2400, () ->
                fieldEditor = FxmlBase.loadController(ReportFieldEditor.class));
    }

    /**
     * Renders the chosen page at scale 2 on its first visit and stores it in pgImage. An
     * IOException leaves the previous image on screen and the slot empty, so the next visit tries
     * again.
     */
    private void previewPageChanger(ObservableValue<? extends Number> observable, Number oldPg, Number newPg) {
        int imgNo = (int) newPg;
        if (pgImage[imgNo] == null) {
            try {
                pgImage[imgNo] = SwingFXUtils.toFXImage(pages.renderImage((int) newPg, 2), null);
            } catch (IOException ignored) {
                return;
            }
        }
        previewPageImage(pgImage[imgNo]);
    }

    /**
     * Goes back from the preview to the editor pane; the editor content is not touched.
     */
    @FXML
    void handleModifyTemplate() {
        previewPane.setVisible(false);
        dataPane.setVisible(true);
        dataPane.toFront();
    }

    /**
     * Imports an HTML file straight into report. The file's lines are appended to htmlText without
     * separators (the buffer is not cleared here), and about a second later that text is saved as
     * the template content. On a read error the stack trace is printed and nothing is saved.
     */
    public void setData(ReportTemplate report, Path importHtmlContent) {
        repTemplate = report;
        visionsTemplate = false; // suppress template clone

        try {
            try (var lines = Files.lines(importHtmlContent)) {
                lines.forEach(line -> htmlText.append(line.replace("\n", "")));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // WebView is propagated with template after full page loaded
        // the following ensures this occurs
        DelayedFx.runLater(1000, () -> saveTemplate(htmlText.toString()));
    }

    /**
     * htmlText is emptied before the base class's analyseReport and buildReport run. The page
     * receives the buffer when it next sends READY.
     */
    @Override
    public void setData(ReportTemplate report) {
        repTemplate = report;
        htmlText.delete(0, htmlText.length());
        analyseReport();
        buildReport();
    }

    @Override
    protected void populateLineTemplate(ReportSectionElement element) {
        // Pieces are read in pairs: static text at i, then a field at i+1. Dear {Name:x}, hi
        // becomes Dear , then an input box whose value is {Name:x}, then , hi.
        String[] results = FIELD_PATTERN.split(element.getText(), 0);
        StringBuilder text = new StringBuilder(element.getText().length() * 2);
        
        for (int i = 0; i < results.length; i++) {
            String part = results[i];
            i++;
            // A piece that starts with '[' is itself a field. Stepping i back makes the field code
            // below use this same piece rather than the next one, so [Dr {Name:x}] ok gives a box
            // for [Dr {Name:x}] followed by the text ok.
            if (part.length() > 0 && part.charAt(0) == '[') {
                // do not drop the field open marker
                i -= 1;
            } else if (visionsTemplate && element.isDeleteOnEmpty() && i < results.length && !results[i].startsWith("[")) {
                part += ("{" + results[i]) + "}]";
                results[i] = "[" + part;
            } else
                text.append(part);

            if (i < results.length) {
                String field = results[i];

                if (field.charAt(0) != '[') {
                    field = "{" + field + "}";
                } else if (field.startsWith("[\r\n")) {    // XP line end; needs browser to render <br>
                    field = field.replace("[\r\n", "[");  // removed for Windows
                    text.append("<br/>");
                }

                // The box size is about nine tenths of the field length: 14 characters give 14 -
                // (1 + 1) = 12, and 25 give 25 - (2 + 1) = 22.
                int length = field.length();
                length -= (length / 10) + 1;
                text.append("<input value=\"" + field + "\" size=" + length + " readonly/>");
            }
        }
        // If the split returns no pieces, the raw line text is drawn instead.
        drawString(results.length > 0 ? text.toString() : element.getText(), element);
    }

    @Override
    protected void drawLetterHead(ReportSectionElement element) {
        drawImage(element);
    }

    @Override
    protected void drawSignature(ReportSectionElement element) {
        drawImage(element);
    }

    @Override
    protected void drawImage(ReportSectionElement element) {
        // The alt value Type:ImageRef is what SaveTask reads back and passes to addImageElement.
        String imageRef = element.getType() + ":" + element.getImageRef();
        // <img alt="[Type]:[ImageRef]" src="data:image/jpeg;base64,[base64 string]"
        htmlText.append("<img alt=\"" + imageRef + "\"");
        htmlText.append(" width=" + element.getWidth());
        htmlText.append(" height=" + element.getHeight());

        // Create a generic image for 'letter heads' or 'signatures'
        // mostly used for old letters with no attached template name + ref
        byte[] imageData = element.getImage();

        // Without stored bytes, a placeholder comes from a new ImageElement. Types starting with
        // Pers are labelled User Header when the element's top is below 3 and User Footer
        // otherwise, so top 1 gives User Header.
        if (imageData == null) {
            ImageElement dummy = new ImageElement();
            String type = element.getType();

            if (type.startsWith("Pers")) {
                // PersonalHeader vs PersonalFooter
                if (element.getTop() < 3) {
                    type = "User Header";
                } else {
                    type = "User Footer";
                }
            }
            dummy.setImageRef(type, 90);

            imageData = (byte[]) dummy.getUserData();
        }

        // If the placeholder has no data either, the tag has no src and keeps only alt and the
        // sizes.
        if (imageData != null) {
            htmlText.append(" src=\"data:image/jpeg;base64,");
            htmlText.append(Base64.getEncoder().encodeToString(imageData));
            htmlText.append("\"");
        }
        htmlText.append(" />");
    }

    @Override
    public boolean isDirty() {
        // With a template loaded, the answer comes from the page's isDirty() function, which is
        // cast to boolean.
        if (repTemplate == null)
            return false;
        else
            return (boolean) htmlEditor.getEngine().executeScript("isDirty()");
    }

    @Override
    public IEditor.EditorSaveResult save() {
        // Returns the status as it stands right after the call. When a SaveTask was started this
        // is SAVING_ON_THREAD, because its succeeded callback cannot run on the FX thread before
        // save returns. When no task started, it is the earlier status.
        saveTemplate(htmlEditor.getEngine().executeScript("getContents()").toString());
        return saveStatus.get();
    }

    /**
     * Save Template task
     */

    private void saveTemplate(String html) {
        if (repTemplate == null) // no template set
            return;

        // An imported Visions template is never written over. Its content goes to a new template
        // with the same language, named as below.
        if (visionsTemplate) {
            String repName = repTemplate.getName();
            String repLang = repTemplate.getLanguage();
            int maxLen = repTemplate.getNameMaxLength();

            // For example, Visions Referral gives the new template the name Referral.
            if (repName.startsWith("Visions")) {
                // simple update := imported
                repName = repName.replaceFirst("Visions ", "");
            } else {
                // a built-in report template: update title to avoid
                // confusing with a Visions imported report
                String backupName = "Visions " + repName;
                // The renamed original is cut to maxLen; with maxLen 12, Visions Referral becomes
                // Visions Refe.
                if (backupName.length() > maxLen)
                    backupName = backupName.substring(0, maxLen);
                repTemplate.setName(backupName);
                repTemplate.save();
            }

            ReportTemplate newTemplate = CayenneUtils.newObject(ReportTemplate.class);
            newTemplate.setLanguage(repLang);
            newTemplate.setName(repName);

            // binarySearch needs repList to be sorted in this same case-insensitive toString
            // order. A non-negative index means a matching template already exists.
            Comparator<ReportTemplate> repCompare = (a, b) -> a.toString().compareToIgnoreCase(b.toString());
            List<ReportTemplate> repList = VisionsMap.getLetterList(true); // NB: get fresh list each time
            int index = 0;

            do {
                index = Collections.binarySearch(repList, newTemplate, repCompare);
                if (index < 0) {
                    // No match: the new template is saved here, and the negative index ends the
                    // loop.
                    newTemplate.save(); // Move can be achieved by delete old template!
                } else {
                    // On a match the user is asked for a name; the current name is offered and
                    // input is limited to maxLen characters.
                    Optional<String> newName = DialogWrapper.showInputDialog(getView().getScene().getWindow(),
                            "Template Name", "Click OK to overwrite, or enter a new template name.",
                            "Duplicate Template Found", newTemplate.getName(), maxLen);

                    // Cancelling or entering a blank name stops the save: no SaveTask starts and
                    // repTemplate stays the same.
                    if (newName.isEmpty() || newName.get().isBlank())
                        return; // user wants out
                    // Keeping the offered name means reusing the existing template found in the
                    // list. Setting index to -1 ends the loop.
                    if (newTemplate.getName().equals(newName.get())) {
                        newTemplate = repList.get(index); // overwrite
                        index = -1;
                    } else {
                        // A different name is searched for again on the next pass.
                        newTemplate.setName(newName.get());
                    }
                }
            } while (index > -1);

            // Listeners see the new or reused template as added, and it becomes the target of this
            // save and of later ones.
            notifyEditorUpdateListener(newTemplate, NotifyType.ADD);
            repTemplate = newTemplate;
            visionsTemplate = false; // this is required to ensure future saves update original template
        }

        // The scrub and the element split run off the FX thread.
        new Thread(new HtmlEditor.SaveTask(html), "HtmlEditorSave.task").start();
    }

    /**
     * Simplify the HTML to reduce the huge number of redundant <div>
     * nodes generated by the editor to produce spacing by replacing
     * simple '<div></div>' groups with a <br> or empty string as required.
     */

    private String simplifyHtmlDivs(String html) {
        StringBuffer sb = new StringBuffer(html.length());
        // Only div and table tags are visited; the text between them is copied through unchanged
        // by appendReplacement and appendTail.
        Matcher m = Pattern.compile("</?div[^>]*+>|</?table[^>]*+>").matcher(html);
        boolean divOpen = false;
        boolean tableOff = true; // initial state of tableOff = not inside <table>
        int lastDivStart = 0, lastDivEnd = 0;
        String lastDiv = "";

        while (m.find()) {
            switch (m.group().substring(0, 5)) { // first five chars identify the tag
                case "<div ", "<div>" -> {
                    String div = m.group();
                    if (tableOff) {
                        // Outside tables, an opening div is treated as a spacer and replaced by
                        // <br /> when it repeats the previous opening div and either starts within
                        // two characters of the last closing div or has had no close since that
                        // div opened.
                        if (div.equals(lastDiv) && ((m.start() - lastDivEnd) <= 2 || (lastDivEnd <= lastDivStart))) {
                            // simple spacer between tables!
                            sb.append("<br />");
                            div = "";
                        } else {
                            sb.append("</div>");
                        }
                    }
                    m.appendReplacement(sb, div);
                    lastDivStart = m.start();
                    lastDiv = m.group();
                }
                case "</div" -> {
                    // Closing divs are dropped outside tables and kept inside them. divOpen
                    // records that a div was left open.
                    m.appendReplacement(sb, tableOff ? "" : m.group());
                    lastDivEnd = m.end();
                    divOpen = tableOff;
                }
                // A table start closes any open div and turns off div handling until </table>; the
                // table tag itself passes through in the copied text.
                case "<tabl" -> {
                    if (divOpen)
                        sb.append("</div>");
                    tableOff = false;
                    divOpen = false;
                }
                case "</tab" -> {
                    tableOff = true;
                    // lastDiv is cleared so the first div after a table is never taken for a
                    // spacer.
                    lastDiv = "";
                }
            }
        }
        if (divOpen) // in case header ends without proper closure
            sb.append("</div>");

        return m.appendTail(sb).toString();
    }

    @Override
    public String getTitle() {
        return "Letter Template Editor";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    private void setupWebView() {
        // (htmlEditor) allocate and display html element
        final String html_path = "/html/template_editor.html";
        // CkEditor routes the page's prompt() calls to webPrompt. This runs after the scene is
        // shown because initialize defers it with runLater.
        htmlEditor = CkEditor.getWebView(html_path, this::webPrompt);
        htmlEditor.setId("htmlEditor"); // needs name set for style scripts to work
        dataPane.setCenter(htmlEditor);
    }

    private String webPrompt(PromptData pd) {
        // The prompt's default value names the command, and its message carries the data, usually
        // editor HTML. Unknown commands are ignored, and returning null gives the page no answer
        // text.
        switch (pd.getDefaultValue()) {
            case "READY":
                // Backslashes are doubled first, so the escapes added later for apostrophes are
                // not doubled as well. Newlines become <br> and apostrophes are escaped so the
                // text fits inside the single-quoted JavaScript literal; for example it's becomes
                // it\'s.
                Platform.runLater(() ->
                        htmlEditor.getEngine().executeScript("setContents('" + htmlText.toString().replace("\\", "\\\\").replace("\n", "<br>").replace("'", "\\'") + "')"));
                StatusBar.setText(getReportName() + " Loaded (" + htmlEditor.getEngine().executeScript("version()") + ")");
                break;
            case "INSERT_FIELD":
                editFieldDialog(null);
                break;
            case "MAKE_PDF":
                previewTemplate(pd.getMessage());
                break;
            case "INSERT_IMAGE":
                notifyEditorUpdateListener(new ImageElement(), NotifyType.ADD);
                break;
            case "SAVE_DRAFT":
                // A draft is saved only when the page reports changes.
                if (isDirty())
                    saveTemplate(pd.getMessage());
                break;
            case "DELETE_DRAFT":
                // Deleting first asks for confirmation and then for a backup export.
                deleteTemplate(pd.getMessage());
                break;
            case "EXPORT_LETTER":
                exportTemplate("Export", pd.getMessage());
                break;
            case "EDIT_FIELD":
                editFieldDialog(pd.getMessage());
                break;
        }
        return null;
    }

    /**
     * Plain field names are wrapped in braces and <br/> is turned back into newlines, undoing
     * insertField's mangling; null or empty text is passed to the editor unchanged. Requests that
     * arrive before fieldEditor has loaded are dropped.
     */
    private void editFieldDialog(String fieldTemplate) {
        // create or display the field editor as required
        if (editorPopup == null) {
            if (fieldEditor == null)
                return; // not yet loaded
            fieldEditor.setEditorUpdateListener(this::insertField);
            fieldEditor.setCloseListener(this::closeFieldEditor);
            fieldEditor.setDisposeOnClose(false);
            editorPopup = new DragableTitledPanePopup("Field Selector",
                    fieldEditor.getView());
        }
        editorPopup.show(getView().getScene().getWindow());
        if (fieldTemplate != null && !fieldTemplate.isEmpty()) {
            if (fieldTemplate.charAt(0) != '[')
                fieldTemplate = "{" + fieldTemplate + "}";
            fieldTemplate = fieldTemplate.replace("<br/>", "\n");

        }
        fieldEditor.setData(fieldTemplate);
    }

    private void insertField(Object data, NotifyType t) {
        String field = data.toString();
        // The size is taken from the raw field before mangling; a 25-character field gives 22.
        int length = field.length();
        length -= (length / 10) + 1;
        // mangle field to remove HTML entities and script-breaking quotes
        field = field.replace("\\", "&bsol;")
                .replace("\n", "<br/>")
                .replace("'", "&apos;");
        try {
            // &bsol; and &apos; keep backslashes and quotes out of the single-quoted insertHtml
            // literal, and SaveTask later turns &bsol; back into a backslash.
            String inputField = "<input value=\"" + field + "\" size=" + length + " readonly/>";
            if (t == NotifyType.ADD) { // provide a space between
                inputField += "&nbsp;";
                t = NotifyType.UPDATE;
            }
            htmlEditor.getEngine().executeScript("insertHtml('" + inputField + "')");
        } catch (Exception ex) {
            // Script errors are printed and otherwise ignored.
            System.err.println("Exception inserting: " + field);
            ex.printStackTrace();
        }
    }

    private void closeFieldEditor(IView<?> ed) {
        // Closing only hides the popup, so the same popup and editor are shown again next time.
        editorPopup.hide();
    }

    private void deleteTemplate(String html) {
        if (!isEditable() || repTemplate == null) {
            return;
        }
        String description = repTemplate.getName();
        Action option = DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                "Are you sure you want to delete this template ?",
                "Delete " + description + " ?", "Confirm Delete",
                DialogWrapper.YES_NO);

        // The export runs only after YES. The template is deleted only if the user also picks a
        // file and the backup is written, and listeners get REMOVE and close before repTemplate is
        // cleared.
        if (option == DialogAction.YES && exportTemplate("Backup", html)) {
            repTemplate.delete();
            StatusBar.setText("Template Deleted");
            notifyEditorUpdateListener(repTemplate, NotifyType.REMOVE);
            notifyCloseEditorListener();
            repTemplate = null;
        }
    }

    @Override
    protected boolean preMakePdfCheck() {
        StatusBar.setText("Creating Preview:");
        StatusBar.startProgress();
        dataPane.setVisible(false);
        transitionPane.setVisible(true);
        transitionPane.toFront();
        return true;
    }

    /**
     * Builds the preview PDF on its own thread from the HTML the page sent; the result is shown by
     * pdfMakeSucceeded or reported by failed.
     */
    private void previewTemplate(String templateContent) {
        preMakePdfCheck();

        new Thread(new Task<Image>() {
            @Override
            protected Image call() throws Exception {

                // Blocks this worker thread, not the FX thread, until any earlier preview has
                // released the permit.
                isBusy.acquireUninterruptibly();
                // htmlText is shared with template loading, so a preview overwrites the HTML built
                // from the template.
                htmlText.delete(0, htmlText.length());

                // add identifying style
                htmlText.append("<body style=\"margin: 0mm 0mm; " +
                        "font-family: sans-serif; font-size: 11px;\">\n");

                // passed in html is scrubbed clean of <img> definitions
                htmlText.append(
                        templateContent.replaceAll("<input[^v]+value=\"\\[?" +     // remove input box labels
                                        "|(?<=\\{)[^:]+:" +                 // remove field names
                                        "|(?<=})\" />|\\]\" />",           // remove end of input labels
                                "")
                                // <table> Hack !
                                .replace("<table width=\"100%\"><tbody></tbody></table>", "")
                                .replace("</table>&nbsp;", "</table><div style=\"font-family: Arial;font-size: 10px;\">&nbsp;</div>")
                                // escape apostrophes
                                .replace("'", "&apos;"));
                // By now each field box has become its bare value: an input ending value="[Dr
                // {Name:x}]" /> loses its input prefix, its field name and its ]" /> end, and
                // becomes Dr {x}.
                htmlText.append("</body>");

                /* generate PDF using OpenHtml2Pdf */
                if (pdfDoc != null) pdfDoc.close();
                // The previous document is closed before it is replaced. The new PDF is loaded
                // from memory, and page 0 is rendered at scale 2 as the first image.
                pdfDoc = PDDocument.load(new ByteArrayInputStream(openhtml2PdfBytes()));
                pages = new PDFRenderer(pdfDoc);

                return SwingFXUtils.toFXImage(pages.renderImage(0, 2), null);
            }

            // jsoup parses the buffer into a W3C document. The base URI is the html folder under
            // the working directory, with backslashes turned into forward slashes, so relative
            // resources resolve there; pages are A4, 210 by 297 mm.
            private byte[] openhtml2PdfBytes() throws Exception {
                ByteArrayOutputStream pdfOS = new ByteArrayOutputStream();
                // convert the fxml html to PDF
                PdfRendererBuilder builder = new PdfRendererBuilder();
                builder.withW3cDocument(
                        new W3CDom().fromJsoup(Jsoup.parse(htmlText.toString(), "")),
                        "file:///" + (System.getProperty("user.dir")
                                .replace('\\', '/'))
                                + "/html/");
                // set letter size in millimetres for predictable measurement
                builder.useDefaultPageSize(210f, 297f, BaseRendererBuilder.PageSizeUnits.MM);
                builder.toStream(pdfOS);
                builder.run();
                pdfOS.close();

                return pdfOS.toByteArray();
            }

            @Override
            protected void succeeded() {
                // The permit is released only after the preview is shown.
                pdfMakeSucceeded(getValue());
                isBusy.release();
            }

            @Override
            protected void failed() {
                String msg = "PDF Error !";
                Notifier.INSTANCE.notifyError(msg, getException().getMessage());
                // The HTML that failed is printed, and the permit is released so later previews
                // can still run.
                System.err.println(htmlText.toString());
                getException().printStackTrace();
                StatusBar.stopProgress();
                StatusBar.setText(msg);
                isBusy.release();
            }

        }, "HtmlEditor.previewTemplate").start();
    }

    @Override
    protected void pdfMakeSucceeded(Image pdfImage) {
        // The image view and scroll pane are created on the first preview and reused afterwards.
        if (imgView == null) {
            imgView = new ImageView();
            scroll = new ScrollPane(imgView);
        }
        int pgCount = pdfDoc.getNumberOfPages();
        pager.setPageCount(pgCount);
        pgImage = new Image[pgCount];
        pgImage[0] = pdfImage;

        // Setting a different index fires previewPageChanger, which finds page 0 already cached.
        // If the index is already 0 no change event fires, so the image is shown directly.
        if (pager.getCurrentPageIndex() != 0)
            pager.setCurrentPageIndex(0); // will trigger previewPageImage(pdfImage);
        else
            previewPageImage(pgImage[0]);

        transitionPane.setVisible(false);
        previewPane.setCenter(scroll);
        previewPane.setVisible(true);
        previewPane.toFront();
        StatusBar.setText("PDF Preview Created.");
        StatusBar.stopProgress();
    }

    private void previewPageImage(Image pdfImage) {
        imgView.setImage(pdfImage);

        // Narrow pages are centred: with a root width of 1400 and an image width of 1190 the shift
        // is 105. Wider pages are scaled to the root width less 18 pixels, keeping their aspect
        // ratio.
        if (pdfImage.getWidth() < rootNode.getWidth()) {
            // simple centering
            imgView.setTranslateX((rootNode.getWidth() - pdfImage.getWidth()) / 2);
        } else {
            imgView.setSmooth(true);
            imgView.setPreserveRatio(true);
            imgView.setFitWidth(rootNode.getWidth() - 18);
        }
        // Each page shown starts scrolled to the top.
        scroll.setVvalue(0);
    }

    /**
     * Returns true only when the user picks a file and the HTML is written to it. The dialog title
     * is the given word plus Letter Template, and the file name offered is the template name.
     */
    private boolean exportTemplate(String title, String html) {
        if (repTemplate == null) return false;

        FileChooser.ExtensionFilter letterExt = new FileChooser.ExtensionFilter("Letter Files", "*.html");
        FileChooser fc = new FileChooser();
        fc.setInitialFileName(repTemplate.getName());
        fc.getExtensionFilters().addAll(letterExt);
        fc.setSelectedExtensionFilter(letterExt);
        fc.setTitle(title + " Letter Template");
        File export = fc.showSaveDialog(getView().getScene().getWindow());

        if (export != null) {
            try (FileWriter fw = new FileWriter(export)) {
                fw.write(html);
                StatusBar.setText("Template Exported");
                return true;
            } catch (IOException e) {
                StatusBar.setText("Export Error: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Templates are edited without a referral or an appointment, so both lookups yield null.
     */
    @Override
    protected Reference getReferredTo() {
        return null;
    }

    @Override
    protected Appointment getAppointment() {
        return null;
    }

    @Override
    protected String populateGeneralLine(String tag, ReportSectionElement tmpLine) {
        // never used here
        return null;
    }

    @Override
    protected void postDocumentIssued(DocumentMeta pdfMeta) {
        // not used here
    }

    @Override
    protected boolean preSaveCheck() {
        // not used here
        return false;
    }

    @Override
    protected DocumentMeta savePdf() {
        // not used here
        return null;
    }

    /**
     * Gives the base class the template being edited; this is null after a delete.
     */
    @Override
    protected ReportTemplate getReport() {
        return repTemplate;
    }
}
