/*
 * Lays out a list of appointments side by side as columns: one column per appointment, and one row
 * per entry of a template built from the selected summary view details. The template is built once
 * in the constructor and fixes the row labels. setData resets the grids and starts a
 * BuildColumnsTask for the first batch; that task turns each appointment into a list of cell
 * labels on a worker thread and hands each list to addGridColumn on the FX thread. Further
 * batches, filtering, copying, deleting columns and freezing rows all work on the shared
 * gridLabels and gridDataMap structures, which must stay in step with the grids. The three scroll
 * panes are bound together so the header, the row labels and the cells scroll as one.
 */
package quasalor.admedfx.comparison;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import quasalor.admedfx.consultation.ActivityWrapper;
import quasalor.admedfx.forms.fields.AppointmentFields;
import quasalor.admedfx.tables.ActivityResult;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.Message;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PrescriptionMetaItem;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.SummaryViewDetails;
import quasalor.admedfx.tables.SummaryViewTitle;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.WideView;

import others.hansolo.enzo.Notifier;

public class ComparisonViewer implements IView<List<Appointment>>, WideView {
	/**
	 * Root layout, with the header area on top, the row labels on the left and the cell grid in
	 * the centre.
	 */
	private final BorderPane	bp = new BorderPane();
	/**
	 * Top-left grid holding the icons label in row 0 and the labels of any frozen rows below it.
	 */
	private final GridPane		headerLabels = new GridPane();
	/**
	 * Top grid, scrolled horizontally with mainGrid, holding each column's date cell in row 0 and
	 * the cells of frozen rows beneath.
	 */
	private final GridPane		headerGrid = new GridPane();
	/**
	 * Left grid of unfrozen row labels; labelGrid row r shows gridLabels[r+1], because index 0 is
	 * the icons label.
	 */
	private final GridPane		labelGrid = new GridPane();
	/**
	 * Cell grid for unfrozen rows; a cell from gridLabels index i sits in mainGrid row i-1, so
	 * rows moved into headerGrid leave empty rows behind.
	 */
	private final GridPane		mainGrid = new GridPane();
	private ScrollPane			centerScroll = new ScrollPane();
	private TextField			filter = new TextField();
	/**
	 * One String array per template entry; element 0 selects the case in BuildColumnsTask.call,
	 * element 1 is the field, element 2 the prefix and element 3 the suffix.
	 */
	private final List<String[]>				template = new LinkedList<>();
	/**
	 * Maps each row label to that row's cells in column order; removeColumn and addGridColumn keep
	 * every list the same length as the number of shown columns.
	 */
	private final Map<Label,LinkedList<Label>>	gridDataMap = new HashMap<>();
	/**
	 * All row labels in display order. Index 0 is the icons label, whose gridDataMap list holds
	 * the date header cells; this order matches the order of cells in each built column.
	 */
	private final List<Label>					gridLabels = new LinkedList<>();
	private ComparisonPrint						printPreview;
	/**
	 * Reaches 0 once a build task and all the columns it queued have finished. populateGrid
	 * watches this count to re-apply the filter after loading.
	 */
	private IntegerProperty						busyAddingColumnCount = new SimpleIntegerProperty();
	/**
	 * Set once any appointment field has been read through the template; after that, later
	 * appointments call refreshAdmin before their rows are built.
	 */
	private boolean								needsAppointmentDetail = false;
	private boolean								wideViewNeeded = false;
	/**
	 * Number of rows shown in the header area: the date row plus any frozen rows. Freezing a row
	 * raises it and unfreezing lowers it.
	 */
	private int									headerRows = 1;

// Constants
	private static final String ROW_PADDING = "row-padding";
	private static final String NORMAL_ROW = "label-plain";
	private static final String FROZEN_ROW = "frozen-row";
	private static final String EVEN_ROW = "even-row";
	private static final String TOP_ROW = "top-row";
	/**
	 * Preferred width of every data cell; cells wrap text rather than grow wider.
	 */
	private static final double CELL_WIDTH = 175;
	/**
	 * Values of a template entry's first element, matched in BuildColumnsTask.call; any unmatched
	 * value falls to the appointment-field case.
	 */
	private static final String BLANK_LINE = "BLANK";
	private static final String COL_HEADER = "HEADER";
	private static final String COMPOUND_START = "START";
	private static final String COMPOUND_END = "END";
	private static final String TEXT_NO_DB = "TEXT";
	private static final String PERSONNEL_TABLE = "Personnel";
	private static final String APPOINTMENT_TABLE = "Appointment Info";
	private static final String LABELED_RESULT = "Label Result";
	private static final String RESULTS_TABLE = "Result";

// Icons and handlers
	private GlowHandler		glowHandler = new GlowHandler();
	private final FreezeRowHandler	rowFreezing = new FreezeRowHandler();
	private final EventHandler<MouseEvent>  mouseHandler = this::mainGridMouseHandler;
	private MouseEvent  prevRightClick;
	private ContextMenu contextMenu;
	/**
	 * A single delete icon shared by all column headers. Adding it to the hovered header's
	 * StackPane moves it there, because a node has only one parent.
	 */
	private final ImageView delColumn = IconManager.getIconFor(IconManager.IconType.DELETE_COLUMN);
	private final EventHandler<MouseEvent>	showDeleteColIcon = evt -> ((StackPane)evt.getSource()).getChildren().add(delColumn);
	private final EventHandler<MouseEvent>	hideDeleteColIcon = evt -> ((StackPane)evt.getSource()).getChildren().remove(delColumn);

// Class properties
	private static final SimpleDateFormat	dateTimeDisplay = new SimpleDateFormat(" (dd-MM-yyyy HH:mm)");
	private static final DateFormat	dateDisplay = Settings.getDateFormat();

	private static final boolean	DEBUG = false;
	/**
	 * Number of appointment columns loaded per batch, both at first load and by "Load More
	 * Columns".
	 */
	private static final int		COL_BATCH_SIZE = 9;

