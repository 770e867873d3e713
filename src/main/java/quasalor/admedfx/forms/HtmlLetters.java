/*
 * Shows letter templates and images in a sidebar and opens the chosen template in an HTML editor
 * that is built on a background thread. The constructor wires the list, tabs and buttons.
 * Double-click, New and Import all reach handleLetterSelection, which first closes the current
 * editor through handleCloseAction (asking to save when it is dirty), then loads an HtmlEditor in
 * a Task and places it in the right pane. The editor field is written by the loader thread and
 * read on the FX thread, and importFile carries a chosen file into the next editor load. Picked
 * images go into the open editor as base64 img tags, and editor notifications come back through
 * templateUpdate.
 */
package quasalor.admedfx.forms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.ProcedureInterface;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.WideView;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;

/**
 * View with a sidebar of letter templates and images, and an HTML editor for the selected template.
 */
public class HtmlLetters extends Application implements IView<Void>, WideView {
    private BorderPane bp;
    private TitledPane tp;
    private Tab letterTab;// letters tab
    private Tab imageTab;// images tab
    private TabPane tabs;// main tabs container
    private final ListView<ReportTemplate> letterList = new ListView<>();// letters list
    private final Label placeholder = new Label("Create or Select a Template");// shown when no template is open
    private HtmlEditor editor;// template editor
    /**
     * One permit, so only one loader task builds an editor at a time; it is taken in the task's
     * call and returned after the build, or in failed.
     */
    private final Semaphore running = new Semaphore(1);// thread control
    private ImageSelector imageCtrl;// image controller
    /**
     * Null means a template opens as stored; otherwise the file is imported into the next editor
     * that loads, and every load attempt clears it.
     */
    private Path importFile;// html file to be imported

    /**
     * Sets some JVM properties and launches the view.
     *
     * @param args the command arguments
     */
    public static void main(String[] args) {
        // These are set before launch so they are in place when the toolkit starts.
        System.setProperty("hsqldb.reconfig_logging", "false");
        System.setProperty("javafx.userAgentStylesheetUrl", "CASPIAN");
        System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
        // When VisionsMap returns no user for this name, main returns without opening a window.
        if (VisionsMap.getUser("testuser") != null)// launch only for a known user
            launch(HtmlLetters.class, args);
    }

    /**
     * Instantiate provider.
     */
    public HtmlLetters() {
        // The whole node tree is built here, so getView already works before start is called.
        buildDisplay();
    }

    @Override
    public void start(Stage primaryStage) {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Example: visual bounds of 1920x1040 give height min(1010, 760) = 760 and width 1366; on
        // a 1280x690 screen they give 660 and 1280.
        double height = Math.min(bounds.getHeight() - 30, 760);
        double width = Math.min(bounds.getWidth(), 1366);
        Scene mainScene = new Scene((Parent) getView(), width, height);
        mainScene.getStylesheets().add("/styles/base.css");
        primaryStage.setScene(mainScene);
        primaryStage.setTitle("Html Letters");
        primaryStage.show();
        // Notifier popups are placed at the bottom left of this stage, 10 pixels in.
        Notifier.setLocation(primaryStage, Pos.BOTTOM_LEFT);
        Notifier.setOffset_X(10);
    }

