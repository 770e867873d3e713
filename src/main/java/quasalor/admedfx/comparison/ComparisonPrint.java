package quasalor.admedfx.comparison;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.transform.Scale;

import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.IconManager;
import quasalor.javafx.viewers.CloseListener;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.WideView;

import jfxtras.scene.control.ListSpinner;
import jfxtras.scene.control.ListSpinnerIntegerList;

/**
 * A view displaying a print preview and print options for comparison data.
 */
public class ComparisonPrint implements IView<ComparisonPrintData>, WideView
{
    @FXML
    private Pane rootNode;
    @FXML
    private CheckBox repeatHeaders;
    @FXML
    private CheckBox repeatLabels;
    @FXML
    private ListSpinner<Integer> colPerPage;
    @FXML
    private Button orientationBut;
    @FXML
    private ToggleButton zoomBut;
    @FXML
    private TilePane pageLayout;
    @FXML
    private ScrollPane scroll;
    @FXML
    private Label zoomLevel;

    /**
     * Row and column gaps are this fraction of the thumbnail height; for example, a 200-pixel
     * thumbnail gets 30-pixel gaps.
     */
    private static final double HEIGHT_GAP_RATIO =  0.15;
    private static final Image PORTRAIT_ICON = new Image("/icons/portrait.png");         // NON-NLS
    private static final Image LANDSCAPE_ICON = new Image("/icons/landscape.png");       // NON-NLS
    private static final Image EXCLUDE_PORTRAIT = new Image("/icons/none-portrait.png"); // NON-NLS
    private static final Image EXCLUDE_LANDSCAPE = new Image("/icons/none-landscape.png");// NON-NLS

    // Bound to zoomLevel label text
    private final DoubleProperty zoomPercentage = new SimpleDoubleProperty();
    // 1)Used throughout the class as a reference for the size of the print output and
    // 2)As well as being bound to the HeightProperty of ThumbNail images so that their
    //   height can be changed in proportion with the zoomPercentage property.
    private final DoubleProperty thumbNailHeight = new SimpleDoubleProperty();
    // Bound to the excluded Image in each ThumbNail pane of the TilePane
    private final ObjectProperty<Image> excludeImageProp = new SimpleObjectProperty<>(EXCLUDE_LANDSCAPE);

    private PageOrientation orientation = PageOrientation.LANDSCAPE;
    /**
     * Holds the height from before a double-click zoom to one page, so a later click can restore
     * it.
     */
    private Double prevThumbHeight; // N.B. null is initial value and signifies de-zoomed state.
    /**
     * buildPages and print each take one permit, so at most two builds run at once; dispose takes
     * both, so it waits until every running build has returned its permit.
     */
    private static final int PERMITS = 2;
    private final Semaphore busyLock = new Semaphore(PERMITS);
    private ComparisonPrintData comparisonData;
    private CloseListener closeListener;

    @FXML
    private void initialize()
    {
        rootNode.getStylesheets().add("/styles/comparisonprint.css");
        zoomBut.setGraphic(IconManager.getIconFor(IconManager.IconType.ZOOM));
        orientationBut.setGraphic(new ImageView(PORTRAIT_ICON));
        scroll.maxWidthProperty().bind(rootNode.widthProperty());
        scroll.maxHeightProperty().bind(rootNode.heightProperty());
        scroll.addEventFilter(ScrollEvent.ANY, this::zoom);
        zoomLevel.textProperty().bind(zoomPercentage.asString("%.0f%%"));
        // Changing the columns per page repaginates and rebuilds every preview.
        colPerPage.indexProperty().addListener((observable, oldValue, newValue) -> buildPages());
        DoubleBinding gapSize = thumbNailHeight.multiply(HEIGHT_GAP_RATIO);
        pageLayout.vgapProperty().bind(gapSize);
        pageLayout.hgapProperty().bind(gapSize);
    }