	private List<Appointment>	aptList;
	/**
	 * True from the moment a BuildColumnsTask is constructed until its call loop ends;
	 * refreshHandler ignores requests while it is set.
	 */
	private boolean isProcessing = true;
	/**
	 * gridColCnt counts the columns currently shown, and deletedColCnt counts the appointments
	 * skipped or removed. Their sum is the aptList index of the next appointment still to load.
	 */
	private int  gridColCnt = 0;
	private int  deletedColCnt = 0;
	/**
	 * Number of appointments expected as columns; it is decremented when an appointment yields no
	 * cells.
	 */
	private int  aptCount = 0;
	/**
	 * Tooltip installed on mainGrid when the first full batch is shown; it is updated with the
	 * remaining count and removed once all columns are loaded.
	 */
	private Tooltip tip;

	/**
	 * The icons are built first so the icons label becomes gridLabels[0] before the template adds
	 * the real row labels. A selection with no item gives an empty details list, which leaves only
	 * the date, "Appointment Type" and "Assistant" rows.
	 */
	public ComparisonViewer(ActivityWrapper<SummaryViewTitle> newSelection) {
		buildIcons();
		final List<SummaryViewDetails> sumViewDetails = newSelection.getItem().map(item -> item.getDetails()).orElseGet(ArrayList::new);
		buildTemplate(sumViewDetails);
		buildGui();
	}

	/**
	 * Wires the shared delete-column icon, the print and refresh icons and the column filter
	 * field. It then registers the label that holds them as the first row label, with an empty
	 * cell list that will collect each column's date cell.
	 */
	private void buildIcons() {
		delColumn.setOnMouseClicked(event -> removeColumn(event));
		StackPane.setMargin(delColumn,new Insets(0,6,0,0));
		StackPane.setAlignment(delColumn, Pos.CENTER_RIGHT);

		delColumn.setOnMouseEntered(glowHandler);
		delColumn.setOnMousePressed(glowHandler);
		delColumn.setOnMouseExited(glowHandler);

		ImageView refresh = IconManager.getIconFor(IconManager.IconType.REFRESH);
		Tooltip.install(refresh, new Tooltip("Reset & Refresh Comparison"));
		refresh.setOnMouseClicked(this::refreshHandler);
		refresh.setOnMouseEntered(glowHandler);
		refresh.setOnMousePressed(glowHandler);
		refresh.setOnMouseExited(glowHandler);

		ImageView print = IconManager.getIconFor(IconManager.IconType.PRINT);
		Tooltip.install(print, new Tooltip("Print Comparison View"));
		print.setOnMouseClicked(this::printHandler);
		print.setOnMouseEntered(glowHandler);
		print.setOnMousePressed(glowHandler);
		print.setOnMouseExited(glowHandler);

		filter.setTooltip(new Tooltip("Displays columns containing keyword"));
		// Pressing Enter filters all shown columns, from column 0 onward.
		filter.setOnAction(AE -> filterColumns(filter.getText(), 0));
		filter.setPromptText("Column Filter");
		filter.setPrefHeight(22);
		filter.setPrefWidth(91);
		filter.setMinHeight(16);

		HBox iconsBox = new HBox(6, print, refresh, filter);
		iconsBox.setPadding(new Insets(0, 6, 0, 0));
		iconsBox.setAlignment(Pos.CENTER_LEFT);

		Label iconsLabel = new Label();
		iconsLabel.setMaxWidth(Double.MAX_VALUE);
		iconsLabel.setGraphic(iconsBox);
		gridDataMap.put(iconsLabel, new LinkedList<>());
		headerLabels.add(iconsLabel, 0, 0);
		gridLabels.add(iconsLabel);
	}

	/**
	 * Rebuilds the whole comparison from the stored appointment list, undoing deletions, freezing
	 * offsets and filtering. It does nothing while a column build is still running. The event is
	 * null when called from filterColumns.
	 */
	private void refreshHandler(MouseEvent ME) {
		if(! isProcessing) {
			setData(aptList);
		}
		if(ME != null) ME.consume();
	}

	/**
	 * Swaps the view for a progress label and builds the print preview on a background thread from
	 * the current grids. When the preview is closed, buildGui puts the grids back. With no columns
	 * shown there is nothing to print.
	 */
	private void printHandler(MouseEvent ME) {
		if(gridColCnt == 0) return;
		final String txt = "Creating Print Preview";
		StatusBar.setText(txt + ":");
		StatusBar.startProgress();
		bp.setCenter(new Label(txt+" ...."));
		bp.setLeft(null);
		bp.setTop(null);

		new Thread(new Task<ComparisonPrint>() {
			@Override  protected ComparisonPrint call() throws Exception {
				Thread.yield();
				// The patient is taken from the first appointment that has a client id and patient
				// info; without one the task fails and its message replaces the view.
				Optional<Patient> ptInfo = aptList.stream().filter(apt -> ! apt.getClient_id().isEmpty()).map(apt -> apt.getPatientInfo())
													.filter(pt -> pt != null).findFirst();
				if(! ptInfo.isPresent()) throw new IllegalStateException("Patient has no appointments !?");

				// Passes headerRows plus the number of row labels as the row count.
				int rowCount = headerRows + gridLabels.size();
				ComparisonPrintData comparisonDataWrapper = new ComparisonPrintData(ptInfo.get(), gridColCnt, rowCount);
				comparisonDataWrapper.setHeaderLabels(headerLabels);
				comparisonDataWrapper.setHeaderGrid(headerGrid);
				comparisonDataWrapper.setLabelGrid(labelGrid);
				comparisonDataWrapper.setMainGrid(mainGrid);

				printPreview = FxmlBase.loadController(ComparisonPrint.class);
				// When the preview closes, buildGui runs again, and it detaches mainGrid from the
				// centre pane first because printPreview is still set.
				printPreview.setCloseListener(vu -> buildGui());
				printPreview.setData(comparisonDataWrapper);
				return printPreview;
			}
			@Override protected void succeeded() {
				bp.setCenter(getValue().getView());
				if(! isWideNeeded()) WideView.showSidebar();
				StatusBar.setText("Preview successfully loaded.");
				StatusBar.stopProgress();
			}
			@Override protected void failed() {
				getException().printStackTrace();
				final String errMsg = getException().getLocalizedMessage();
				bp.setCenter(new Label(errMsg));
				StatusBar.setText(errMsg);
				StatusBar.stopProgress();
			}
		}, "ComparisonViewer.printHandler").start();

		ME.consume();
	}