    private void buildDisplay() {
        // The list is filled once here and is only refetched after a rename is saved in edit.
        letterList.setItems(FXCollections.observableList(VisionsMap.getLetterList(true)));
        // Every click reaches the handler, but only a double click opens a template.
        letterList.setOnMouseClicked(event -> handleLetterSelection(event));
        letterTab = new Tab("Letters", letterList);
        letterTab.setClosable(false);

        imageCtrl = FxmlBase.loadController(ImageSelector.class);
        imageCtrl.addSelectionListener(this::handleImageSelection);
        imageTab = new Tab("Images", imageCtrl.getView());
        imageTab.setClosable(false);
        tabs = new TabPane(letterTab, imageTab);// letters and images tabs
        VBox.setVgrow(tabs, Priority.ALWAYS);

        Button importBut = new Button("Import");
        importBut.setOnAction(event -> handleImportAction(event));
        // Import and New are disabled while the Images tab is showing; Rename stays enabled and
        // acts on whichever tab is active.
        importBut.disableProperty().bind(tabs.getSelectionModel().selectedItemProperty().isEqualTo(imageTab));

        Button createNew = new Button("New");
        createNew.setOnAction(event -> handleCreateAction(event));
        createNew.disableProperty().bind(tabs.getSelectionModel().selectedItemProperty().isEqualTo(imageTab));

        Button editBut = new Button("Rename");
        editBut.setOnAction(event -> handleEditAction(event));

        HBox buttonBox = new HBox(18, importBut, createNew, editBut);
        buttonBox.setPadding(new Insets(6));
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setPrefHeight(51);
        buttonBox.setMinHeight(51);
        buttonBox.setMaxHeight(51);

        TitledPane tpLeft = new TitledPane(getTitle(), new VBox(tabs, buttonBox));
        tpLeft.setMaxHeight(Double.MAX_VALUE);
        tpLeft.setCollapsible(false);
        tpLeft.setExpanded(true);

        tp = new TitledPane("Template Editor", placeholder);
        tp.setMaxHeight(Double.MAX_VALUE);
        tp.setCollapsible(false);
        tp.setExpanded(true);

        // This must run after tp exists, because the icon layout reads tp's text, font, padding
        // and width.
        addCloseIcon();
        bp = new BorderPane();
        bp.getStyleClass().add("greyfill");
        // A node can have only one parent, so the shared status bar is attached here only if no
        // other view holds it.
        if (StatusBar.getStatusBar().getParent() == null) // status bar not yet placed elsewhere
            bp.setBottom(StatusBar.getStatusBar());
        bp.setLeft(tpLeft);
        bp.setCenter(tp);

        importFile = Paths.get("html/tutorial.html");// initial import
        // At startup editor is still null, so the close check passes and an editor opens with no
        // template and the tutorial file imported.
        handleLetterSelection((ReportTemplate) null);// switch template editor on
    }

    // add a 'close' icon to right upper corner of TitledPane
    private void addCloseIcon() {
        ImageView close = IconManager.getIconFor(IconManager.IconType.EXIT);
        close.setOnMouseReleased(event -> handleCloseAction());
        double iconWidth = close.getImage().getWidth();
        GlowHandler glowHandler = new GlowHandler();
        close.setOnMouseEntered(glowHandler);
        close.setOnMousePressed(glowHandler);
        close.setOnMouseExited(glowHandler);
        tp.setGraphic(close);

        // push the icon to the right edge of the title bar, allowing for title text, arrow and padding
        tp.setContentDisplay(ContentDisplay.RIGHT);
        Text titleText = new Text(tp.getText());
        titleText.setFont(Font.font(tp.getFont().getName(), FontWeight.BOLD, 13));
        SimpleDoubleProperty textWidth = new SimpleDoubleProperty(0);
        // The title width is measured once in bold 13 point, so it does not follow later changes
        // to the title text.
        textWidth.set(titleText.getBoundsInLocal().getWidth());
        // The arrow allowance is 35 when collapsible and 22 otherwise; tp is set non-collapsible,
        // so 22 applies.
        DoubleBinding arrowWidth = Bindings.createDoubleBinding(() -> tp.isCollapsible() ? 35.0 : 22.0, tp.collapsibleProperty());
        DoubleBinding paddingWidth = Bindings.createDoubleBinding(() -> Math.ceil(tp.getPadding().getLeft() + tp.getPadding().getRight()), tp.paddingProperty());
        // The gap is the width left after the arrow, title, icon and padding. Example: a width of
        // 900, arrow 22, title 110, icon 24 and padding 10 give a gap of 734, which pushes the
        // icon to the right edge.
        tp.graphicTextGapProperty().bind(tp.widthProperty().subtract(arrowWidth).subtract(textWidth).subtract(iconWidth).subtract(paddingWidth));
    }