    private void zoom(ScrollEvent event)
    {
        // Without the shortcut key or the zoom toggle, the event is left alone and the pane
        // scrolls normally.
        if(event.isShortcutDown() || zoomBut.isSelected())
        {
            // Each wheel notch scales by 1.1 either way, and a zero delta leaves the scale at 1.
            double scale = 1;

            if(event.getDeltaY() > 0)
            {
                scale *= 1.1;
            }
            else if (event.getDeltaY() < 0)
            {
                scale /= 1.1;
            }

            // adjustments here convert relative ScrollPane position from zoomed state to de-zoomed state ..
            double tileWidth = pageLayout.getChildren().isEmpty() ? 0 : ((ThumbNail)pageLayout.getChildren().get(0)).getWidth();
            // Horizontal scroll bar position relative to width of Page Preview pane that fits exactly in ScrollPane.
            double shiftH = (tileWidth*(scale-1)/(pageLayout.getWidth()*scale  - scroll.getWidth()));
            scroll.setHvalue(scroll.getHvalue()*scale + shiftH);
            scroll.setVvalue(scroll.getVvalue()*scale);

            // Increase/decrease size of Page Previews in the TilePane by changing the thumbNailHeight property ..
            thumbNailHeight.set(thumbNailHeight.get() * scale);

            // Consuming the event stops the ScrollPane from also scrolling the content.
            event.consume();
        }
    }

    @FXML
    private void toggleOrientation()
    {
        if(orientation == PageOrientation.LANDSCAPE)
        {
            orientationBut.setGraphic(new ImageView(LANDSCAPE_ICON));
            excludeImageProp.set(EXCLUDE_PORTRAIT);
            orientation = PageOrientation.PORTRAIT;
        }
        else
        {
            orientationBut.setGraphic(new ImageView(PORTRAIT_ICON));
            excludeImageProp.set(EXCLUDE_LANDSCAPE);
            orientation = PageOrientation.LANDSCAPE;
        }
        buildPages();
    }

    @Override
    public void setData(ComparisonPrintData data)
    {
        comparisonData = data;
        ListSpinnerIntegerList colSpinList = new ListSpinnerIntegerList(0, comparisonData.getColumnCount());
        colPerPage.setItems(FXCollections.observableList(colSpinList));
        // Starts at index 5, or at the column count when the data has fewer columns.
        colPerPage.setIndex(Math.min(5, comparisonData.getColumnCount()));
    }

    @FXML
    private void buildPages()
    {
        ObservableList<Node> tileList = pageLayout.getChildren();
        Optional<PageLayout> layout = getPageLayout(Printer.getDefaultPrinter());

        // If no permit is free, or no printer gives a layout, the request is dropped; the permit
        // is returned only after the deferred build has run.
        if(layout.isPresent() && busyLock.tryAcquire())
        {
            PageParameters pages = getPageParameters(layout.get());

            // Initialise enough ThumbNail pages for the pageLayout
            for(int pg=0; pg < pages.TOTAL; ++pg)
            {
                // Tiles are appended only at the end, one per missing page; existing tiles lose
                // their image and exclusion mark.
                if(pg == tileList.size())
                {
                    tileList.add(new ThumbNail(pg, thumbNailHeight));
                }
                else
                {
                    // recycle the ThumbNails that are already present in the Pane's Observablelist
                    ((ThumbNail) tileList.get(pg)).updateItem(null);
                }
            }
            // Surplus tiles are disposed and then removed from the end of the list.
            if(pages.TOTAL < tileList.size())
            {
                Iterator<Node> it = tileList.listIterator(pages.TOTAL);
                while(it.hasNext())
                {
                    ((ThumbNail) it.next()).dispose();
                    it.remove();
                }
            }
            // A null job makes the build produce preview snapshots rather than print.
            DelayedFx.runLater(100, () -> {
                buildPages(null, layout.get(), null, pages);
                busyLock.release();
            });
        }
    }

