/*
 * Shows a set of open item views, each as a TitledPane in an Accordion, with a blank cover pane
 * shown when no item is active, and a row of toggle buttons in a scroller for picking among them.
 * An outside selection either switches to an open item whose data compares equal, or builds a new
 * item on a background thread through the factory and then fires its new toggle button. Each
 * switch first expands the blank pane, then after a fixed delay the target pane, while
 * busySwitching blocks overlapping switches and makes the key filter swallow keys. Closing saves
 * the item, tells closed listeners, and tears down its pane and button; closeAll handles unsaved
 * items one at a time. Printing snapshots the expanded pane once for each tab of a printable
 * TabPane.
 */
package quasalor.javafx.viewers;

import java.io.NotActiveException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.VerticalDirection;
import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.PrinterJob;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import quasalor.javafx.ClosedListener;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;

import others.hansolo.enzo.Notifier;
import others.saidandem.scroller.ScrollerView;

/**
 * T is the data type whose compareTo finds an already open item; S is carried through to selection
 * listeners. The unchecked casts come from items held as Object in button and icon user data.
 */
@SuppressWarnings("unchecked")
public class TitlePaneWinManager<T extends Comparable<T>, S>  implements IView<List<T>>, ViewSelectionListener<T> {

    @FXML private Pane rootNode;
    /**
     * Holds the blank pane and the active item's pane; item panes are added and removed on each
     * switch rather than all being kept here.
     */
    @FXML private Accordion aptContainer;
    /**
     * Its items map each selector button to the text shown for it in the scroller's menu.
     */
    @FXML private ScrollerView<ButtonBase> scroller;

    /**
     * One toggle per open item or per placeholder from setData. User data is a TitlePaneWinItem or
     * a raw T, and the selected toggle marks the active item.
     */
    private final ToggleGroup butGroup = new ToggleGroup();

    private String title;
    /**
     * blankPane is the cover shown when no item is active; currentPane is the item pane now in the
     * accordion, or null while the cover is shown.
     */
    private TitledPane blankPane, currentPane;
    private Supplier<TitlePaneWinItem<T, S>> itemFactory;
    /**
     * Synchronized because the loading task in selectionChanged puts entries from a background
     * thread.
     */
    private Map<TitlePaneWinItem<T, S>, TitledPane> openPaneMap;
    /**
     * Created by closeAll only when logging out with unsaved items; set true by
     * recursiveSaveAndClose once every item is handled.
     */
    private BooleanProperty finishedClosing;
    /**
     * When true, closeAll removes clean panes and ends the platform after the last save; a save
     * returning ERROR clears it.
     */
    private boolean closeAndExit;
    private EventHandler<MouseEvent> glowHandler;

    /**
     * Each listener receives the newly active item as a ViewSelectionListener<S>, or null when the
     * cover is shown.
     */
    private final List<ViewSelectionListener<ViewSelectionListener<S>>> selectionListeners = new ArrayList<>();
    private final List<ClosedListener<T>> closeListeners = new ArrayList<>();
    /**
     * True while a pane switch or a return to the cover is running; each of those paths clears it
     * in its last delayed step.
     */
    private final AtomicBoolean busySwitching = new AtomicBoolean();
    /**
     * Milliseconds to wait after expanding one pane before removing or locking the other.
     */
    private final long DELAY_TIME = 450;

    /**
     * Runs after FXML injection. The blank pane is made non-collapsible so clicking its header
     * cannot leave the accordion with nothing expanded.
     */
    @FXML private void initialize() {
        // map of open items to their titled panes, keyed by identity
        openPaneMap = Collections.synchronizedMap(new IdentityHashMap<>());
        blankPane = new TitledPane();
        blankPane.setCollapsible(false);
        aptContainer.getPanes().add(blankPane);
        aptContainer.setExpandedPane(blankPane);

        // add listener for Ctrl-P (Printing)
        aptContainer.addEventFilter(KeyEvent.ANY, KE -> {
            EventTarget target = KE.getTarget();
            // Shortcut+P prints unless the cover is expanded. Any other key event aimed at the
            // accordion or a titled pane is consumed while busy, so keyboard navigation cannot
            // change the expanded pane mid-switch.
            if(KE.isShortcutDown() && KE.getCode() == KeyCode.P && KE.getEventType() == KeyEvent.KEY_PRESSED) {
                if(aptContainer.getExpandedPane() != blankPane)
                    printExpandedPane();
            } else if((target instanceof Accordion || target instanceof TitledPane) && busySwitching.get())
                KE.consume();
        });

        // setup button scroller/selector
        scroller.setMenuDirection(VerticalDirection.UP);
        scroller.setPrefHeight(48);
        scroller.setShowMenu(true);
        scroller.setSpacing(12.0);
        // One handler instance is shared by every icon that each pane creates.
        glowHandler = new GlowHandler();
    }