    private void handleImageSelection(ImageMeta selectedImage) {
        // The image is read from imageCtrl's current selection, not from the argument passed in.
        if (tp.getContent() != null && imageCtrl.getSelectedImage().isPresent()) {
            try {
                ImageElement imgEle = (ImageElement) imageCtrl.getSelectedImage().get();
                if (imgEle.isExternalImage()) {
                    // External images are loaded first, so their bytes are present as user data
                    // when the tag is built below.
                    imgEle.importImage();// load external image data
                }
                double imgWidth = imgEle.getWidth();
                double imgHeight = imgEle.getHeight();
                // The alt text holds the image type, plus ":" and the database reference when
                // there is one, e.g. type logo with reference 42 gives "logo:42".
                String imgRef = imgEle.getImageType();
                if (imgEle.getImageDbRef() != null) {
                    imgRef += ":" + imgEle.getImageDbRef();
                }
                // Width and height are doubles, so they print as values like 120.0. The data URI
                // always declares jpeg, and the tag uses double quotes so it can sit inside the
                // single-quoted script argument.
                String imgTag = "<img alt=\"" + imgRef + "\" width=" + imgWidth + " height=" + imgHeight + " src=\"data:image/jpeg;base64," +
                        Base64.getEncoder().encodeToString((byte[]) imgEle.getUserData()) + "\" />";
                // The lookup finds nothing while the placeholder is showing, and then no tag is
                // inserted.
                WebView web = (WebView) tp.getContent().lookup("#htmlEditor");
                if (web != null) {
                    web.getEngine().executeScript("insertHtml('" + imgTag + "')");
                }
                if (this.isWideNeeded())
                    WideView.hideSidebar();// show full view
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from importing the image is only reported on the status bar;
                // nothing is inserted.
                StatusBar.setText(e.getMessage());
            }
        }
    }

    private void handleLetterSelection(MouseEvent event) {
        if (event.getClickCount() > 1) {
            ReportTemplate template = letterList.getSelectionModel().getSelectedItem();
            // Clears any pending import, such as the startup tutorial, so the existing template
            // opens as stored.
            importFile = null;// an existing template is opened without importing
            if (template != null)
                handleLetterSelection(template);
        }
    }

    private void handleLetterSelection(ReportTemplate template) {
        // If the user cancels or the save fails, the current editor stays and nothing new is
        // loaded.
        if (!handleCloseAction())
            return;
        // Progress is stopped in either succeeded or failed.
        StatusBar.startProgress();
        new Thread(new Task<HtmlEditor>() {
            @Override
            protected HtmlEditor call() throws Exception {
                Thread.yield();
                running.acquireUninterruptibly();
                // The editor field is assigned on the loader thread; succeeded compares against
                // it, so only the editor built by the most recent task is shown.
                editor = FxmlBase.loadController(HtmlEditor.class);
                editor.setEditorUpdateListener((data, type) -> templateUpdate(data, type));
                // The template, null at startup, travels with the view as its user data.
                editor.getView().setUserData(template);
                // Closing from inside the editor uses the same save prompt and disposal as
                // switching templates.
                editor.setCloseListener(item -> handleCloseAction());
                running.release();
                return editor;
            }

            @Override
            protected void succeeded() {
                // Only a built editor that is still current replaces the right pane. The progress
                // indicator stops either way.
                if (getValue() != null && getValue() == editor) {
                    // Task callbacks run on the FX thread, so the scene graph can be changed here.
                    tp.setContent(getValue().getView());
                    // importFile is read when the load finishes, not when the task started.
                    if (importFile == null)
                        getValue().setData(template);// no file import specified
                    else
                        getValue().setData(template, importFile);// import specified
                    if (isWideNeeded())
                        WideView.hideSidebar();// show full view
                }
                StatusBar.stopProgress();
                importFile = null;
            }

            @Override
            protected void failed() {
                StatusBar.setText(getException().getMessage());
                getException().printStackTrace();
                StatusBar.stopProgress();
                // Returns the permit taken in call, so later loads are not blocked.
                running.release();
                importFile = null;
            }
        }).start();
    }