	/**
	 * Turns each summary detail into template entries and a row label. A detail with several
	 * template rows is wrapped in START/END markers so they render into one cell. A detail with no
	 * template rows gets a BLANK entry so its row still gets a cell. Row numbering starts at
	 * -headerRows, so the first ++row yields labelGrid row 0 for "Appointment Type".
	 */
	private void buildTemplate(List<SummaryViewDetails> sumViewDetails) {
		int row = -headerRows;
		boolean isCompound = false;
		template.add(new String[] {ComparisonViewer.COL_HEADER});
		template.add(new String[] {APPOINTMENT_TABLE, "Appointment Type", ""});
		addTemplateRowLabel(++row, "Appointment Type");
		for(SummaryViewDetails svd : sumViewDetails) {
			addTemplateRowLabel(++row, svd.getLabel());
			List<String[]> rowTemplate = svd.getTemplate();
			// Example: a detail with three template rows gives START, the three rows and END,
			// which still make one cell. A detail with exactly one row is added as is.
			isCompound = rowTemplate.size() > 1;
			if(isCompound) template.add(new String[] {COMPOUND_START});
			if(! rowTemplate.isEmpty()) template.addAll(rowTemplate);
			else template.add(new String[] {BLANK_LINE});
			if(isCompound) template.add(new String[] {COMPOUND_END});
		}
		template.add(new String[] {APPOINTMENT_TABLE, "Assistant", ""});
		addTemplateRowLabel(++row, "Assistant");
		// After the first layout pass, both label grids get the same fixed column width, the wider
		// of the two, so header labels and row labels line up.
		DelayedFx.runLater(500, () -> {
			double width = Math.max(headerLabels.getWidth(), labelGrid.getWidth());
			ColumnConstraints rowLabelColumn = new ColumnConstraints(width);
			headerLabels.getColumnConstraints().add(rowLabelColumn);
			labelGrid.getColumnConstraints().add(rowLabelColumn);
			labelGrid.autosize();
		});
	}

	/**
	 * Creates a row label and registers it in gridLabels and gridDataMap in the same order as the
	 * template rows. That keeps index i of gridLabels matched with cell i of every built column.
	 */
	private void addTemplateRowLabel(int row, String text) {
		Label rowLabel = new Label(text);
		rowLabel.setMaxWidth(Double.MAX_VALUE);
		rowLabel.getStyleClass().add(ROW_PADDING);
		// Even rows get the alternating style. Built cells use rowCnt, which is row + 2, so labels
		// and cells share the same parity.
		if(row%2 == 0) rowLabel.getStyleClass().add(EVEN_ROW);
		if(row < 0 && row + headerRows != 1) {
			rowLabel.getStyleClass().add("FROZEN_ROW");
			headerLabels.add(rowLabel,0,row + headerRows);
		}
		else {
			// Only labels placed in labelGrid get the freeze handler, which a double-click or
			// right-click triggers.
			rowLabel.setOnMouseClicked(rowFreezing);
			labelGrid.add(rowLabel,0,row);
		}
		gridDataMap.put(rowLabel, new LinkedList<>());
		gridLabels.add(rowLabel);
	}

	/**
	 * Assembles the three scroll panes around the grids. It runs from the constructor and again
	 * when the print preview closes. Horizontal scrolling of the cells drives the header, and
	 * vertical scrolling is shared with the row labels.
	 */
	private void buildGui() {
		headerGrid.setHgap(1);
		headerGrid.setGridLinesVisible(true);
		ScrollPane headerScroll = new ScrollPane();
		headerScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		headerScroll.setVbarPolicy(ScrollBarPolicy.ALWAYS);
		headerScroll.prefHeightProperty().bind(headerGrid.heightProperty());
		headerScroll.setContent(headerGrid);
		headerScroll.setPannable(true);
		headerScroll.setMinHeight(29);
		ScrollPane headLblScroll = new ScrollPane();
		headLblScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		headLblScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		headLblScroll.setPadding(new Insets(1,0,0,0));
		headLblScroll.setContent(headerLabels);
		headLblScroll.setMinHeight(0);
		BorderPane headerBP = new BorderPane();
		headerBP.setCenter(headerScroll);
		headerBP.setLeft(headLblScroll);
		bp.setTop(headerBP);

		mainGrid.setGridLinesVisible(true);
		mainGrid.setCursor(Cursor.MOVE);
		mainGrid.setHgap(1);
		// Coming back from the print preview, mainGrid is detached from the centre pane before
		// being set again.
		if(printPreview != null) centerScroll.setContent(null);		// unbind grids
		centerScroll.setHbarPolicy(ScrollBarPolicy.ALWAYS);
		centerScroll.setVbarPolicy(ScrollBarPolicy.ALWAYS);
		centerScroll.setContent(mainGrid);
		centerScroll.setPannable(true);
		bp.setCenter(centerScroll);
		centerScroll.hvalueProperty().bindBidirectional(headerScroll.hvalueProperty());
		labelGrid.setGridLinesVisible(true);
		ScrollPane leftScroll = new ScrollPane();
		leftScroll.prefWidthProperty().bind(labelGrid.widthProperty());
		leftScroll.setVbarPolicy(ScrollBarPolicy.NEVER);
		leftScroll.setHbarPolicy(ScrollBarPolicy.ALWAYS);
		leftScroll.setContent(labelGrid);
		bp.setLeft(leftScroll);
		leftScroll.vvalueProperty().bindBidirectional(centerScroll.vvalueProperty());

		// The icons label keeps its graphic on the right, gets only the frozen style, and shows a
		// single space as text.
		Label iconsLabel = gridLabels.get(0);
		iconsLabel.setContentDisplay(ContentDisplay.RIGHT);
		iconsLabel.getStyleClass().setAll("FROZEN_ROW");
		iconsLabel.setText(" ");

		minimize.set(isWideNeeded());		// hide side bar if wide view needed
		printPreview = null;
	}

	/**
	 * On a right-click, remembers the event so the menu actions can find the clicked cell, then
	 * shows the menu built on first use. On a double-click, copies the cell.
	 */
	private void mainGridMouseHandler(MouseEvent ME) {
		if (ME.getButton() == MouseButton.SECONDARY) {
			if(contextMenu == null) buildContextMenu();
			prevRightClick = ME;
			contextMenu.show( (Node) ME.getSource(), Side.LEFT, 0, 0);
		}
		else if(ME.getClickCount() > 1) copyCellHandler(ME);
	}