    /**
     * call() runs on a worker thread to create the job and show the dialog; succeeded() and
     * failed() run on the FX thread to print or report. Sets the wait cursor on the pane's
     * content, restored in both outcomes.
     */
    private void printExpandedPane() {
        Pane content = (Pane) aptContainer.getExpandedPane().getContent();
        content.setCursor(Cursor.WAIT);
        StatusBar.setText("Printing");
        StatusBar.startProgress();

        new Thread(new Task<PrinterJob>() {
            private TabPane printTabs;
            private PageRange range;

            protected PrinterJob call() {
                // A 50 ms pause before the job is created; an interrupt only shortens it.
                try { Thread.sleep(50); } catch(InterruptedException e) { /* swallow exception */ }
                PrinterJob job = PrinterJob.createPrinterJob();
                if(job != null) {
                    // Example: an outer TabPane of 3 tabs whose selected tab holds an inner
                    // TabPane of 5 tabs leaves printTabs on the inner one, so the range is 1–5.
                    // With no TabPane the range is 1–1.
                    findPrintableTabPane(content);
                    int pageCount = printTabs == null ? 1 : printTabs.getTabs().size();
                    range = new PageRange(1, pageCount);
                    JobSettings printSettings = job.getJobSettings();
                    printSettings.setJobName(aptContainer.getExpandedPane().getText());
                    printSettings.setPrintQuality(PrintQuality.HIGH);
                    printSettings.setPageRanges(range);
                    // Progress is stopped before the dialog so it is not running while the dialog
                    // waits for the user.
                    Platform.runLater(() -> StatusBar.stopProgress());
                    // A cancelled dialog returns a null job, which succeeded() reports as "Print
                    // Cancelled".
                    if(!job.showPrintDialog(null))
                        job = null;
                }
                return job;
            }

            // Follows only the selected tab of each TabPane and recurses into Panes. A TabPane
            // counts unless its "Printable" property is false, and the last one found in this walk
            // wins.
            private void findPrintableTabPane(Pane p) {
                for(Node n : p.getChildren()) {
                    while(n instanceof TabPane) {
                        if((boolean) n.getProperties().getOrDefault("Printable", true))
                            printTabs = (TabPane) n;
                        n = ((TabPane) n).getSelectionModel().getSelectedItem().getContent();
                    }
                    if(n instanceof Pane)
                        findPrintableTabPane((Pane) n);
                }
            }

            protected void succeeded() {
                String message = "Print Cancelled";
                content.setCursor(Cursor.DEFAULT);
                PrinterJob job = getValue();
                if(job != null) {
                    // A4 landscape with 15-point margins on every side, whatever the dialog chose.
                    PageLayout layout = job.getPrinter().createPageLayout(Paper.A4, PageOrientation.LANDSCAPE, 15, 15, 15, 15);
                    PageRange[] pages = job.getJobSettings().getPageRanges();
                    // Falls back to the range computed in call() when the settings carry none.
                    if(pages == null) pages = new PageRange[] { range };
                    // The progress total is the end of the last range: ranges 1–2 and 4–5 report
                    // 1/5, 2/5, 4/5, 5/5.
                    int lastPage = pages[pages.length - 1].getEndPage();
                    int currentPage = 1;

                    StatusBar.getProgressBar().progressProperty().bind(progressProperty());
                    updateProgress(0, lastPage);
                    StatusBar.startProgress();
                    setButtonsVisibility(content, false);
                    message = "Printing Finished";
                    pageLoop:
                    for(PageRange pr : pages) {
                        // Page numbers are 1-based while t is a 0-based tab index, so the range
                        // 2–3 selects tabs 1 and 2 before each snapshot.
                        for(int t = pr.getStartPage() - 1; t < pr.getEndPage(); t++) {
                            currentPage = t + 1;
                            updateProgress(currentPage, lastPage);
                            if(printTabs != null)
                                printTabs.getSelectionModel().select(t);

                            // Snapshots the whole expanded titled pane, scaled to the printable
                            // area with its aspect ratio kept.
                            ImageView node2Print = new ImageView(aptContainer.getExpandedPane().snapshot(null, null));
                            node2Print.setFitHeight(layout.getPrintableHeight());
                            node2Print.setFitWidth(layout.getPrintableWidth());
                            node2Print.setPreserveRatio(true);
                            node2Print.setSmooth(true);
                            // Gives the ImageView a scene before it is printed.
                            new Scene(new Group(node2Print));
                            // A failed page ends every remaining range through the labelled break,
                            // yet the buttons are still restored and the job ended below.
                            if(!job.printPage(layout, node2Print)) {
                                message = "Print Aborted";
                                break pageLoop;
                            }
                        }
                    }
                    setButtonsVisibility(content, true);
                    job.endJob();
                }
                StatusBar.setText(message);
                StatusBar.getProgressBar().progressProperty().unbind();
                StatusBar.stopProgress();
            }

            // Walks into the selected tab's content and into Panes. It changes only managed
            // Buttons whose visible property is not bound, so bound visibility is left alone.
            private void setButtonsVisibility(Node n, boolean b) {
                while(n instanceof TabPane)
                    n = ((TabPane) n).getSelectionModel().getSelectedItem().getContent();
                if(n instanceof Pane)
                    ((Pane) n).getChildren().forEach(c -> setButtonsVisibility(c, b));
                else if(n instanceof Button)
                    if(n.isManaged() && !n.visibleProperty().isBound())
                        n.setVisible(b);
            }

            // Runs on the FX thread and restores the content's cursor that was set to WAIT.
            protected void failed() { reportFailure(content, getException()); }

        }).start();
    }

