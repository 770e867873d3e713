/*
 * Lists the open appointment slots of a chosen specialist, narrowed step by step: specialist, then
 * appointment type, then month calendars, then one day's slots. Specialist and type loads run on
 * background tasks that share a one-permit semaphore, so only one load is in progress at a time.
 * Each task also writes shared fields on its own thread before its completion handler updates the
 * controls. Broadcast messages for the shown specialist and day refresh the slot list unless the
 * selected slot itself caused the message. A popup generator can create new slots and triggers a
 * reload when it reports changes.
 */
package quasalor.admedfx.organizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;
import javafx.stage.Window;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.AppointmentOpenType;
import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.NonWorkDay;
import quasalor.admedfx.tables.OpenAppointmentsDay;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.broadcast.Message;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.StatusBar;
import quasalor.javafx.viewers.SelectionViewAbstract;

import others.schudt.fxcontrols.calendar.CalendarView;

/**
 * Lets the user pick a {@link Specialist}, an {@link AppointmentOpenType} and
 * a date to list the matching {@link AppointmentOpen open appointments}.<br><br>
 * Broadcast messages about open appointments refresh the list when the
 * selected specialist's day was changed elsewhere.<br><br>
 * The nested {@link AppointmentGenerator} control is used to generate
 * the {@link AppointmentOpen open appointments}.
 * @see javafx.fxml.FXMLLoader
 */