	/**
	 * Every action works on prevRightClick, the last right-clicked cell.
	 */
	private void buildContextMenu() {
		final MenuItem copyCell = new MenuItem("Copy Cell Text");
		copyCell.setOnAction(AE -> copyCellHandler(prevRightClick));
		final MenuItem copyColumn = new MenuItem("Copy Column Text");
		copyColumn.setOnAction(AE -> copyColumnHandler(prevRightClick));
		final MenuItem copyRow = new MenuItem("Copy Row Text");
		copyRow.setOnAction(AE -> copyRowHandler(prevRightClick));
		final MenuItem deleteColumn = new MenuItem("Delete Column");
		deleteColumn.setOnAction(AE -> removeColumn(prevRightClick));
		final MenuItem deleteRow = new MenuItem("Delete Row");
		deleteRow.setOnAction(AE -> removeRow(prevRightClick));
		final MenuItem freezeRow = new MenuItem("(Un)Freeze to this Row");
		freezeRow.setOnAction(AE -> rowFreezing.handle(prevRightClick));
		// The caption reads aptCount once, when the menu is first built.
		final MenuItem loadAll = new MenuItem("Load ALL "+aptCount+" Columns");
		// Both load actions continue from gridColCnt + deletedColCnt. "Load More" caps the range
		// at COL_BATCH_SIZE items and at aptCount; for example, with 9 shown, 0 deleted and 20
		// appointments, it loads indices 9 to 17.
		loadAll.setOnAction(AE -> populateGrid(aptList.subList(gridColCnt+deletedColCnt,aptCount)));
		final MenuItem loadMore = new MenuItem("Load More Columns");
		loadMore.setOnAction(AE -> populateGrid(aptList.subList(gridColCnt+deletedColCnt, Math.min(gridColCnt+deletedColCnt+COL_BATCH_SIZE,aptCount))));
		final MenuItem printView = new MenuItem("Print Comparison");
		printView.setOnAction(AE -> printHandler(prevRightClick));
		final MenuItem resetRefresh = new MenuItem("Refresh and Reset");
		resetRefresh.setOnAction(AE -> refreshHandler(prevRightClick));

		contextMenu = new ContextMenu(copyCell, copyColumn, copyRow, deleteColumn, freezeRow, loadAll, loadMore, printView, resetRefresh);
	}

	/**
	 * Double-clicking a date header cell (TOP_ROW style) copies the whole column instead of the
	 * cell. Empty cells put nothing on the clipboard.
	 */
	private void copyCellHandler(MouseEvent ME) {
		Labeled cell = (Labeled) ME.getSource();
		if(cell.getStyleClass().contains(ComparisonViewer.TOP_ROW)) {
			copyColumnHandler(ME); return;
		}
		String copyText = cell.getText();
		if(! copyText.isEmpty()) {
			Notifier.INSTANCE.notifyInfo("Comparison View", "Cell text copied to clipboard.");
			ClipboardContent content = new ClipboardContent();
			content.putString(copyText);
			Clipboard.getSystemClipboard().setContent(content);
		}
	}

	/**
	 * Climbs from the clicked node to the direct child of a grid, so a header StackPane resolves
	 * to its column. It then joins every non-empty cell of that column as "Label: text" lines.
	 */
	private void copyColumnHandler(MouseEvent ME) {
		String copyText = "";
		Node gridItem = (Node) ME.getSource();
		while(! (gridItem.getParent() instanceof GridPane) ) gridItem = gridItem.getParent();

		int col2Copy = GridPane.getColumnIndex(gridItem);
		for(Label rowLabel : gridLabels) {
			String cellText = gridDataMap.get(rowLabel).get(col2Copy).getText();
			if(! cellText.isEmpty()) {
				String cellLabel = rowLabel.getText();
				// Blank labels, such as the icons label's single space, get no ": " separator. For
				// example, the date line comes out as " 03-04-2024".
				if(! cellLabel.isBlank()) cellLabel += ": ";
				copyText += cellLabel + cellText + "\n";
			}
		}
		if(! copyText.isEmpty()) {
			Notifier.INSTANCE.notifyInfo("Comparison View", "Column text copied to clipboard.");
			ClipboardContent content = new ClipboardContent();
			content.putString(copyText);
			Clipboard.getSystemClipboard().setContent(content);
		}
	}

	/**
	 * Builds one line per non-empty cell in the clicked row, each prefixed with its column's date
	 * header cell, with the row label text as the first line.
	 */
	private void copyRowHandler(MouseEvent ME) {
		String copyText = "";
		LinkedList<Label> headerList = gridDataMap.get(gridLabels.get(0));
		Label rowLabel = getRowLabel((Node)ME.getSource());
		List<Label> rowList = gridDataMap.get(rowLabel);
		// Walks columns from last to first, so the copied lines list the rightmost column first.
		for(int col = rowList.size()-1; col > -1; col--) {
			String cellText = rowList.get(col).getText();
			if(! cellText.isEmpty()) {
				String cellLabel = headerList.get(col).getText();
				copyText += cellLabel + " " + cellText + "\n";
			}
		}
		if(! copyText.isEmpty()) {
			Notifier.INSTANCE.notifyInfo("Comparison View", "Row text copied to clipboard.");
			ClipboardContent content = new ClipboardContent();
			content.putString(rowLabel.getText()+"\n"+copyText);
			Clipboard.getSystemClipboard().setContent(content);
		}
	}

	/**
	 * Resolves a clicked node to its row label: a row label resolves to itself, and any other node
	 * is mapped through its grid row index.
	 */
	private Label getRowLabel(Node gridItem) {
		Label rowLabel = null;
		if(gridLabels.contains(gridItem)) rowLabel = (Label) gridItem;
		else {
			// mainGrid row r is gridLabels[r+1] whatever the frozen count, while headerGrid rows
			// index gridLabels directly. Example: mainGrid row 3 maps to gridLabels[4].
			int row = 0;
			if(gridItem.getParent() != mainGrid) while(! (gridItem.getParent() instanceof GridPane)) gridItem = gridItem.getParent();
			else row = 1;
			row += GridPane.getRowIndex(gridItem);
			rowLabel = gridLabels.get(row);
		}
		return rowLabel;
	}