    @Override public String getTitle() { return title; }

    /**
     * Also replaces the cover with a label of the title, so a cover set earlier through
     * setCoverPage is lost.
     */
    public void setTitle(String title) {
        blankPane.setText(title);
        blankPane.setContent(new Label(title));
        this.title = title;
    }

    /**
     * A null cover is ignored and the current content is kept.
     */
    public void setCoverPage(Node cover) { if(cover != null) blankPane.setContent(cover); }

    public Node getCoverPage() { return blankPane.getContent(); }

    public void setItemFactory(Supplier<TitlePaneWinItem<T, S>> factory) { itemFactory = factory; }

    /**
     * Called from the loading task's worker thread. The item's view must be a Pane. The close icon
     * carries the item as user data so closeTitlePaneAction knows what to close, and the pane is
     * returned unmanaged.
     */
    private TitledPane getTitledPane(TitlePaneWinItem<T, S> tp) {
        ((Pane) tp.getView()).setPadding(new Insets(0));
        TitledPane newPane = new TitledPane(tp.getTitle(), tp.getView());

        ImageView print = IconManager.getIconFor(IconManager.IconType.PRINT);
        print.setOnMouseEntered(glowHandler);
        print.setOnMousePressed(glowHandler);
        print.setOnMouseClicked(ME -> printExpandedPane());
        print.setOnMouseExited(glowHandler);

        ImageView minimise = IconManager.getIconFor(IconManager.IconType.DOWN);
        minimise.setOnMouseEntered(glowHandler);
        minimise.setOnMousePressed(glowHandler);
        minimise.setOnMouseClicked(ME -> showBlankPane());
        minimise.setOnMouseExited(glowHandler);

        ImageView close = IconManager.getIconFor(IconManager.IconType.EXIT);
        close.setOnMouseEntered(glowHandler);
        close.setOnMousePressed(glowHandler);
        close.setOnMouseClicked(this::closeTitlePaneAction);
        close.setOnMouseExited(glowHandler);
        close.setUserData(tp);

        HBox iconBox = new HBox(6, print, minimise, close);
        //alignment for TitledPane buttons
        newPane.setContentDisplay(ContentDisplay.RIGHT);
        newPane.setGraphic(iconBox);

        // right-align the icons: gap = pane width - icon box width - bold title width - margin
        Text paneTitle = new Text(newPane.getText());
        paneTitle.setFont(Font.font(newPane.getFont().getName(), FontWeight.BOLD, 13));
        final double textWidth = paneTitle.getBoundsInLocal().getWidth();
        newPane.graphicTextGapProperty().bind(
                newPane.widthProperty().subtract(
                        iconBox.widthProperty().add(
                                Bindings.createDoubleBinding(() -> textWidth +
                                        (newPane.isCollapsible() ? 35 : 25), newPane.collapsibleProperty())
                        )));

        newPane.setManaged(false);
        return newPane;
    }