    /**
     * Obtain the default printer layout, and if unsuccessful, try other printers (if any available).
     *
     * @param device    until now, the initial default printer/a subsequent selected printer
     *
     * @return PageLayout that is presumed 'acceptable', else an empty Optional.
     */
    private Optional<PageLayout> getPageLayout(Printer device)
    {
        PageLayout layout;
        try
        {
            // Uses A4 paper in the current orientation with 15-point margins; a printer that
            // rejects this falls through to the recovery below.
            layout = device.createPageLayout(Paper.A4, orientation, 15, 15, 15, 15);
        }
        catch(Exception e)
        {
            List<Printer> printerList = null;
            ObservableSet<Printer> printerSet = Printer.getAllPrinters();
            if(printerSet != null)
            {
                printerList = new ArrayList<>(printerSet);
                printerList.remove(device);
            }

            // Without a scene there is no window to own a dialog, so the whole build is retried
            // after 500 ms.
            if(getView().getScene() == null)
            {
                // Scene can be null .. depends if a tab/window containing our view is actually shown on screen ?
                DelayedFx.runLater(500, this::buildPages);
                return Optional.empty();
            }
            else if(printerList != null && !printerList.isEmpty())
            {
                Optional<Printer> selection = DialogWrapper.showChoiceDialog(getView().getScene().getWindow(), null
                                                   , "There was a fault with the default/selected printer."
                                                   , "Printer Setup Fault !?", null, printerList);
                // A cancelled choice yields an empty result; a chosen printer goes through this
                // same check.
                return selection.flatMap(this::getPageLayout);
            }
            else
            {
                DialogWrapper.showErrorDialog(getView().getScene().getWindow()
                                              , "There are no (other) available printers."
                                              , "There was a problem with the default printer."
                                              , "Printer Setup Fault");
                return Optional.empty();
            }
        }
        return Optional.of(layout);
    }

    private PageParameters getPageParameters(PageLayout layout)
    {
        PageParameters pages= new PageParameters(comparisonData, layout
                                                , colPerPage.getValue(), repeatHeaders.isSelected(), repeatLabels.isSelected());

        double viewHeight = scroll.getHeight();
        // Before layout the height is below 1, so a nominal 600 is used.
        if(viewHeight < 1){ viewHeight = 600; } // i.e. scroll pane not laid out yet

        // Make the page previews fill the available viewable height in the ScrollPane, allowing for the
        // vertical gap of each row, which is HEIGHT_GAP_RATIO the size of thumbNailHeight.
        thumbNailHeight.set(viewHeight / pages.DOWN / (1 + HEIGHT_GAP_RATIO) -24 -6);

        // Assign the zoomPercentage property based on size changes of the pages relative to the ENTIRE print Page.
        zoomPercentage.bind(thumbNailHeight.divide(pages.PRN_HEIGHT).multiply(100));
        // One TilePane row per row of print pages.
        pageLayout.setPrefRows(pages.DOWN);
        // Repagination turns wheel zoom back on and forgets any one-page zoom.
        zoomBut.setSelected(true);
        // set prevHeight to null, due to huge height changes in scroll pane due to latest print data (or printer).
        prevThumbHeight = null;

        return pages;
    }