	/**
	 * Resets every counter and clears the grids before loading the first batch of up to
	 * COL_BATCH_SIZE appointments. The freeze tooltip is installed only on the first call, while
	 * aptList is still null.
	 */
	@Override public void setData(List<Appointment> list) {
		StatusBar.startProgress();
		StatusBar.setText("Comparison View Loading:");
		if(aptList == null) Tooltip.install(labelGrid, new Tooltip("Double click row label to freeze up to that row."));
		aptList = list;
		aptCount = list.size();
		deletedColCnt = gridColCnt = 0;
		// Clearing the grids before the build starts keeps old cells out of gridDataMap, whose
		// lists must grow one cell per new column.
		discardPrevious();

		mainGrid.setGridLinesVisible(false);
		headerGrid.setGridLinesVisible(false);
		headerGrid.setGridLinesVisible(true);		// to update layout
		mainGrid.setGridLinesVisible(true);
		populateGrid(list.subList(0, Math.min(COL_BATCH_SIZE,aptCount)));
	}

	/**
	 * Starts a daemon thread that builds columns for the given appointments. If a filter is
	 * active, a one-shot listener re-applies it once the busy count drops back to 0.
	 */
	private void populateGrid(List<Appointment> list) {
		StatusBar.startProgress();
		// Captured before the build, so the deferred filter checks only columns added by this
		// batch.
		final int lastCount = gridColCnt;
		Thread colThread = new Thread(new BuildColumnsTask(list));
		colThread.setName("ComparisonViewer.BuildColumnsTask");
		colThread.setDaemon(true);
		colThread.start();
		if(! filter.getText().isBlank()) {
			busyAddingColumnCount.addListener(new ChangeListener<Number>() {
				@Override  public void changed(ObservableValue<? extends Number> ob, Number oldCnt, Number newCnt) {
					if(oldCnt.intValue() > 0 && newCnt.intValue() == 0) {
						filterColumns(filter.getText(), lastCount);
						busyAddingColumnCount.removeListener(this);
					}
				}
			});
		}
	}

	/**
	 * Builds one column of labels per appointment off the FX thread and queues each column for
	 * addGridColumn. Constructing it marks the viewer busy and sets the busy count to 1; succeeded
	 * or failed takes that 1 back off.
	 */
	private class BuildColumnsTask extends Task<Void> {
		private final List<Appointment> colList;
		private final double prevColCount;

		public BuildColumnsTask(List<Appointment> aptList) {
			prevColCount = gridColCnt;
			isProcessing = true;
			colList = aptList;
			busyAddingColumnCount.set(1);
		}