    /**
     * Shared by the close icon (mouse click) and the X button inside each toggle (action). A raw T
     * from setData has no open pane, so only its button goes. Consuming stops the event reaching
     * the parent toggle button or pane header.
     */
    private void closeTitlePaneAction(Event ME) {
        if(ME.getEventType() == MouseEvent.MOUSE_CLICKED
           || ME.getEventType() == ActionEvent.ACTION) {
            Object obj = ((Node) ME.getSource()).getUserData();
            if(obj instanceof TitlePaneWinItem)
                closeTitlePane((TitlePaneWinItem<T, S>) obj);
            else
                removeSelectorButton(obj);
        }
        ME.consume();
    }

    /**
     * Open items are matched by compareTo == 0, not equals, and items with null data are skipped.
     * On a miss, a worker thread builds the item and its pane; succeeded() then fires a new
     * toggle, which selects it and drives switchTitlePaneAction into switchTitlePane.
     */
    @Override
    public void selectionChanged(T newSelection) {
        Optional<TitlePaneWinItem<T, S>> found;
        // Streaming a synchronizedMap's key set needs the map's own lock held by hand.
        synchronized(openPaneMap) {
            found = openPaneMap.keySet().stream()
                               .filter(tp -> tp.getData() != null
                                             && tp.getData().compareTo(newSelection) == 0)
                               .findFirst();
        }
        if(found.isPresent()) switchTitlePane(found.get());
        else {
            StatusBar.startProgress();
            StatusBar.setText("Loading:");
            aptContainer.setCursor(Cursor.WAIT);
            new Thread(new Task<TitlePaneWinItem<T, S>>() {
                protected TitlePaneWinItem<T, S> call() throws Exception {
                    // A missing factory fails the task, so failed() shows this message.
                    if(itemFactory == null)
                        throw new Exception("TitlePaneWinManager's item factory has not been set !");
                    TitlePaneWinItem<T, S> tp = itemFactory.get();
                    tp.setData(newSelection);
                    openPaneMap.put(tp, getTitledPane(tp));
                    return tp;
                }

                protected void succeeded() {
                    TitlePaneWinItem<T, S> tp = getValue();
                    aptContainer.setCursor(Cursor.DEFAULT);
                    createButtonSelector(tp, tp.getShortTitle(), tp.getTitle()).fire();
                    StatusBar.setText("Loaded " + tp.getShortTitle());
                    StatusBar.stopProgress();
                }

                protected void failed() { reportFailure(aptContainer, getException()); }
            }, "TitlePaneWinManager.selectionChanged").start();
        }
    }

    /**
     * Restores the cursor of the node that showed the wait cursor and tells the user that a
     * background load or print failed.
     */
    private static void reportFailure(Node cursorOwner, Throwable ex) {
        ex.printStackTrace();
        cursorOwner.setCursor(Cursor.DEFAULT);
        Notifier.INSTANCE.notifyError("An Error has occurred:", ex.getMessage());
        StatusBar.setText(ex.getMessage());
        StatusBar.stopProgress();
    }

    /**
     * The toggle and its X button share the same user data so either can find the item. The button
     * is added to the scroller but not selected.
     */
    private ToggleButton createButtonSelector(Object item, String buttonText, String menuText) {
        Button closeBut = new Button("X");
        closeBut.setStyle("-fx-focus-color: #FF0000;");
        closeBut.setOnAction(this::closeTitlePaneAction);
        closeBut.setUserData(item);

        ToggleButton togBut = new ToggleButton(buttonText);
        togBut.setOnAction(this::switchTitlePaneAction);
        togBut.setContentDisplay(ContentDisplay.RIGHT);
        togBut.setToggleGroup(butGroup);
        togBut.setGraphicTextGap(12);
        togBut.setGraphic(closeBut);
        togBut.setUserData(item);
        scroller.getItems().put(togBut, menuText);
        return togBut;
    }