    private void buildPages(PrinterJob job, PageLayout layout, PageRange[] range, PageParameters pages)
    {
        SnapshotParameters snapParameters = null;
        // Preview snapshots are cut to the printable area of the page layout.
        if(job == null)
        {
            snapParameters = new SnapshotParameters();
            snapParameters.setViewport(new Rectangle2D(0, 0, layout.getPrintableWidth(), layout.getPrintableHeight()));
        }
        int pgCnt = 0;
        boolean scaleNotSet = true;

        comparisonData.initBuild(pages);

        ObservableList<Node> tileList = pageLayout.getChildren();
        if(range == null)
        {
            // With no range given, every page is built.
            range =  new PageRange[]{new PageRange(1, pages.TOTAL)};
        }

        for(PageRange pr : range)
        {
            final int START_PG = pr.getStartPage() - 1;
            // The end page is clamped to the page count.
            final int LAST_PG  = pr.getEndPage() < pages.TOTAL ? pr.getEndPage() : pages.TOTAL;
            // Row and column start one below their targets because both loops pre-increment.
            int pgRow = (START_PG < pages.DOWN ? START_PG : START_PG % pages.DOWN) -1;
            int pgCol = (int) Math.floor(START_PG/(double)pages.DOWN) -1;
            int pgNo  = START_PG;
            double shiftHeight = 0;
            double shiftWidth = 0;
            // The first column uses FIRST_PG_SCALE; without repeated labels the scale switches
            // once to SCALE from the second column on.
            double scale = pages.FIRST_PG_SCALE;

            mainloop:
            while(++pgCol < pages.ACROSS)
            {
                // if label column is in view then always translate the pane to prevent the first column of
                // a non-zero numbered page to ever be seen
                if(pages.REPEAT_LABELS)
                {
                    // moving these at this stage allow printing specified list of pages
                    shiftWidth = pgCol * pages.PRN_WIDTH;
                    comparisonData.getHeaderGrid().setTranslateX(-shiftWidth);
                    comparisonData.getMainGrid().setTranslateX(-shiftWidth);
                }
                else if(pgCol > 0)
                {
                    if(scaleNotSet)
                    {
                        scale = pages.SCALE;
                        comparisonData.getPrintPane().getTransforms().clear();
                        comparisonData.getPrintPane().getTransforms().add(new Scale(scale, scale, 0, 0));
                        // Remove width limit, if pages print-able column width is greater than total page width
                        pages.CLIP.setWidth(pages.SCALE < 1.0 ? Double.MAX_VALUE : pages.PRN_WIDTH);
                        scaleNotSet = false;
                    }
                    // condense gap between main column when label column missing to ensure we never see empty columns
                    shiftWidth = pages.HORIZONTAL_SHIFT + pgCol * pages.PRN_WIDTH;
                    comparisonData.getPrintPane().setTranslateX(-shiftWidth);
                    // move printable pane clip rectangle also
                    pages.CLIP.setTranslateX(shiftWidth * (2-scale));
                }

                while(++pgRow < pages.DOWN)
                {
                    // Fetching next vertical shift of the clip pane up to accommodate page row
                    // i.e. each row on average has its own page height
                    if(shiftHeight == 0)
                    {
                        for(int row = 0; row < pgRow; row++)
                        {
                            shiftHeight += pages.getVerticalShift(row);
                        }
                    }
                    else
                    {
                        shiftHeight += pages.getVerticalShift(pgRow-1);
                    }

                    if(pages.REPEAT_HEADERS)
                    {
                        pages.CLIP.setHeight(pages.getVerticalShift(pgRow)
                                + comparisonData.getHeaderLabels().getHeight());
                        comparisonData.getLabelGrid().setTranslateY(-shiftHeight);
                        comparisonData.getMainGrid().setTranslateY(-shiftHeight);
                    }
                    else
                    {
                        // Translation is in parent units, so the content offset is multiplied by
                        // the scale; the clip lives in the pane's own coordinates and takes the
                        // unscaled shift.
                        comparisonData.getPrintPane().setTranslateY(-shiftHeight*scale);
                        pages.CLIP.setHeight(pages.getVerticalShift(pgRow));
                        pages.CLIP.setTranslateY(shiftHeight);
                    }

                    // Print the page unless it was excluded in the preview
                    if(job != null)
                    {
                        // Preview tiles are looked up by page index, so exclusion marks apply only
                        // while the previews match the current pagination.
                        if(!((ThumbNail) tileList.get(pgNo)).isExcluded())
                        {
                            job.printPage(layout, comparisonData.getPrintPane());
                        }
                    }
                    // Fill out the page preview panes in the TilePane (only when not printing).
                    else
                    {
                        // Snapshots go to tiles in order, and pages beyond the tile count are not
                        // drawn.
                        if(pgCnt < tileList.size())
                        {
                            ((ThumbNail) tileList.get(pgCnt++)).updateItem(comparisonData.getPrintPane()
                                                                                    .snapshot(snapParameters, null));
                        }
                    }
                    //If page is not within the range any more, break out of all while loops
                    if(++pgNo >= LAST_PG)
                    {
                        break mainloop;
                    }
                }
                // The next column starts again from the top row.
                shiftHeight = 0;
                pgRow = -1;
            }
        }

        // Leaves the grids and print pane with no transforms, translation or clip.
        comparisonData.reset();
    }