		/**
		 * For each appointment, walks the template and produces one label per displayed row. START
		 * opens a label that the entries up to END keep appending to. Appointments with an empty
		 * client id produce no column and count as deleted.
		 */
		@Override protected Void call() {
			final int FIELD = 1;
			final int PREFIX = 2;
			final int SUFFIX = 3;

			for(Appointment apt : colList) {
				if(apt.getClient_id().isEmpty()) {
					Platform.runLater(() -> deletedColCnt++);
					continue;
				}

// import any labeled results
				Map<String,ActivityResult> resultMap = null;
				resultMap = apt.getActivityResults();

				if(needsAppointmentDetail) apt.refreshAdmin();

				List<Label> aptColumn = new LinkedList<>();
				Object tmpValue;
				int resultCnt=0, resultEnd = -1, resultMark = 0, rowCnt = 0;
				boolean	isCompoundOn = false, hasResults = false;
				StringBuilder rowValue = null;
				Specialist spec;
				Label rowContents = null;
				// rowContents and rowValue are created afresh only outside a compound block, so
				// every entry inside START/END writes into the same cell.
				for(String[] row : template) {
					if(! isCompoundOn) {
						rowContents = new Label();
						rowContents.setWrapText(true);
						rowContents.setPrefWidth(CELL_WIDTH);
						rowContents.setMaxHeight(Double.MAX_VALUE);
						rowContents.getStyleClass().addAll(ROW_PADDING, NORMAL_ROW);
						rowCnt++;
						if(rowCnt%2 == 0) rowContents.getStyleClass().add(EVEN_ROW);
						rowContents.setOnMouseClicked(mouseHandler);
						rowContents.setMinHeight(23);
						rowValue = new StringBuilder();
						if(row[0] == COMPOUND_START) {
							isCompoundOn = true;
							continue;
						}
					}
					// The label lets END leave the switch directly; the closing check after the
					// switch then adds the finished compound cell.
					rowDone:
					switch(row[0]) {
						case APPOINTMENT_TABLE:		// no table alias for column name - use Appointment object fields
						default:
							tmpValue = null;
							// A field that cannot be read leaves tmpValue null and the row empty.
							// The first read that succeeds turns on refreshAdmin for later
							// appointments.
							try { tmpValue = apt.readNestedProperty(AppointmentFields.getField(row[FIELD])); needsAppointmentDetail = true; }
							catch(Exception ex) { }
							if(tmpValue != null) {
								rowValue.append(row[PREFIX]);
								if(tmpValue instanceof List) {
									// List values are formatted by the field name: medications,
									// diagnoses and messages each get numbered lines. A list under
									// any other field name adds only the prefix.
									if(row[FIELD].contains("Medication")) {
										int itemCnt = 0;
										for(PrescriptionMetaItem item : (List<PrescriptionMetaItem>)tmpValue) {
											rowValue.append(++itemCnt+". ");
											if(item.getProductName() == null) rowValue.append(item.getProductCode());
											else rowValue.append(item.getProductName());
											rowValue.append("  "+item.getDosage());
											Integer repeat = item.getRepeat();
											// A repeat of 2 or more is shown as, for example, "
											// (x3)".
											if(repeat.intValue() > 1) rowValue.append(" (x"+repeat+")");
											rowValue.append("\n");
										}
									}
									else if(row[FIELD].contains("Diagnosis")) {
										int diagCnt = 0;
										for(PatientDiagnosis diag : (List<PatientDiagnosis>)tmpValue) {
											rowValue.append(++diagCnt+". ");
											rowValue.append(diag.getIcdCode());
											if(diag.getSdxCodes() != null && ! diag.getSdxCodes().isEmpty())
																rowValue.append(" / " + diag.getSdxCodes().replaceAll("/", " / "));
											if(! diag.getLocation().isBlank()) rowValue.append(" : " + diag.getLocation());
											rowValue.append("\n");
										}
									}
									else if(row[FIELD].contains("Messages")) {
										int msgCnt = 0;
										for(Message msg : (List<Message>)tmpValue) {
											rowValue.append(++msgCnt+". ");
											rowValue.append(msg);
											rowValue.append(" "+dateTimeDisplay.format(msg.getDateTime()));
											rowValue.append("\n");
										}
									}
								}
								else rowValue.append(tmpValue);
								// The suffix is optional for field rows, so a three-element entry
								// is accepted.
								if(row.length > SUFFIX && row[SUFFIX] != null) rowValue.append(row[SUFFIX]);
							}
							break;
						case COL_HEADER:
							// The first cell of each column shows the appointment date and takes
							// the TOP_ROW style that marks it as the column header.
							rowValue.append(dateDisplay.format(apt.getAppointmentDate()));	// sets 1st row field to date (not header)
							if(rowContents != null) {
								rowContents.getStyleClass().removeAll(ROW_PADDING, NORMAL_ROW);
								rowContents.getStyleClass().add(TOP_ROW);
							}
							break;
						case PERSONNEL_TABLE:		// table alias for column name
							spec = apt.getSpecialistInfo();
							if(spec != null) {
								tmpValue = spec.readProperty(row[FIELD]);
								if(tmpValue != null) rowValue.append(tmpValue);
							}
							break;
						case TEXT_NO_DB:
							rowValue.append(row[FIELD]);
							break;
						case BLANK_LINE:
							break;
						case RESULTS_TABLE:
						case LABELED_RESULT:
// append the prefix to the 1st value found
							if(isCompoundOn && ! row[PREFIX].isEmpty()) {
// remove last appended prefix and what follows if no values found
								if(resultEnd > -1 && resultMark == resultCnt) rowValue.delete(resultEnd, rowValue.length());
								else {
									// Remembers where this prefix starts and how many results had
									// been found before it. If the next prefix or END finds the
									// count unchanged, the prefix is cut off. Example: prefixes
									// "BP: " and "HR: " with only BP present give "BP: 120/80"
									// with no trailing "HR: ".
									resultEnd = rowValue.length();
									resultMark = resultCnt;
								}
								// Inside a compound block the prefix is written ahead of the
								// lookup, and trimmed later if no value follows.
								rowValue.append(row[PREFIX]);
							}
// check for results
							if(resultMap != null) {
								ActivityResult result = resultMap.get(row[FIELD]);
								// Outside a compound block, the prefix is written only when a
								// non-empty result exists, and the suffix element is always
								// appended after the value.
								if(result != null && ! result.getValue().isEmpty()) {
									if(! isCompoundOn) rowValue.append(row[PREFIX]);		// put the prefix in front if value(s) found
									rowValue.append(result.getValue()+row[SUFFIX]);
									if(isCompoundOn) resultCnt++;
								}
							}
							// Tells END that this block held result rows, so its prefix trimming
							// applies.
							if(isCompoundOn) hasResults = true;
							break;
						case COMPOUND_END:
							// Closes a compound cell: with no results at all the whole text is
							// dropped, including any text from field rows; otherwise a trailing
							// prefix that got no value is cut off.
							if(hasResults) {
								if(resultCnt == 0) rowValue = new StringBuilder();		// if no results found clear row prefix
								else if(resultEnd > -1 && resultMark == resultCnt) rowValue.delete(resultEnd, rowValue.length());
								resultCnt = resultMark = 0;
								resultEnd = -1;
							}
							isCompoundOn = hasResults = false;
							break rowDone;
					}
					// A cell is added only outside a compound block, so a compound contributes
					// exactly one cell, at its END.
					if(! isCompoundOn) {
						if(rowContents != null) rowContents.setText(rowValue.toString());
						aptColumn.add(rowContents);
					}
				}
				// Each column is added on the FX thread. The increment matches the decrement in
				// addGridColumn, so the task's own initial 1 keeps the count above 0 until
				// succeeded.
				if(! aptColumn.isEmpty()) {
					Platform.runLater(() -> {
						busyAddingColumnCount.set(busyAddingColumnCount.get()+1);
						addGridColumn(aptColumn);
					});
				}
				else aptCount--;
			}

			// Cleared here, before the queued columns have been added, so refreshHandler may run
			// while addGridColumn calls are still pending.
			isProcessing = false;
			return null;
		}

		/**
		 * Runs after the queued columns because it is posted to the FX queue after them. It
		 * releases the task's busy count and widens the view past 5 columns.
		 */
		@Override protected void succeeded() {
			StatusBar.stopProgress();
			busyAddingColumnCount.set(busyAddingColumnCount.get() - 1);
			if(headerRows > 1) {
				headerGrid.setGridLinesVisible(false);
				headerGrid.setGridLinesVisible(true);
			}
			if(! minimize.get() && gridColCnt > 5) {
				WideView.hideSidebar();
				wideViewNeeded = true;
			}
			// For a later batch, shows the end of the previous columns at the right edge, holds,
			// then slides so the last previous column is at the left. Example: 9 previous columns,
			// 18 total of 176 px each, a 1000 px viewport: start ≈ (1584 − 1000)/2168 ≈ 0.27 and
			// end = 176·8/2168 ≈ 0.65.
			if(prevColCount > 0.) DelayedFx.runLater(100, () -> {
				final double colWidth = mainGrid.getWidth() / gridColCnt;
				final double viewWidth = centerScroll.getViewportBounds().getWidth();
				final double excessWidth = mainGrid.getWidth() - viewWidth;
				final double startValue = (colWidth * prevColCount - viewWidth) / excessWidth;
				final double endValue = colWidth * (prevColCount-1) / excessWidth;
				Timeline scrollShifter = new Timeline();
				scrollShifter.getKeyFrames().addAll(new KeyFrame(Duration.ZERO, new KeyValue(centerScroll.hvalueProperty(), startValue)),
													   new KeyFrame(Duration.seconds(0.75), new KeyValue(centerScroll.hvalueProperty(), startValue)),
													   new KeyFrame(Duration.seconds(2), new KeyValue(centerScroll.hvalueProperty(), endValue)));
				scrollShifter.play();
			});
			// When the shown count is a multiple of the batch size and more appointments exist,
			// reports how many are left. The tooltip is created when exactly one batch is shown.
			if(gridColCnt%COL_BATCH_SIZE == 0 && aptCount > COL_BATCH_SIZE) {
				final int excessTotal = aptCount - gridColCnt;
				final int excessCount = Math.min(COL_BATCH_SIZE, excessTotal);
				if(gridColCnt == COL_BATCH_SIZE) {
					tip = new Tooltip();
					Tooltip.install(mainGrid, tip);
				}
				tip.setText("Right click to load " + excessCount + " more of " + excessTotal);
				StatusBar.setText("Comparisons Loaded: " + (gridColCnt+deletedColCnt) + " of " + aptCount +
																		"  (Right click grid to load " + excessCount + " more.)");
			}
			else if(gridColCnt == aptCount && tip != null) {
				Tooltip.uninstall(mainGrid, tip);
				mainGrid.setOnMouseClicked(null);
			}
		}