    /**
     * A selected toggle switches to its item. A placeholder T instead has its button dropped and
     * the item loaded through selectionChanged, which adds a fresh button. A deselected toggle,
     * e.g. the active one clicked again, returns to the cover: the cover expands, and after
     * DELAY_TIME the old pane is removed.
     */
    private void switchTitlePaneAction(ActionEvent event) {
        ToggleButton srcBut = (ToggleButton) event.getSource();
        if(srcBut.isSelected()) {
            Object item = srcBut.getUserData();
            if(item instanceof TitlePaneWinItem)
                switchTitlePane((TitlePaneWinItem<T, S>) item);
            else {
                removeSelectorButton(item);
                selectionChanged((T) item);
            }
        } else {
            busySwitching.set(true);
            notifySelectionListeners(null);
            if(!aptContainer.getPanes().contains(blankPane))
                aptContainer.getPanes().add(0, blankPane);
            if(currentPane != null)
                currentPane.setCollapsible(true);
            blankPane.setExpanded(true);

            DelayedFx.runLater(
                    DELAY_TIME,
                    () -> {
                        aptContainer.getPanes().remove(currentPane);
                        blankPane.setCollapsible(false);
                        busySwitching.set(false);
                        currentPane = null;
                    });
        }
    }

    /**
     * No-op when the target is already current and expanded, and refused while another switch
     * runs. If an item is showing, the cover expands first and the main step waits DELAY_TIME,
     * otherwise it runs at once. An item missing from the map (newPane null) only syncs the toggle
     * and stops.
     */
    private void switchTitlePane(TitlePaneWinItem<T, S> forRequested) {
        TitledPane newPane = openPaneMap.get(forRequested);
        if(newPane == currentPane
           && newPane != null && newPane.isExpanded()) return;

        if(!busySwitching.compareAndSet(false, true))
            // a switch is already in progress - ignore this request
            return;

        long time = 0L;
        if(!aptContainer.getPanes().contains(blankPane)) {
            aptContainer.getPanes().add(0, blankPane);
            if(currentPane != null)
                currentPane.setCollapsible(true);
            blankPane.setExpanded(true);
            time = DELAY_TIME;
        }

        DelayedFx.runLater(time, () -> {
            // first get correct toggle button to select (activate)
            for(Toggle tog : butGroup.getToggles())
                if(tog.getUserData() == forRequested) {
                    if(!tog.isSelected())
                        butGroup.selectToggle(tog);
                    break;
                }

            // If we are switching to blank pane cease any further processing
            if(newPane == null) {
                busySwitching.set(false);
                return;
            }

            // set up for next phase
            if(newPane != currentPane) {
                if(currentPane != null)
                    aptContainer.getPanes().remove(currentPane);
                if(!aptContainer.getPanes().contains(newPane))
                    aptContainer.getPanes().add(newPane);
                currentPane = newPane;
            }

            // let everyone else know what's up
            notifySelectionListeners(forRequested);
            blankPane.setCollapsible(true);
            newPane.setExpanded(true);
            newPane.requestFocus();
            DelayedFx.runLater(
                          DELAY_TIME,
                          () -> {
                              // If the new pane was collapsed during the delay, the cover is shown
                              // again and listeners are told nothing is active.
                              if(newPane.isExpanded()) {
                                  aptContainer.getPanes().remove(blankPane);
                                  newPane.setCollapsible(false);
                              } else {
                                  notifySelectionListeners(null);
                                  blankPane.setCollapsible(false);
                                  blankPane.setExpanded(true);
                              }
                              busySwitching.set(false);
                          });
        });
    }

    /**
     * Firing the selected toggle deselects it, which sends switchTitlePaneAction down its
     * return-to-cover branch.
     */
    public void showBlankPane() { if(hasOpenPanes() && !blankPane.isExpanded()) ((ToggleButton) butGroup.getSelectedToggle()).fire(); }

    /**
     * True only when a toggle is selected; placeholder buttons alone leave it false.
     */
    public boolean hasOpenPanes() {
        if(!(butGroup.getToggles().size() > 0
             && butGroup.getSelectedToggle() != null))
            return false;
        return true;
    }