    private void templateUpdate(Object data, NotifyType type) {
        // An ADD whose data is not an ImageElement falls through to the REMOVE case.
        switch (type) {
            case ADD:
                if (data instanceof ImageElement) {
                    if (isWideNeeded())
                        WideView.showSidebar();
                    tabs.getSelectionModel().select(imageTab);
                    // flash the images tab
                    for (int i = 1; i < 10; i++) {
                        DelayedFx.runLater(i * 400, () -> imageTab.setStyle("-fx-background-color: red"));
                        i++;
                        DelayedFx.runLater(i * 400, () -> imageTab.setStyle(null));
                    }
                    break;
                }
            case REMOVE:
                if (data instanceof ReportTemplate)
                    letterList.getItems().remove(data);
                break;
            case UPDATE:
                boolean isTemplate = data instanceof ReportTemplate;
                break;
            default:
                break;
        }
    }

    private void handleImportAction(ActionEvent event) {
        FileChooser.ExtensionFilter letterExt = new FileChooser.ExtensionFilter("Letter Files", "*.html");
        FileChooser fc = new FileChooser();
        fc.setSelectedExtensionFilter(letterExt);
        fc.getExtensionFilters().addAll(letterExt);
        fc.setTitle("Select Letter Template file to import");
        // A cancelled dialog returns null, and then nothing changes.
        File item = fc.showOpenDialog(tp.getScene().getWindow());
        if (item != null) {
            // Set before the create flow, so the editor for the new template imports this file.
            importFile = item.toPath();
            // The file name is offered as the suggested template name.
            handleCreateAction(item.getName());
        }
    }

    private void handleCreateAction(ActionEvent event) {
        handleCreateAction("");
    }

    private void handleCreateAction(String name) {
        // A fresh ReportTemplate supplies the name length limit for the input dialog.
        int maxLen = CayenneUtils.newObject(ReportTemplate.class).getNameMaxLength();
        String itemType = "Letter Template";

        if (name != null && !name.isEmpty()) {
            // A suggestion ending in .html comes from an import and loses the extension, e.g.
            // "intro.html" becomes "intro". Any other non-empty name comes back from the duplicate
            // check below, so the warning is shown.
            if (name.endsWith(".html"))
                name = name.substring(0, name.length() - 5);
            else
                DialogWrapper.showWarningDialog(tp.getScene().getWindow(), null, name + " already exists !", "Duplicate " + itemType + " ?!");
        }
        Optional<String> enteredName = DialogWrapper.showInputDialog(tp.getScene().getWindow(), null, null, "Enter a descriptive name for the new " + itemType, name, maxLen);
        // A cancelled or blank entry ends the flow without creating anything.
        if (enteredName.isPresent() && !enteredName.get().isBlank()) {// empty input rejected
            Optional<Language> option = DialogWrapper.showChoiceDialog(tp.getScene().getWindow(), null, null,
                    "Letter Language", new Language("English"), VisionsMap.getLanguages());
            if (option.isPresent()) {
                name = enteredName.get().trim();
                ReportTemplate newLetter = CayenneUtils.newObject(ReportTemplate.class);
                newLetter.setLanguage(option.get().getName());
                newLetter.setName(name);
                // check name doesn't already exist
                int index = Collections.binarySearch(letterList.getItems(), newLetter, (o1, o2) -> o1.toString().compareToIgnoreCase(o2.toString()));
                // show new letter in list if it is unique otherwise recall
                if (index > -1) {
                    // A duplicate asks again with the entered name, which has no .html suffix, so
                    // the duplicate warning appears first.
                    handleCreateAction(name);
                } else {
                    // Inserting at the search's insertion point keeps the list in order.
                    letterList.getItems().add((-index) - 1, newLetter);
                    letterList.getSelectionModel().select(newLetter);
                    // The template is saved before the editor opens, so it stays in the list even
                    // if closing the current editor is cancelled.
                    newLetter.save();
                    handleLetterSelection(newLetter);
                }
            }
        }
    }