		@Override protected void failed() {
			getException().printStackTrace();
			busyAddingColumnCount.set(busyAddingColumnCount.get() - 1);
			StatusBar.setText("Error building columns !?");
			StatusBar.stopProgress();
		}
	}

	/**
	 * Places one column of cells at index gridColCnt. Cell i belongs to gridLabels[i]: cells below
	 * headerRows go to headerGrid, the others to mainGrid row i-1. The date cell is wrapped in a
	 * StackPane that shows the delete icon on hover.
	 */
	private void addGridColumn(List<Label> colContents) {
		int gridRow = -1;
		for(Label cellContent :  colContents) {
			++gridRow;
			if(gridRow < headerRows) {
				ObservableList<String> styles = cellContent.getStyleClass();
				if(styles.contains(TOP_ROW)) {
					StackPane stack = new StackPane(cellContent);
					stack.addEventHandler(MouseEvent.MOUSE_ENTERED, showDeleteColIcon);
					stack.addEventHandler(MouseEvent.MOUSE_EXITED, hideDeleteColIcon);
					headerGrid.addColumn(gridColCnt, stack);
				}
				else {
					headerGrid.addColumn(gridColCnt, cellContent);
					styles.add(FROZEN_ROW);
				}
			}
			else mainGrid.add(cellContent, gridColCnt, gridRow - 1);
			List<Label> rowData = gridDataMap.get(gridLabels.get(gridRow));
			if(rowData != null) rowData.add(cellContent);
			// Row label heights follow the first column's cells, so wrapped text in column 0 sets
			// each row's height; removeColumn rebinds them when column 0 goes.
			if(gridColCnt == 0) gridLabels.get(gridRow).prefHeightProperty().bind(cellContent.heightProperty());
		}
		gridColCnt++;
		// Balances the increment made when this column was queued.
		busyAddingColumnCount.set(busyAddingColumnCount.get()-1);
		StatusBar.setText("Comparisons Loaded: "+(gridColCnt+deletedColCnt)+" of " + aptCount);
	}

	/**
	 * Removes shown columns, from the last down to stopAtColumn, in which no cell of a labelled
	 * row contains the text, ignoring case. Walking right to left keeps the unvisited column
	 * indices valid as columns are removed. An empty filter reloads everything.
	 */
	private void filterColumns(String text, int stopAtColumn) {
		text = text.trim().toLowerCase();
		if(text.isEmpty()) { refreshHandler(null); return; }

		// Rows whose label text is empty are not searched.
		List<LinkedList<Label>> colRows = gridDataMap.entrySet().stream().filter(row -> ! row.getKey().getText().isEmpty())
																	.map(row -> row.getValue()).collect(Collectors.toList());
		int col = gridColCnt-1;
		while(col >= stopAtColumn) {
			boolean found = false;
			for(LinkedList<Label> row : colRows)
				if(row.get(col).getText().toLowerCase().contains(text)) {
					found = true;
					break;
				}
			if(! found) removeColumn(col);
			--col;
		}

		int loadedColumns = gridColCnt+deletedColCnt;
		// If fewer than 6 columns survive, loads another batch while fewer than two batches' worth
		// of appointments have been loaded. populateGrid then filters only the new columns.
		if(gridColCnt < 6 && loadedColumns < aptCount && loadedColumns < COL_BATCH_SIZE*2) {
			populateGrid(aptList.subList(loadedColumns, Math.min(loadedColumns+COL_BATCH_SIZE,aptCount)));
		}
	}

	/**
	 * Climbs from the clicked node, such as the delete icon, to the grid's direct child to find
	 * the column to delete.
	 */
	private void removeColumn(MouseEvent ME) {
		Node gridItem = (Node) ME.getSource();
		while(! (gridItem.getParent() instanceof GridPane) ) gridItem = gridItem.getParent();
		removeColumn(GridPane.getColumnIndex(gridItem));
	}

	/**
	 * Removes the column's cell from every row list and from both grids, and counts it as deleted
	 * so later batch loads still start at the right appointment.
	 */
	private void removeColumn(int col2Del) {
		gridDataMap.values().forEach(l -> l.remove(col2Del));
		removeColumnFromGrid.accept(headerGrid, col2Del);
		removeColumnFromGrid.accept(mainGrid, col2Del);
		deletedColCnt++;
		gridColCnt--;
	}

	/**
	 * Drops the cells in the deleted column and shifts every later column left by one. When column
	 * 0 is deleted, each row label's height is rebound to the cell that becomes column 0.
	 */
	private BiConsumer<GridPane,Integer> removeColumnFromGrid = (grid,col2Del) -> {
		Iterator<Node> it = grid.getChildren().iterator();
		while(it.hasNext()) {
			Node cell = it.next();
			Integer cellCol = GridPane.getColumnIndex(cell);
			if(cellCol != null) {
				if(cellCol > col2Del) {
					GridPane.setColumnIndex(cell, --cellCol);
					if(col2Del == 0 && cellCol == 0) {
						Integer row = GridPane.getRowIndex(cell);
						if(row != null && row > 0) {
							// mainGrid row r belongs to gridLabels[r+1], while headerGrid rows
							// index gridLabels directly. Row 0, whose cells are StackPanes, is
							// left out.
							if(cell.getParent() == mainGrid) ++row;
							Label rowLabel = gridLabels.get(row.intValue());
							rowLabel.prefHeightProperty().unbind();
							rowLabel.prefHeightProperty().bind(((Label) cell).heightProperty());
						}
					}
				}
				else if(cellCol.equals(col2Del)) it.remove();
			}
		}
	};