    /**
     * Only an ERROR result stops the close, so NOT_SAVED still closes and discards. A
     * NotActiveException means the item must be active to save, so it is switched in and saved
     * again 750 ms later. Only a SAVED result then closes it and returns to the toggle that was
     * selected before, or stays on the cover if that was showing. Exceptions from dispose are
     * ignored.
     */
    private void closeTitlePane(TitlePaneWinItem<T, S> tp) {
        if(tp == null) return;
        try {
            if(tp.save(false) == IEditor.EditorSaveResult.ERROR) return;
            removeTitlePane(tp);
            try {
                tp.dispose();
            } catch(Exception e) {}
        } catch(NotActiveException e) {
            // current pane isn't active, we try again but this time we force tp to be active
            Toggle prevToggle = blankPane.isExpanded() ? null : butGroup.getSelectedToggle();
            switchTitlePane(tp);
            // then if successful, we save and close 750ms later
            DelayedFx.runLater(
                    750L,
                    () -> {
                        try {
                            if(tp.save(false) == IEditor.EditorSaveResult.SAVED) {
                                if(prevToggle != null) {
                                    switchTitlePane((TitlePaneWinItem<T, S>) prevToggle.getUserData());
                                    butGroup.selectToggle(prevToggle);
                                }
                                removeTitlePane(tp);
                                try {
                                    tp.dispose();
                                } catch(Exception ee) {}
                            }
                        } catch(NotActiveException ee) {
                            // A second NotActiveException restarts the whole close for this item.
                            closeTitlePane(tp);
                        }
                    });
        }
    }

    /**
     * Items with null data are ignored entirely, not even losing their button. Close listeners
     * hear first, then the pane is torn down. Closing the current pane returns to the cover as a
     * deselect does, and the cover is made visible again if it was hidden.
     */
    private void removeTitlePane(TitlePaneWinItem<T, S> tp) {
        T tpData = tp == null ? null : tp.getData();
        if(tpData == null) return;
        closeListeners.forEach(CL -> CL.hasClosed(tpData));

        // get closing pane and remove from map
        TitledPane closingPane = openPaneMap.remove(tp);
        if(closingPane != null) {
            // unbind & remove graphics we're interested in garbage collecting
            closingPane.graphicTextGapProperty().unbind();
            Node closeIcon = closingPane.getGraphic();
            if(closeIcon != null) {
                closingPane.setGraphic(null);
                closeIcon.setOnMouseClicked(null);
                closeIcon.setOnMouseEntered(null);
                closeIcon.setOnMouseExited(null);
                closeIcon.setUserData(null);
            }
            // remove closing pane & drop any references
            if(closingPane == currentPane) {
                busySwitching.set(true);
                notifySelectionListeners(null);
                if(!aptContainer.getPanes().contains(blankPane))
                    aptContainer.getPanes().add(0, blankPane);
                currentPane.setCollapsible(true);
                blankPane.setExpanded(true);
                currentPane = null;
                DelayedFx.runLater(
                              DELAY_TIME,
                              () -> {
                                  Node cover = blankPane.getContent();
                                  if(!cover.isVisible())
                                      cover.setVisible(true);
                                  aptContainer.getPanes().remove(closingPane);
                                  blankPane.setCollapsible(false);
                                  busySwitching.set(false);
                              });
            }
        }
        // remove SelectorBut
        removeSelectorButton(tp);
    }

    /**
     * Matches by identity and stops at the first hit. It casts on the assumption that every toggle
     * came from createButtonSelector, with a Button as its graphic.
     */
    private void removeSelectorButton(Object item) {
        for(Toggle tog : butGroup.getToggles())
            if(tog.getUserData() == item) {
                ButtonBase bb = (ButtonBase) tog;
                ((Button) bb.getGraphic()).setOnAction(null);
                scroller.getItems().remove(bb);
                bb.setOnAction(null);
                butGroup.getToggles().remove(tog);
                tog.setUserData(null);
                break;
            }
    }

    public void addSelectionListener(ViewSelectionListener<ViewSelectionListener<S>> VSL) { selectionListeners.add(VSL); }

    public void removeSelectionListener(ViewSelectionListener<ViewSelectionListener<S>> VSL) { selectionListeners.remove(VSL); }