public class OpenAppointmentSelector
extends SelectionViewAbstract<Specialist, Appointment> {

	@FXML
	private BorderPane rootNode;
	@FXML
	private ComboBox<Specialist> speciaList;
	@FXML
	private ComboBox<AppointmentOpenType> aptType;
	@FXML
	private TilePane aptMonths;
	@FXML
	private ListView<AppointmentOpen> aptTimes;
	@FXML
	private Button generate;
	/**
	 * One permit. Each load task takes it in call() and gives it back in succeeded() or failed(),
	 * so a second load waits until the first has finished.
	 */
	private final Semaphore busyFlag = new Semaphore(1);
	/**
	 * Month key to the days with open slots. It is set by the type-loading task and read when that
	 * task builds the calendars.
	 */
	private Map<String, List<OpenAppointmentsDay>> openAptMths;
	/**
	 * Last day picked on a calendar, possibly null. Both onMessage and resetAppointmentList rely
	 * on it.
	 */
	private Date selectedDate;

	/**
	 * Listener registration runs on its own thread so that initialize does not wait on it. Any
	 * failure while loading the specialist list is ignored, leaving the combo box empty.
	 */
	@FXML
	void initialize() {
		// used to update the UI if changes are made elsewhere.
		new Thread(() -> VisionsMap.addMessageListener(
				new AppointmentOpen().getTopicID(), this::onMessage))
				.start();
		// the generator is only needed when Visions is not present.
		generate.setVisible(!Settings.getValue(
				Settings.BooleanValue.VISIONS_PRESENT));
		try {
			speciaList.setItems(FXCollections
					.observableList(VisionsMap.getAllDoctors()));
		} catch (final Exception ex) {
		}
	}

	/**
	 * The message data is split on ':' into specialist id, day and topic signature. The day is
	 * compared with java.sql.Date.toString(), which has the yyyy-mm-dd form. The refresh is posted
	 * with Platform.runLater because this listener may run off the FX thread. Nothing happens
	 * while the view is not in a scene.
	 */
	private void onMessage(final Message remote) {
		if (getView().getScene() == null) {
			return;
		}
		final String[] refreshed = remote.getMessageData().split(":");

		final Specialist userSpecialist = speciaList.getValue();
		if (userSpecialist != null
				&& userSpecialist.getId().trim().equals(refreshed[0])
				&& selectedDate != null
				&& new java.sql.Date(selectedDate.getTime()).toString().equals(refreshed[1])) {
			// When the signature matches the selected slot, the change came from this view's own
			// selection, so the list is left alone.
			final AppointmentOpen selectedApt = getSelectedItem();
			if (selectedApt != null && selectedApt.getTopicSignature()
					.equals(refreshed[2])) {
				// we have the msg origin so hold off for now.
			} else { // someone else edited this, refresh.
				Platform.runLater(() -> resetAppointmentList());
			}
		}
	}

	/**
	 * Does nothing until a specialist is chosen and the view is attached to a parent. The month
	 * calendars and the slot list are cleared before the types are fetched.
	 */
	@FXML
	private void handleSpecialistSelection() {
		final Specialist doctor = speciaList.getValue();
		if (doctor == null || rootNode.getParent() == null) {
			return;
		}
		StatusBar.startProgress();
		StatusBar.setText("Fetching appointment types:");
		getView().setCursor(Cursor.WAIT);
		aptMonths.getChildren().clear();
		aptTimes.getItems().clear();
		new Thread(new Task<List<AppointmentOpenType>>() {

			@Override
			public List<AppointmentOpenType> call() {
				// Blocks this background thread, not the FX thread, until any earlier load has
				// released the permit.
				busyFlag.acquireUninterruptibly();
				return doctor.getOpenAppointmentTypes();
			}

			@Override
			protected void succeeded() {
				final List<AppointmentOpenType> aptList = getValue();
				aptType.setItems(FXCollections.observableList(aptList));
				StatusBar.stopProgress();
				StatusBar.setText("Appointment types loaded.");
				getView().setCursor(Cursor.DEFAULT);
				// The permit is released before a type is chosen, so a type load started by that
				// choice can take it.
				busyFlag.release();
				// A single type is picked automatically. With several types, "Consultation" is
				// picked if one has that description; otherwise nothing is selected.
				if (aptList.size() == 1) {
					aptType.setValue(aptList.get(0));
				} else {
					/* Since there are many Types we set "Consultation" as
					 * the default. */
					aptList.stream()
							.filter(item -> item.getDescription()
									.equals("Consultation"))
							.findFirst()
							.ifPresent(consultItem -> aptType
									.setValue(consultItem));
				}
			}

			@Override
			protected void failed() {
				getView().setCursor(Cursor.DEFAULT);
				StatusBar.setText(getException().getMessage());
				StatusBar.stopProgress();
				busyFlag.release();
			}
		}).start();
	}

	/**
	 * Builds one small calendar per month that has open slots of the chosen type, on a background
	 * task. Nothing is done if no type is selected.
	 */
	@FXML
	private void handleTypeSelection() {
		CalendarView.clearMonthViewSelection();
		final AppointmentOpenType typeSelected = aptType.getValue();
		final Specialist doctor = speciaList.getValue();
		if (typeSelected != null) {
			StatusBar.startProgress();
			StatusBar.setText("Fetching open " + typeSelected + " appointments:");
			getView().setCursor(Cursor.WAIT);
			new Thread(new Task<List<Node>>() {
				// Non-working days per year, so the lookup is done once per year within one load.
				// It is emptied when the task ends.
				private Map<Integer, List<NonWorkDay>> nonWorkDaysCache = new HashMap<>();
				@Override
				public List<Node> call() {
					busyFlag.acquireUninterruptibly();
					openAptMths = doctor
							.getOpenAppointmentMonths(typeSelected.getDescription());
					final List<String> yearMthList =
							new ArrayList<>(openAptMths.keySet());
					// Keys are sorted as strings, which sets the order in which the calendars
					// appear.
					Collections.sort(yearMthList);
					return yearMthList.stream()
							.map(month -> createCalendar(month))
							.collect(Collectors.toList());
				}

				// The first open day of the month positions the calendar. Only days with open
				// slots are enabled. Non-working days that start in the same month are added to
				// the disabled dates.
				private Node createCalendar(final String month) {
					final Calendar cal = Calendar.getInstance();
					final Date day = openAptMths.get(month).get(0).getDay();
					cal.setTime(day);
					final CalendarView calView =
							new CalendarView(null, cal, false);
					calView.selectedDateProperty().addListener(
							(observable, oldValue, newValue) -> handleDateSelection(newValue));
					calView.getStylesheets().add("/styles/assignmentcalendarstyle.css");
					calView.setShowOtherMonthDays(false);
					calView.setMultiCalendarAware();
					calView.setScaleX(0.66);
					calView.setScaleY(0.66);
					calView.currentDateProperty().set(day);
					calView.setEnabledDates(
							openAptMths.get(month).stream()
							.map(openAptDay -> openAptDay.getDay())
							.collect(Collectors.toList()));

					// disable the specialist's non working days of this month.
					final int thisMth = cal.get(Calendar.MONTH);
					calView.getDisabledDates().addAll(
							nonWorkDaysCache.computeIfAbsent(
									cal.get(Calendar.YEAR),
									year -> 
										doctor.getNonWorkingDays(year, true))
							.stream()
							.filter(nonWorkDay -> nonWorkDay.getStartTime()
									.get(Calendar.MONTH) == thisMth)
							.map(nonWorkDay -> nonWorkDay.getStartTime().getTime())
							.collect(Collectors.toList()));
					// A Group's layout bounds include its children's scaling, so the tile pane
					// lays out the calendar at its shrunken 0.66 size.
					return new Group(calView);
				}

				@Override
				protected void succeeded() {
					aptTimes.getItems().clear();
					aptMonths.getChildren().setAll(getValue());
					StatusBar.stopProgress();
					StatusBar.setText("Open " + typeSelected + " appointments loaded.");
					getView().setCursor(Cursor.DEFAULT);
					nonWorkDaysCache.clear();
					busyFlag.release();
				}

				@Override
				protected void failed() {
					getView().setCursor(Cursor.DEFAULT);
					StatusBar.setText(getException().getMessage());
					StatusBar.stopProgress();
					nonWorkDaysCache.clear();
					busyFlag.release();
				}
			}).start();
		}
	}

	/**
	 * Stores the date even when it is null. The slot list is filled only when a specialist, a type
	 * and a date are all set; otherwise it is emptied.
	 */
	private void handleDateSelection(final Date newValue) {
		selectedDate = newValue;
		final AppointmentOpenType typeSelected = aptType.getValue();
		if (selectedDate != null && speciaList.getValue() != null
				&& typeSelected != null) {
			aptTimes.getItems()
					.setAll(speciaList.getValue()
							.getOpenAppointments(selectedDate,
									typeSelected.getDescription()));
		} else {
			aptTimes.getItems().clear();
		}
	}

	/**
	 * Looks up the matching appointment type by binary search on the sorted type list; with a
	 * negative index the generator receives a null type.
	 */
	@FXML
	private void handleGenerateAppointments() {
		// Defaults to the consultation type when none is selected.
		final String typeDescription = aptType.getValue() == null
				? "Consultation" : aptType.getValue().getDescription();
		final List<AppointmentType> typeList = VisionsMap
				.getAppointmentTypes(true);
		final int index = Collections.binarySearch(typeList, typeDescription);
		final AppointmentType type = index < 0 ? null : typeList.get(index);
		final AppointmentGenerator generator = FxmlBase
				.loadController(AppointmentGenerator.class);
		final DragableTitledPanePopup popup = new DragableTitledPanePopup(
				generator.getTitle(), generator.getView());

		// After slots are generated, the month calendars are rebuilt if the current type matches.
		// The whole specialist is reloaded if the generated type is not in the type list.
		generator.setEditorUpdateListener((data, updType) -> handleAppointmentsGeneratedFor(data));
		generator.setCloseListener(event -> popup.hide());
		generator.setData(speciaList.getValue(), type);

		// centres the popup over aptMonths and aligns it to the top
		final Point2D aptMthOrigin = aptMonths.localToScene(0.0, 0.0);
		final Scene scene = getView().getScene();
		final Window win = scene.getWindow();
		popup.setAutoHide(false);
		// shown once so that the size of the popup is known before positioning
		popup.show(win);
		popup.hide();
		// X centres the popup over aptMonths by adding window, scene and node offsets, plus half
		// the pane width, then subtracting half the popup width and 4.
		final double genWidth = generator.getView().getLayoutBounds().getWidth();
		final double xPos = win.getX() + scene.getX() + aptMthOrigin.getX()
				+ aptMonths.getWidth() / 2 - genWidth / 2 - 4;
		final double yPos = win.getY() + scene.getY() + aptMthOrigin.getY() - 1;
		// The Generate button stays disabled while the popup is open and is enabled again when it
		// closes.
		popup.setOnHidden(event -> generate.setDisable(false));
		popup.show(win, xPos, yPos);
		generate.setDisable(true);
	}

	private void handleAppointmentsGeneratedFor(final Object type) {
		if (type.equals(aptType.getValue())) {
			handleTypeSelection();
		} else if (!aptType.getItems().contains(type)) {
			handleSpecialistSelection();
		}
	}

	/**
	 * The specialist load is delayed by 150 ms rather than run at once. Slot selection and the
	 * slot list are cleared in either case.
	 */
	@Override
	public void setData(final Specialist doctor) {
		speciaList.setValue(doctor);
		if (doctor != null) {
			DelayedFx.runLater(150,
					() -> handleSpecialistSelection());
		}
		aptTimes.getSelectionModel().clearSelection();
		aptTimes.getItems().clear();
	}

	public ReadOnlyObjectProperty<AppointmentOpen> selectedItemProperty() {
		return aptTimes.getSelectionModel().selectedItemProperty();
	}

	public AppointmentOpen getSelectedItem() {
		return selectedItemProperty().get();
	}

	/**
	 * Reloads the slots for the stored date, for example after a slot was taken elsewhere.
	 */
	public void resetAppointmentList() {
		handleDateSelection(selectedDate);
	}

	@Override
	public String getTitle() {
		return "Open Appointment Selector";
	}

	@Override
	public Node getView() {
		return rootNode;
	}
}
