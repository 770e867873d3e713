/*
 * Drives a one-day appointment view for a chosen specialist. Month tabs, day-of-month tabs and the
 * date field are kept in step by one shared listener, which rewrites the shared calendar and
 * reloads that day. Appointments are fetched on a background thread, and a sequence counter drops
 * results from loads that a newer one has replaced. Day tabs are styled as weekday, weekend or
 * non-working day; the non-working marks come from the selected specialist and are rebuilt after
 * each weekend pass. The specialist pane header shows the name, with print, refresh and shuffler
 * icons pushed to the right by a bound gap.
 */
package quasalor.admedfx.organizer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import quasalor.admedfx.tables.AgendaAppointment;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.jfxtras.control.Agenda;

public class DayPlanner extends AgendaItemButtons {

	@FXML   private BorderPane   				centerBP;
	@FXML	private TabPane						mthTabs;
	@FXML	private TabPane						dayTabs;
	
	/**
	 * Used both by the date field and for the date heading of the printed report.
	 */
	private final DateFormat dateDisplay = new SimpleDateFormat("EEE, dd MMM yyyy");
	
	/**
	 * This is the date field's own calendar object, so moving it here also moves the calendar the
	 * field shows; year holds the last year seen, so the listener can tell when the year changed.
	 */
	private Calendar 	cal;
	private int			year;
	
	@FXML	private TitledPane 					specialistPane;
	@FXML	private ListView<Specialist>		speciaListView;
	
	/**
	 * Bold title width plus padding; it is part of the graphic-gap binding, so setting it
	 * re-spaces the header without rebinding.
	 */
	private final SimpleDoubleProperty titleLen = new SimpleDoubleProperty(600d);
	
	private HBox 					iconBox;
	
	/**
	 * Incremented for each load; a task applies its result only if this still equals the value it
	 * started with.
	 */
	private long					appointmentLoadSeq;
	
	/**
	 * Each day tab carries exactly one of these three classes; markWeekends assigns them and
	 * markNonWorkDays swaps weekday for non-work.
	 */
	private final String NON_WORK_DAY = "nonworkdaytabs";
	private final String WEEK_END = "weekendtabs";
	private final String WEEK_DAY = "weekdaytabs";
	
	// Initializes all the non-FXML bits after everything else is set up.
	@Override
	protected void initialize() {
		
		cal		= dateFld.getCalendarView().getCalendar();
		
		year	= cal.get(Calendar.YEAR);
		// Lenient mode lets the listener set day 31 in a shorter month and have it roll into the
		// next month instead of throwing.
		cal.setLenient(true);

		dateFld.setDateFormat(dateDisplay);
		dateFld.getCalendarView().setDefaultViewToEra();
		dateFld.setSelectedDate(cal.getTime());
		dateFld.setDateAlignment(Pos.CENTER);
				
		createMonthTabs();
		createDayTabs();
		
		// One instance serves all three sources so its busy flag blocks the re-entrant events
		// caused by its own tab and date updates.
		DateChangeListener dteChgListener = new DateChangeListener();
		mthTabs.getSelectionModel().selectedIndexProperty().addListener(dteChgListener);
		dayTabs.getSelectionModel().selectedIndexProperty().addListener(dteChgListener);
		dateFld.selectedDateProperty().addListener(dteChgListener);

		days2Display = 1;
		final int startHour = Settings.getValue(Settings.IntValue.DAY_PLANNER_START);
		final int endHour = Settings.getValue(Settings.IntValue.DAY_PLANNER_END);
		// Shows a single day, with the hour range taken from settings.
		appTable = new Agenda(days2Display, startHour, endHour);
		appTable.setOnAppointmentContextMenuRequested(getActivityInfoInstance());
		appTable.setCreateAppointmentCallback((Agenda.CalendarRange range) -> createAppointmentCallback(range), Agenda.CreateOn.DOUBLE_CLICK);
		appTable.selectedAppointments().addListener((ListChangeListener) (ListChangeListener.Change changedAppointments) -> {
			showHideResizeIndicator(changedAppointments);
		});
		appTable.setOnMouseEnteredItem((MouseEvent event) -> {
			showAgendaItemButtons(event);
		});
		appTable.setOnMouseExitedItem((MouseEvent event) -> {
			hideAgendaItemButtons(event);
		});
		appTable.setOnAction((ActionEvent event) -> {
			handleAppointmentSelection(event);
		});
		appTable.setShowDayTextTitle(false);
		appTable.setDisplayedCalendar(cal);
		configureAgendaItemButtons();

		centerBP.setCenter(appTable);
		
		speciaListView.getSelectionModel().selectedItemProperty().addListener(
				(ChangeListener<Specialist>)(ObservableValue<? extends Specialist> observable, Specialist oldValue, Specialist newValue) -> {
			handleSpecialistSelection(observable, oldValue, newValue);
		});
		// Built once and installed as the specialist pane's graphic on the first non-null
		// selection.
		iconBox = new HBox(4.0, configureShufflerIcon(),
								configurePrintIcon(),
								configureRefreshIcon());
		specialistPane.setContentDisplay(ContentDisplay.RIGHT);
	}