	/**
	 * Uses the clicked node's grid row index both as the gridLabels index to remove and as the row
	 * to clear in labelGrid and mainGrid.
	 */
	private void removeRow(MouseEvent ME) {
		Node gridItem = (Node) ME.getSource();
		while(! (gridItem.getParent() instanceof GridPane) ) gridItem = gridItem.getParent();
		int row2Del = GridPane.getRowIndex(gridItem);
		gridDataMap.remove(gridLabels.remove(row2Del));
		removeRow(labelGrid, row2Del);
		removeRow(mainGrid, row2Del);
	}

	/**
	 * Removes every child in the given row and moves the rows below it up by one.
	 */
	private void removeRow(GridPane grid, int row2Del) {
		Iterator<Node> it = grid.getChildren().iterator();
		while(it.hasNext()) {
			Node cell = it.next();
			Integer cellRow = GridPane.getRowIndex(cell);
			if(cellRow != null) {
				if(cellRow > row2Del) GridPane.setRowIndex(cell, --cellRow);
				else if(cellRow == row2Del) it.remove();
			}
		}
	}

	/**
	 * Unbinds row label heights, detaches the cell handlers and empties every row's cell list and
	 * both data grids. The row labels themselves stay, so the template rows survive a reload.
	 */
	private void discardPrevious() {
		for(Label rowLabel : gridLabels) rowLabel.prefHeightProperty().unbind();
		for(List<Label> colList : gridDataMap.values()) {
			colList.stream().forEach(cell -> {
																cell.setOnMouseClicked(null);
																cell.setOnMouseEntered(null);
																cell.setOnMouseExited(null);
																});
			colList.clear();
		}
		headerGrid.getChildren().clear();
		mainGrid.getChildren().clear();
		filter.clear();
	}

	/**
	 * Detaches every handler set by this viewer, disposes any open print preview and drops the
	 * appointment list. Errors from the preview's dispose are ignored.
	 */
	@Override public void dispose() {
		discardPrevious();
		mainGrid.setOnMouseClicked(null);
		gridDataMap.values().stream().flatMap(list -> list.stream()).forEach(item -> item.setOnMouseClicked(null));
		for(Label rowLabel : gridLabels) rowLabel.setOnMouseClicked(null);
		// The icons label's graphic is the HBox of print, refresh and filter controls.
		for(Node nde : ((Pane)gridLabels.get(0).getGraphic()).getChildren()) {
			nde.setOnMouseClicked(null);
			nde.setOnMouseEntered(null);
			nde.setOnMousePressed(null);
			nde.setOnMouseExited(null);
		}
		if(printPreview != null) try { printPreview.dispose(); } catch(Exception e) { }
		printPreview = null;
		delColumn.setOnMouseClicked(null);
		delColumn.setOnMouseEntered(null);
		delColumn.setOnMousePressed(null);
		delColumn.setOnMouseExited(null);
		if(contextMenu != null) {
			contextMenu.getItems().forEach(item -> item.setOnAction(null));
			contextMenu = null;
		}
		glowHandler = null;
		aptList = null;
	}

	@Override public String getTitle() { return "Comparison"; }
	@Override public Node getView() { return bp; }
	@Override public boolean isWideNeeded() { return narrowScreen || wideViewNeeded; }

	/**
	 * Handles freezing on a double-click or right-click. A row label in labelGrid freezes every
	 * row down to it into the header area; a frozen label unfreezes itself and the rows below it.
	 * Grid lines are switched off while nodes move and back on afterwards.
	 */
	private class FreezeRowHandler implements EventHandler<MouseEvent> {
			@Override public void handle(MouseEvent ME) {
				if(ME.getClickCount() > 1 || ME.getButton() == MouseButton.SECONDARY) {
					headerGrid.setGridLinesVisible(false);
					headerLabels.setGridLinesVisible(false);
					final Label rowLabel = getRowLabel( (Node) ME.getSource() );
					if(rowLabel.getParent() == labelGrid) freezeRow(rowLabel);
					else unFreezeRow(rowLabel);
					headerLabels.setGridLinesVisible(true);
					headerGrid.setGridLinesVisible(true);
					headerGrid.autosize();
				}
			}

			/**
			 * Moves row labels, starting at index headerRows, into headerLabels and their cells
			 * into headerGrid, raising headerRows for each one until rowLabel is moved. Adding a
			 * node to the header grids takes it out of labelGrid and mainGrid.
			 */
			private void freezeRow(Label rowLabel) {
				// The sublist stops one short of the end, so the last row label is never moved by
				// this loop.
				for(Node label : gridLabels.subList(headerRows, gridLabels.size()-1)) {
					label.getStyleClass().add(FROZEN_ROW);
					headerLabels.addRow(headerRows, label);
					for(Label colData : gridDataMap.get(label)) {
						colData.getStyleClass().add(FROZEN_ROW);
						headerGrid.addRow(headerRows, colData);
					}
					headerRows++;
					if(label == rowLabel) break;		// check after headerRows++ - rowLabel already frozen
				}
			}

			/**
			 * Moves the frozen rows from the clicked one to the last frozen one back to labelGrid
			 * row index - 1 and mainGrid, lowering headerRows for each. Example: with headerRows
			 * 4, clicking header row 2 returns gridLabels[2] and [3] to rows 1 and 2, leaving
			 * headerRows at 2.
			 */
			private void unFreezeRow(Label rowLabel) {
				int row = GridPane.getRowIndex(rowLabel);
				// Row 0 of the header, the icons label, cannot be unfrozen.
				if(row > 0) {
					for(Node label : gridLabels.subList(row--, headerRows)) {
						label.getStyleClass().remove(FROZEN_ROW);
						labelGrid.add(label, 0, row);
						int col = 0;
						for(Label colData : gridDataMap.get(label)) {
							colData.getStyleClass().remove(FROZEN_ROW);
							mainGrid.add(colData, col++, row);
						}
						headerRows--;
						row++;
					}
				}
			}
	}
}