    private void zoomPage(MouseEvent event)
    {
        // A primary double-click toggles between one page filling the view and the previous zoom;
        // a secondary click only restores.
        if(event.getButton() == MouseButton.PRIMARY && event.getClickCount() > 1)
        {
            if(prevThumbHeight != null)
            {
                zoomBut.setSelected(true);
                thumbNailHeight.setValue(prevThumbHeight);
                prevThumbHeight = null;
            }
            else
            {
                prevThumbHeight = thumbNailHeight.getValue();
                // Example: a 600-high view gives 600 / 1.15 - 24, about 498. Wheel zoom is
                // switched off while a single page is shown.
                thumbNailHeight.set(scroll.getHeight()/(1+HEIGHT_GAP_RATIO) -24);
                centreTile(((ThumbNail) event.getSource()));
                zoomBut.setSelected(false);
            }
        }
        else
        {
            if(event.getButton() == MouseButton.SECONDARY && prevThumbHeight != null)
            {
                zoomBut.setSelected(true);
                thumbNailHeight.setValue(prevThumbHeight);
                prevThumbHeight = null;
            }
        }
    }

    private void centreTile(ThumbNail nail)
    {
        // Bounds are read after a 50 ms delay rather than straight after the height change.
        DelayedFx.runLater(50, () ->
                {
                    double scrollWidth = scroll.getWidth();
                    double scrollHeight = scroll.getHeight();
                    // calculate the whole tilePane bounds, and subtract the height/width of enclosing ScrollPane
                    // (minus scroll bars -> so use SP.getWidth not it vX) thus get the virtual scrollable area
                    // .. which contains the full TilePane.
                    Bounds tilePaneBounds = pageLayout.getBoundsInLocal();
                    double height = tilePaneBounds.getHeight() - scrollHeight;
                    double width = tilePaneBounds.getWidth() - scrollWidth;

                    Bounds nailBounds = nail.getBoundsInParent();
                    // Discount half the vertical white space of the nail page to the minY of the nail and make that
                    // percentage of the virtual scrollable area.
                    double centreV = Math.abs(0.5 * (scrollHeight - nailBounds.getHeight()) / height);
                    double centreH = 0.5 * (scrollWidth - nailBounds.getWidth()) / width;
                    // set Vvalue (i.e. position in scroll pane) as a percentage of the virtual scrollable area
                    scroll.setVvalue(nailBounds.getMinY() / height - centreV);
                    scroll.setHvalue(nailBounds.getMinX() / width - centreH);
                });
    }

    @FXML
    private void print()
    {
        PrinterJob job = PrinterJob.createPrinterJob();
        // No job is created when no printer is available; an unfree permit also skips printing.
        if (job != null && busyLock.tryAcquire())
        {
            PageRange[] range;
            PageLayout  layout;
            PageParameters pages;

            try
            {
                if (job.showPrintDialog(getView().getScene().getWindow()))
                {
                    // Pagination is redone for the printer chosen in the dialog, which also resizes
                    // the previews.
                    layout = job.getPrinter().createPageLayout(Paper.A4, orientation, 15, 15, 15, 15);
                    pages = getPageParameters(layout);
                    range = job.getJobSettings().getPageRanges();

                    buildPages(job, layout, range, pages);
                }
            }
            finally
            {
                // The permit is returned and the job ended even when the dialog was cancelled.
                busyLock.release();
                job.endJob();
                job = null;
            }
        }
        else if (job != null)
        {
            job.endJob();
        }
    }

    @Override
    public String getTitle()
    {
        return "Comparison Print";
    }

    @Override
    public Node getView()
    {
        return rootNode;
    }

    public void setCloseListener(CloseListener listener)
    {
        closeListener = listener;
    }