	/**
	 * Release and click both reach the handler, which acts only on click but consumes both.
	 */
	private Node configurePrintIcon() {
		
		ImageView print = IconManager.getIconFor(IconManager.IconType.PRINT);
		 Tooltip.install(print, new Tooltip("Print"));
		 PrintMouseHandler printHandler = new PrintMouseHandler();
		 print.setOnMouseReleased(printHandler);
		 print.setOnMouseClicked(printHandler);
		 GlowHandler glowHandler = new GlowHandler();
		 print.setOnMouseEntered(glowHandler);
		 print.setOnMousePressed(glowHandler);
		 print.setOnMouseExited(glowHandler);
		 
		return print;
	}
	
	private Node configureRefreshIcon() {
		
		ImageView refresh = IconManager.getIconFor(IconManager.IconType.REFRESH);
		 Tooltip.install(refresh, new Tooltip("Refresh"));
		 EventHandler<MouseEvent> refreshHandler = (MouseEvent event) -> {
			 refreshAction(event);
		 };
		 refresh.setOnMouseReleased(refreshHandler);
		 refresh.setOnMouseClicked(refreshHandler);
		 GlowHandler glowHandler = new GlowHandler();
		 refresh.setOnMouseEntered(glowHandler);
		 refresh.setOnMousePressed(glowHandler);
		 refresh.setOnMouseExited(glowHandler);
		 
		return refresh;
	}
	