    /**
     * For a non-null item a worker thread yields until the cover is no longer expanded, then
     * listeners are called on the FX thread. While the cover stays expanded the notification waits
     * with it. A null selection is sent without waiting.
     */
    protected void notifySelectionListeners(ViewSelectionListener<S> newSelection) {
        new Thread(new Task<Void>() {
            protected Void call() throws Exception {
                // wait until the blank pane has collapsed
                if(newSelection != null)
                    do {
                        Thread.yield();
                    } while(blankPane.isExpanded());
                return null;
            }

            protected void succeeded() {
                for(ViewSelectionListener<ViewSelectionListener<S>> VSL : selectionListeners)
                    VSL.selectionChanged(newSelection);
            }
        }, "TitlePaneWinManager.notifySelectionListeners").start();
    }

    public void addClosedListener(ClosedListener<T> CL) { closeListeners.add(CL); }

    public void removeClosedListener(ClosedListener<T> CL) { closeListeners.remove(CL); }

    public void closeAndExit() {
        closeAndExit = true;
        closeAll();
    }

    /**
     * Clean items are closed only when exiting; on logout they stay open. Unsaved items then go to
     * recursiveSaveAndClose. A new property is returned only on logout with unsaved items,
     * otherwise null. Example: three open and one unsaved on logout leaves two open and saves the
     * third, which is closed only if its changes are discarded.
     */
    public BooleanProperty closeAll() {
        StatusBar.setText(closeAndExit ? "Closing All ..." : "Logging out ...");
        List<TitlePaneWinItem<T, S>> tpList = new ArrayList<>(openPaneMap.keySet());

        // First pass for non-dirty Views
        Iterator<TitlePaneWinItem<T, S>> it = tpList.iterator();
        while(it.hasNext()) {
            TitlePaneWinItem<T, S> tp = it.next();
            if(tp.isDirty())
                continue;
            if(closeAndExit)
                removeTitlePane(tp);
            it.remove();
        }

        int unsavedItems = tpList.size();
        if(unsavedItems > 0) {
            Deque<TitlePaneWinItem<T, S>> tpStack = new ArrayDeque<>(tpList);
            recursiveSaveAndClose(tpStack);
            if(!closeAndExit)
                return (finishedClosing = new SimpleBooleanProperty());
        } else if(closeAndExit)
            Platform.exit();
        else
            showBlankPane();
        return null;
    }

    /**
     * Items are taken from the front of the deque one at a time; each is made active, then saved
     * after 650 ms if a switch started or at once. ERROR abandons the rest, clears closeAndExit
     * and never sets finishedClosing. NOT_SAVED removes the item; SAVED removes it only when
     * exiting. NotActiveException pushes the item back to retry and clears the busy flag.
     */
    private void recursiveSaveAndClose(Deque<TitlePaneWinItem<T, S>> openViews) {
        // take a TitlePaneWinItem
        TitlePaneWinItem<T, S> tp = openViews.pop();
        // set as active view (current pane)
        switchTitlePane(tp);
        // then, once the switch has had time to complete
        DelayedFx.runLater(
                busySwitching.get() ? 650L : 0L,
                () -> {
                    try {
                        boolean discardChanges = false;
                        IEditor.EditorSaveResult result = tp.save(false);
                        if(result == IEditor.EditorSaveResult.ERROR) {
                            closeAndExit = false;
                            return;
                        }
                        discardChanges = result == IEditor.EditorSaveResult.NOT_SAVED;
                        if(closeAndExit || discardChanges)
                            removeTitlePane(tp);
                    } catch(NotActiveException e) {
                        System.err.println("NotActiveException: switchTitlePane failed in recursiveSaveAndClose, "
                                           + "trying again ...");
                        busySwitching.set(false);
                        openViews.push(tp);
                    }
                    // call this function if there are still open views
                    if(!openViews.isEmpty())
                        recursiveSaveAndClose(openViews);
                    else if(closeAndExit)
                        Platform.exit();
                    else {
                        if(finishedClosing != null)
                            finishedClosing.set(true);
                        showBlankPane();
                    }
                });
    }

    @Override public Node getView() { return rootNode; }

    /**
     * Creates placeholder buttons whose user data is the raw item; nothing is loaded until one is
     * pressed, and each title serves as both button text and menu text.
     */
    public void setData(List<T> data, Function<T, String> getTitleFromDataItem) {
        for(T item : data) {
            String title = getTitleFromDataItem.apply(item);
            createButtonSelector(item, title, title);
        }
    }

    @Override @Deprecated public void setData(List<T> data) { /* unused */ }

    @Override public void dispose() throws Exception { /* NOOP as yet */ }
}