    /**
     * Determine which edit action to execute.
     *
     * @param event Non-utilized data
     */
    private void handleEditAction(ActionEvent event) {
        Tab activeTab = tabs.getSelectionModel().getSelectedItem();
        if (activeTab == letterTab) {
            final ReportTemplate template = letterList.getSelectionModel().getSelectedItem();
            if (template != null) {
                edit(ReportMetaEditor.class, template);
            }
        } else {// try inline image list edit
            // On the Images tab the content is cast to a ListView; with no selection, editing is
            // switched off and edit(-1) starts no edit.
            ListView<?> activeList = (ListView<?>) activeTab.getContent();
            int selected = activeList.getSelectionModel().getSelectedIndex();
            activeList.setEditable(selected > -1);
            activeList.edit(selected);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void edit(Class<? extends IEditor<? extends ProcedureInterface>> clazz, ProcedureInterface item) {
        IEditor dialogEditor = FxmlBase.loadController(clazz);
        if (dialogEditor != null) {
            dialogEditor.setData(item);
            Action response = DialogWrapper.showCustomDialog(tp.getScene().getWindow(), dialogEditor.getView(), dialogEditor.getTitle(),
                    DialogType.INPUT, DialogWrapper.OK_CANCEL);
            // Saving happens only when OK is chosen and the editor reports changes; a NOT_SAVED
            // result opens a fresh dialog for the same item.
            if (response == DialogAction.OK && dialogEditor.isDirty()) {
                if (dialogEditor.save() == IEditor.EditorSaveResult.NOT_SAVED)
                    edit(clazz, item);// retry until saved or cancelled
                else {// reload letters list
                    // A fresh query replaces the list, so renamed entries show up in their new
                    // form.
                    letterList.setItems(FXCollections.observableList(VisionsMap.getLetterList(true)));
                }
            }
        }
    }

    /**
     * Returns true once no editor is open, and false when the user cancels or the save fails.
     */
    private boolean handleCloseAction() {
        if (editor != null) {
            if (editor.isDirty()) {
                final Action saveSelection = DialogWrapper.showConfirmDialog(
                        tp.getScene().getWindow(), null, "Save " + editor.getTitle(),
                        "Closing " + editor.getTitle(), DialogWrapper.YES_NO_CANCEL
                );
                // Any answer other than YES or NO, including a dialog dismissed without a choice,
                // keeps the editor open.
                if (saveSelection != DialogAction.NO && saveSelection != DialogAction.YES)
                    return false;
                if (saveSelection == DialogAction.YES) {
                    if (editor.save() == IEditor.EditorSaveResult.NOT_SAVED)
                        return false;// keep the editor and its changes
                }
            }
            // The editor is disposed once saved or when not saving. A NO answer discards its
            // changes.
            editor.dispose();
            editor = null;
        }
        // These resets run on every successful close, even when no editor was open.
        tabs.getSelectionModel().select(letterTab);
        tp.setContent(placeholder);
        WideView.showSidebar();// show scaled view
        return true;
    }

    @Override
    public void setData(Void data) {

    }

    @Override
    public String getTitle() {
        // Also used as the title of the left sidebar pane.
        return "Letters & Images";
    }

    @Override
    public Node getView() {
        return bp;
    }

    /**
     * postProcess runs only when the open editor was closed; if the user cancels, nothing runs.
     */
    public void closeAll(Runnable postProcess) {
        // terminate template editors
        if (handleCloseAction())
            postProcess.run();
    }

    @Override
    public void dispose() throws Exception {

    }
}