	private Node configureShufflerIcon() {
		
		Button shuffler = new Button(
				null,
				IconManager.getIconFor(IconManager.IconType.ORDERED_LIST));

		// Disabled when a date is selected and it is not later than the current instant, so past
		// dates and earlier today stay disabled; with no date, the isNotNull test is false and the
		// button is enabled.
		shuffler.disableProperty()
				.bind(Bindings.isNotNull(dateFld.selectedDateProperty())
						.and(Bindings.createBooleanBinding(() -> {
							return !dateFld.getSelectedDate()
									.after(new Date(System.currentTimeMillis()));
						}, dateFld.selectedDateProperty())));

		final String tipText = "Rearrange selected appointments";
		Tooltip.install(shuffler, new Tooltip(tipText));
		
		shuffler.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		
		shuffler.setOnAction((ActionEvent event) -> {
			showAppointmentShuffler(cal);
		});
		
		shuffler.getStyleClass().add("agenda-item-button");
		shuffler.setStyle("-fx-font-weight: bold;");
		shuffler.setPickOnBounds(true);
		final GlowHandler glowHandler = new GlowHandler();
		shuffler.setOnMouseEntered(glowHandler);
		shuffler.setOnMousePressed(glowHandler);
		shuffler.setOnMouseExited(glowHandler);
		
		// A disabled control shows no tooltip, so the wrapper carries a second copy that still
		// shows while the button is disabled.
		StackPane sp = new StackPane(shuffler);
		Tooltip.install(sp, new Tooltip(tipText));
		
		// Presses on the disabled button are consumed here so they do not bubble to the enclosing
		// header.
		sp.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
			if (shuffler.isDisabled()) {
				event.consume();
			}
		});
		
		return sp;
	}
	
	private void createMonthTabs() {
		// getDisplayNames maps name to month number; the TreeMap orders the tabs by number, so tab
		// index equals Calendar.MONTH. When the map is null no tabs are set, yet the select below
		// still runs.
		final Map<String, Integer> mthMap = cal.getDisplayNames(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
		if (mthMap != null) {
			TreeMap<Integer, Tab> mthOrder = new TreeMap<>();
			mthMap.forEach((mthName, mthNo) -> mthOrder.put(mthNo, new Tab(mthName)));
			mthTabs.getTabs().setAll(mthOrder.values());
		}
		mthTabs.getSelectionModel().select(cal.get(Calendar.MONTH));
	}
	
	private void createDayTabs() {
		// Tab index is always day of month minus one; the listener relies on this mapping.
		for (int day = 1; day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			dayTabs.getTabs().add(new Tab(day + ""));
		}
		dayTabs.getSelectionModel().select(cal.get(Calendar.DAY_OF_MONTH) - 1);
		markWeekends();
	}
	
	/**
	 * Finds the Sunday of the current week, then walks every day comparing its distance to that
	 * reference. Example: the 10th is a Wednesday, so dow 3 gives weekStart 7. Before day 7,
	 * distance mod 7 is 1 for Saturday the 6th and 6 for Monday the 1st. At day 7 the reference
	 * drops to Saturday the 6th, so the 13th (7 → 0) and the 14th (8 → 1) are weekend.
	 */
	private void markWeekends() {
		final int mthDays = dayTabs.getTabs().size();
		final int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
		final int dom = cal.get(Calendar.DAY_OF_MONTH);
		int weekStart = dom - dow;
		// If the week's Sunday falls in the previous month, the next Sunday is used: Thursday the
		// 2nd gives −2 + 7 = 5.
		if (weekStart < 1) {
			weekStart += 7;
		}
		for (int day = 1; day <= mthDays; day++) {
			final Tab tab = dayTabs.getTabs().get(day - 1);
			final ObservableList<String> tabStyles = tab.getStyleClass();
			// Clearing all three classes and tooltips also wipes non-working marks, so
			// markNonWorkDays must run afterwards.
			tabStyles.removeAll(WEEK_DAY, WEEK_END, NON_WORK_DAY);
			// Runs at most once; moving the reference back to Saturday keeps the Saturday and
			// Sunday distances at 0 or 1 mod 7.
			if (day == weekStart) {
				weekStart--;
			}
			if ((Math.abs(day - weekStart) % 7) <= 1) {
				tabStyles.add(WEEK_END);
			} else {
				tabStyles.add(WEEK_DAY);
			}
			tab.setTooltip(null);
		}
	}
	
	/**
	 * Does nothing without a selected specialist. Each non-working day is matched by its start
	 * date within the displayed month.
	 */
	private void markNonWorkDays() {
		final int month = cal.get(Calendar.MONTH);
		final ObservableList<Tab> tabs = dayTabs.getTabs();
		final Specialist spec = getSelectedSpecialist();
		if (spec == null) {
			return;
		}
		spec.getNonWorkingDays(cal.get(Calendar.YEAR), true).stream()
				.filter(nwd -> nwd.getStartTime().get(Calendar.MONTH) == month)
				.forEach(nwd -> {
			final Tab day = tabs.get(nwd.getStartTime().get(Calendar.DAY_OF_MONTH) - 1);
			// Only weekday-styled tabs change class; a weekend tab keeps its style but still gets
			// the description tooltip.
			day.getStyleClass().replaceAll(style -> style == WEEK_DAY ? NON_WORK_DAY : style);
			day.setTooltip(new Tooltip(nwd.getDescription()));
		});
	}
	
	/**
	 * Reload runs only on click; the release event is consumed too.
	 */
	private void refreshAction(MouseEvent ME) {

		if (ME.getEventType() == MouseEvent.MOUSE_CLICKED) {
			setAppointmentListTo(dateFld.getSelectedDate());
			StatusBar.setText("Appointment List Refreshed.");
		}
		ME.consume();
	}
	
	@Override
	public String getTitle() {
		return "Organizer";
	}

	@Override
	public void setData(final User pcUser) {
		
		// The doctor list is loaded only on the first call; later calls reuse it.
		if (speciaListView.getItems().isEmpty()) {
			speciaListView.setItems(FXCollections.observableList(VisionsMap.getAllDoctors()));
		}
		if ((pcUser != null) && pcUser.isDoctor()) {
			String userID = pcUser.getId();
			speciaListView.getItems().stream()
					.filter((spec) -> { return spec.getId().equals(userID); })
					.findFirst()
					.ifPresent(spec -> { speciaListView.getSelectionModel().select(spec); });
		} else if (speciaListView.getItems().size() == 1) {
			speciaListView.getSelectionModel().selectFirst();
		} else {
			// Unbinding the gap makes the next selection reinstall the icon box and rebind it.
			specialistPane.graphicTextGapProperty().unbind();
			speciaListView.getSelectionModel().clearSelection();
			specialistPane.setText("Select a Specialist:");
			specialistPane.setExpanded(true);
			specialistPane.setGraphic(null);
		}
	}

	// Fill Appointment Display Area with Selected day's Appointments
	@Override
	protected void setAppointmentListTo(final Date dayt) {

		// The refresh time is stamped even when there is no specialist and nothing loads.
		lastRefresh = Instant.now();
		if (getSelectedSpecialist() == null) 
			return;
		
		final long loadSeq = ++appointmentLoadSeq;
		final Specialist specialist = getSelectedSpecialist();
		Task task = new Task<List<AgendaAppointment>>() {
			@Override 
			public List<AgendaAppointment> call() {
				return specialist.getAppointmentsFor(new java.sql.Date(dayt.getTime()));
			}
			@Override
			protected void succeeded() {
				// succeeded and failed run on the JavaFX application thread; a result from a
				// superseded load is dropped so an older, slower query cannot overwrite a newer
				// day.
				if (loadSeq != appointmentLoadSeq) {
					return;
				}
				Calendar display = Calendar.getInstance();
				display.setTime(dayt);
				appTable.setDisplayedCalendar(display);
				appTable.appointments().setAll(getValue());
			}
			@Override
			protected void failed() {
				// The stack trace is printed even for superseded loads; only the current load
				// clears the view.
				getException().printStackTrace();
				if (loadSeq != appointmentLoadSeq) {
					return;
				}
				appTable.appointments().clear();
				StatusBar.setText("Appointment List could not be loaded.");
			}
		};
		new Thread(task, "DayPlanner.setAppointmentListTo").start();
	}

	@FXML
	private void handleSpecialistClick(MouseEvent ME) {
		// A primary double click collapses the list.
		if (ME.isPrimaryButtonDown() && (ME.getClickCount() > 1)) {
			specialistPane.setExpanded(false);
		}
	}

	private void handleSpecialistSelection(ObservableValue<? extends Specialist> ob, 
			Specialist oldSpec, Specialist newSpec) {

		// A cleared selection leaves the header and tabs as setData set them.
		if (newSpec == null) {
            return;
        }
		specialistPane.setText(newSpec.getFormalName());
		setAppointmentListTo(dateFld.getSelectedDate());
		
		Text titleText = new Text(specialistPane.getText());
		titleText.setFont(Font.font(specialistPane.getFont().getName(), FontWeight.BOLD, 13d));
		// Measures the title in bold 13 pt and adds 39 for header padding; the bound gap becomes
		// pane width minus this minus the icon box width.
		titleLen.set(titleText.getBoundsInLocal().getWidth() + 39d);
		
		if (!specialistPane.graphicTextGapProperty().isBound()) {
			specialistPane.setGraphic(iconBox);
			// The binding is made only once, after the delay; later selections only update
			// titleLen.
			DelayedFx.runLater(9L, () ->
					specialistPane.graphicTextGapProperty().bind(
							specialistPane.widthProperty().subtract(
									titleLen.add(iconBox.widthProperty()))));
		}
		// The previous specialist's non-work marks are turned back into weekday marks before the
		// new specialist's are applied.
		dayTabs.getTabs().forEach((tab) -> {
			tab.getStyleClass().replaceAll((style) -> {
				return style == NON_WORK_DAY ? WEEK_DAY : style;
			});
			tab.setTooltip(null);
		});
		markNonWorkDays();
	}
	
	@Override
	protected Specialist getSelectedSpecialist() {
		return speciaListView.getSelectionModel().getSelectedItem();
	}
	
	/**
	 * On click, asks for a time window and prints the selected specialist's appointments for the
	 * date-field day that fall inside it.
	 */
	private class PrintMouseHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent ME) {
			if (ME.getEventType() == MouseEvent.MOUSE_CLICKED) {
				PrintPromptView prompt = new PrintPromptView();
				Action response = DialogWrapper.showCustomDialog(
						DayPlanner.this.getView().getScene().getWindow(),
						prompt.getView(), "Day Planner Report",
						DialogType.NO_ICON, DialogWrapper.OK_CANCEL);
				if (response == DialogAction.OK) {
					// Appointments are fetched again here, on the event thread, not taken from the
					// displayed agenda.
					java.sql.Date sqlDate = new java.sql.Date(DayPlanner.this.dateFld.getSelectedDate().getTime());
					List<AgendaAppointment> aptLst = 
							DayPlanner.this.getSelectedSpecialist().getAppointmentsFor(sqlDate);
					int start = findFirstAppointment(aptLst, prompt.getStartTime());
					int end = findLastAppointment(aptLst, prompt.getEndTime());
					// A window given backwards is reordered, so start and end form a valid subList
					// range.
					if (end < start) {
						int swap = start;
						start = end;
						end = swap;
					}
					// Example: 9:00–9:30, 10:00–10:30 and 11:00–11:30 with window 600 to 660 give
					// start 1 and end 2, leaving only the 10:00 appointment.
					if ((start > 0) || (end < aptLst.size())) {
						aptLst = aptLst.subList(start, end);

					}
					// An empty list prints nothing; with no appointments both indexes are 0, so no
					// subList is taken.
					if (aptLst.size() > 0) {
						new SwingDayPlannerPrint(DayPlanner.this.getSelectedSpecialist(), aptLst, 
								DayPlanner.this.dateDisplay.format(sqlDate), prompt.getCodeDisplay())
								.print();
					}
				}
				// The prompt is disposed whether the dialog ends in OK or cancel.
				prompt.dispose();
			}
			ME.consume();
		}

		/**
		 * Get index of first appointment starting at or after specified time
		 */
		private int findFirstAppointment(final List<AgendaAppointment> aptList,
						final double startTime) {
			
			for (int aptNo = 0; aptNo < aptList.size(); aptNo++) {
				final Calendar aptStart = aptList.get(aptNo).getStartTime();
				final int aptHr = aptStart.get(Calendar.HOUR_OF_DAY);
				final int aptMin = aptStart.get(Calendar.MINUTE);
				// Start is turned into minutes past midnight before being compared with the
				// prompt's start time.
				if (((aptHr * 60) + aptMin) >= startTime) {
					return aptNo;
				}
			}
			
			// If no appointment starts late enough, the range starts at index 0.
			return 0;
		}

		/**
		 * Get index just past the last appointment ending at or before specified time
		 */
		private int findLastAppointment(final List<AgendaAppointment> aptList,
						final double endTime) {
			
			for (int aptNo = (aptList.size() - 1); aptNo >= 0; aptNo--) {
				final Calendar aptEnd = aptList.get(aptNo).getEndTime();
				final int aptHr = aptEnd.get(Calendar.HOUR_OF_DAY);
				final int aptMin = aptEnd.get(Calendar.MINUTE);
				if (((aptHr * 60) + aptMin) <= endTime) {
					return aptNo + 1;
				}
			}
			
			// If no appointment ends early enough, the end index covers the whole list.
			return aptList.size();
		}
	}

	private class DateChangeListener implements ChangeListener<Object> {
		
		private boolean busy = false;
		
		@Override
		public void changed(ObservableValue<? extends Object> observable, 
				Object oldValue, Object newValue) {
			
			// Tab selections and setSelectedDate below fire this listener again; the flag makes
			// those nested calls return at once.
			if (busy) {
				return;
			}
			busy = true;
			// A Date value can only come from the date field; tab sources send index numbers.
			if (newValue instanceof Date) {
				cal.setTime((Date) newValue);
				adjustNumberOfDayTabsForMonth();
				mthTabs.getSelectionModel().select(cal.get(Calendar.MONTH));
				dayTabs.getSelectionModel().select(cal.get(Calendar.DAY_OF_MONTH) - 1);
				if (year != cal.get(Calendar.YEAR)) {
					year = cal.get(Calendar.YEAR);
					adjustNumberOfMonthsForYear();
				}
			} else {
				final int selectedMonth = mthTabs.getSelectionModel().getSelectedIndex();
				final int selectedDay = dayTabs.getSelectionModel().getSelectedIndex();
				// Builds the date from the tab indexes; a day beyond the month rolls forward
				// because the calendar is lenient.
				cal.set(year, selectedMonth, selectedDay + 1);
				// A selectedIndexProperty's bean is its selection model, which identifies a
				// month-tab change.
				if (((ReadOnlyProperty) observable).getBean() == mthTabs.getSelectionModel()) {
					// Example: day 31 selected and April chosen rolls to May 1; going back 3 days
					// gives April 28, which becomes the selected day tab.
					if (cal.get(Calendar.MONTH) > selectedMonth) {
						cal.add(Calendar.DAY_OF_MONTH, -3);
						dayTabs.getSelectionModel().select(cal.get(Calendar.DAY_OF_MONTH) - 1);
					}
					adjustNumberOfDayTabsForMonth();
				}
				// This fires the listener again, but the busy flag absorbs it.
				dateFld.setSelectedDate(cal.getTime());
			}
			setAppointmentListTo(dateFld.getSelectedDate());
			busy = false;
		}

		private void adjustNumberOfDayTabsForMonth() {
			int dayCount = dayTabs.getTabs().size();
			int mthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (dayCount <= mthDays) {
				// Appends numbered tabs: with 28 tabs and 31 days the post-increment adds "29",
				// "30" and "31".
				while (dayCount++ < mthDays) {
					dayTabs.getTabs().add(new Tab("" + dayCount));
				}
			} else {
				ObservableList<Tab> days = dayTabs.getTabs();
				int selectedDay = cal.get(Calendar.DAY_OF_MONTH) - 1;
				// Moves the new last day's tab to the end, then drops the extras. Example, 31 tabs
				// to 28: the tab "28" moves from index 27 to the end, and indexes 27–29
				// ("29"–"31") are removed, leaving "28" at index 27. It is reselected when it is
				// the current day.
				days.add(days.remove(--mthDays));
				days.remove(mthDays, dayCount - 1);
				if (selectedDay == mthDays) {
					dayTabs.getSelectionModel().select(selectedDay);
				}
			}
			markWeekends();
			markNonWorkDays();
		}
		
		/**
		 * Adds tabs labelled with numbers, not month names, when the year has more months than
		 * there are tabs, and trims extras otherwise.
		 */
		private void adjustNumberOfMonthsForYear() {
			final int totMonths = cal.getActualMaximum(Calendar.MONTH) + 1;
			int mthCount = mthTabs.getTabs().size();
			if (mthCount <= totMonths) {
				while (mthCount++ < totMonths) {
					mthTabs.getTabs().add(new Tab("" + mthCount));
				}
			} else {
				mthTabs.getTabs().remove(totMonths, mthCount);
			}
		}
	}
}