    @FXML
    private void notifyCloseListener()
    {
        if(closeListener != null)
        {
            // restore style of satellite labels pane
            comparisonData.getLabelGrid().setStyle(null);
            try
            {
                dispose();
            }
            catch (Exception e)
            {
                // a failed cleanup does not prevent closing the view
            }
            closeListener.closeView(this);
            // Clearing the listener makes a second close request do nothing.
            closeListener = null;
        }
    }

    @Override
    public void dispose() throws Exception
    {
        Thread dispose = new Thread(new Task<Void>()
        {
            @Override
            public Void call()
            {
                // The permits are never released, so after disposal every build or print request
                // is refused.
                busyLock.acquireUninterruptibly(PERMITS);
                comparisonData = null;
                return null;
            }
            // Task.succeeded runs on the JavaFX application thread, so the scene graph is changed
            // only there.
            protected void succeeded()
            {
                // Unbind Properties
                scroll.maxHeightProperty().unbind();
                scroll.maxWidthProperty().unbind();
                pageLayout.vgapProperty().unbind();
                pageLayout.hgapProperty().unbind();
                // Clear all observableLists
                for(Iterator<Node> it = pageLayout.getChildren().iterator(); it.hasNext(); it.remove())
                {
                    // Release the bindings and image held by each ThumbNail
                    ((ThumbNail)it.next()).dispose();
                }
            }
        });
        // Wait for running builds in the background, then release resources on the FX thread
        dispose.setPriority(Thread.MIN_PRIORITY);
        // As a daemon, a thread still waiting for permits does not keep the JVM alive.
        dispose.setDaemon(true);
        dispose.start();
    }

    private class ThumbNail extends BorderPane
    {
        private final ImageView imgView = new ImageView();
        private final CheckBox check = new CheckBox();
        private final ChangeListener<Number> paddingListener = (observable, oldValue, newValue) -> updatePadding(observable, oldValue, newValue);
        private final ReadOnlyDoubleProperty heightSource;

        public ThumbNail(int index, ReadOnlyDoubleProperty heightProp)
        {
            this.getStyleClass().add("thumbnail");
            // Padding tracks the height; for example, a 200-high thumbnail gets 8 pixels on every
            // side.
            heightSource = heightProp;
            heightProp.addListener(paddingListener);
            updatePadding(null, null, heightProp.getValue());
            this.setOnMouseClicked(event -> zoomPage(event));

            ImageView excludeIconOverlay = new ImageView();
            // Follow the orientation's exclude image, shown only while the page is excluded
            excludeIconOverlay.imageProperty().bind(excludeImageProp);
            // The overlay is mouse-transparent, so clicks reach the tile for zooming.
            excludeIconOverlay.visibleProperty().bind(check.selectedProperty());
            excludeIconOverlay.fitHeightProperty().bind(heightProp);
            excludeIconOverlay.setMouseTransparent(true);
            excludeIconOverlay.setPreserveRatio(true);
            excludeIconOverlay.setOpacity(0.3);

            imgView.fitHeightProperty().bind(heightProp);
            imgView.setPreserveRatio(true);
            this.setCenter(new StackPane(imgView, excludeIconOverlay));

            check.setText("Exclude Page "+(index+1));
            check.setMnemonicParsing(false);
            BorderPane.setAlignment(check, Pos.CENTER);
            this.setBottom(check);
        }

        public boolean isExcluded()
        {
            return check.isSelected();
        }

        public void updateItem(Image item)
        {
            // A new image always clears the exclusion mark.
            check.setSelected(false);
            imgView.setImage(item);
        }

        private void updatePadding(ObservableValue<? extends Number> observable, Number oldVal, Number newVal)
        {
            this.setPadding(new Insets(newVal.doubleValue()*0.04));
        }

        public void dispose()
        {
            setOnMouseClicked(null);
            heightSource.removeListener(paddingListener);
            imgView.fitHeightProperty().unbind();
            imgView.setImage(null);
        }
    }
}
