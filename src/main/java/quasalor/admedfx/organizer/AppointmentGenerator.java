package quasalor.admedfx.organizer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentNew;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.NumberField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;

/**
 * Generates open (bookable) appointment slots of one {@link AppointmentType} for a
 * {@link Specialist}: every slot length from the start to the end time, on the chosen days of the
 * week between two dates. Days the specialist does not work and times already taken by one of the
 * specialist's appointments are skipped. The listener is notified with the type generated.
 */
public class AppointmentGenerator extends NotifyingEditorData2<Specialist, AppointmentType> {

	@FXML
	private VBox rootNode;
	@FXML
	private Label specialistLabel, message;
	@FXML
	private ComboBox<AppointmentType> aptType;
	@FXML
	private DatePicker fromDate, toDate;
	/**
	 * Holds one CheckBox per day of the week, Monday first.
	 */
	@FXML
	private HBox weekDays;
	@FXML
	private NumberField startTime, endTime, slotLength;

	private Specialist doctor;

	@FXML
	void initialize() {
		aptType.setItems(FXCollections.observableList(VisionsMap.getAppointmentTypes(false)));
	}

	@Override
	public void setData(Specialist spec) {
		setData(spec, null);
	}

	/**
	 * The dates start on the day after the specialist's last busy day (today if none) and cover
	 * four weeks. A null type leaves the choice to the user.
	 */
	@Override
	public void setData(Specialist spec, AppointmentType type) {
		doctor = spec;
		specialistLabel.setText(spec == null ? "" : spec.toString());
		aptType.setValue(type);
		LocalDate start = LocalDate.now();
		if (spec != null) {
			Calendar last = spec.getLastAppointmentDate();
			LocalDate lastBusy = LocalDate.of(last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1, last.get(Calendar.DAY_OF_MONTH));
			if (lastBusy.isAfter(start)) start = lastBusy.plusDays(1);
		}
		fromDate.setValue(start);
		toDate.setValue(start.plusWeeks(4).minusDays(1));
		message.setText(null);
	}

	@Override
	public String getTitle() {
		return "Generate Open Appointments";
	}

	@Override
	public Node getView() {
		return rootNode;
	}

	/**
	 * The Generate button always has work to do; save() checks the choices.
	 */
	@Override
	public boolean isDirty() {
		return doctor != null;
	}

	@Override
	public EditorSaveResult save() {
		AppointmentType type = aptType.getValue();
		LocalDate from = fromDate.getValue(), to = toDate.getValue();
		Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
		for (int i = 0; i < weekDays.getChildren().size(); i++) {
			if (((CheckBox) weekDays.getChildren().get(i)).isSelected()) days.add(DayOfWeek.of(i + 1));
		}
		LocalTime start, end;
		try {
			start = LocalTime.of(startTime.getHourValue(), startTime.getMinuteValue());
			end = LocalTime.of(endTime.getHourValue(), endTime.getMinuteValue());
		} catch (RuntimeException ex) {
			message.setText("Times must be given as HH:MM.");
			return EditorSaveResult.ERROR;
		}
		int length = slotLength.getText().isBlank() ? 0 : slotLength.getIntValue();
		String problem = type == null ? "Choose an appointment type."
				: from == null || to == null || to.isBefore(from) ? "Choose the first and the last date."
				: days.isEmpty() ? "Choose at least one day of the week."
				: length < 1 || !start.plusMinutes(length).isAfter(start) || start.plusMinutes(length).isAfter(end)
					? "The slot length must fit between the start and end time."
				: null;
		if (problem != null) {
			message.setText(problem);
			return EditorSaveResult.ERROR;
		}
		int count = generate(doctor, type.getName(), from, to, days, start, end, length);
		StatusBar.setText(count + " open " + type.getName() + " appointments generated for " + doctor);
		notifyEditorUpdateListener(type, NotifyType.ADD);
		return EditorSaveResult.SAVED;
	}

	/**
	 * Adds one open appointment of the given length for every free slot from start until end,
	 * on each of the days between from and to (both included). Dates are generated in order, as
	 * AppointmentNew numbers a date's batch items consecutively.
	 *
	 * @return the number of appointments generated
	 */
	static int generate(Specialist spec, String type, LocalDate from, LocalDate to, Set<DayOfWeek> days,
			LocalTime start, LocalTime end, int length) {
		java.sql.Date firstDay = java.sql.Date.valueOf(from), lastDay = java.sql.Date.valueOf(to);
		Set<LocalDate> nonWorkDays = spec.getNonWorkingDays(firstDay, lastDay).stream()
				.map(nwd -> new java.sql.Date(nwd.getStartTime().getTimeInMillis()).toLocalDate())
				.collect(Collectors.toSet());

		SelectQuery takenQry = new SelectQuery(Appointment.class);
		takenQry.setQualifier(ExpressionFactory.matchExp("specialistInfo", spec));
		takenQry.andQualifier(ExpressionFactory.betweenExp("appointmentDate", firstDay, lastDay));
		takenQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		@SuppressWarnings("unchecked")
		List<Appointment> taken = spec.getObjectContext().performQuery(takenQry);

		int count = 0;
		for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
			if (!days.contains(day.getDayOfWeek()) || nonWorkDays.contains(day)) continue;
			final java.sql.Date sqlDay = java.sql.Date.valueOf(day);
			List<Appointment> dayTaken = taken.stream()
					.filter(apt -> sqlDay.equals(apt.getAppointmentDate()) && apt.getTimeFrom() != null)
					.collect(Collectors.toList());
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth(), start.getHour(), start.getMinute());
			for (LocalTime slot = start; !slot.plusMinutes(length).isAfter(end); slot = slot.plusMinutes(length)) {
				if (isFree(dayTaken, slot, slot.plusMinutes(length))) {
					// addToBatch moves the calendar on by the length.
					AppointmentNew.addToBatch(cal, length, spec, type);
					count++;
				} else {
					cal.add(Calendar.MINUTE, length);
				}
			}
		}
		if (count > 0) AppointmentNew.saveBatch();
		return count;
	}

	/**
	 * An appointment without an end time takes its start minute only.
	 */
	private static boolean isFree(List<Appointment> dayTaken, LocalTime from, LocalTime to) {
		for (Appointment apt : dayTaken) {
			LocalTime aptFrom = apt.getTimeFrom().toLocalTime();
			LocalTime aptTo = apt.getTimeTo() == null ? aptFrom.plusMinutes(1) : apt.getTimeTo().toLocalTime();
			if (aptFrom.isBefore(to) && aptTo.isAfter(from)) return false;
		}
		return true;
	}

	/**
	 * Fills the demo planner: every doctor gets open consultations on weekdays from a week before
	 * today to four weeks after it, and a few of those around today are booked for demo patients.
	 * Runs on a background thread at start in demo mode, before anyone has logged in, so the new
	 * records are stamped with the demo user the login offers. Failures are reported, not thrown,
	 * so the caller's other preloading still runs.
	 */
	public static void createForDemo() {
		try {
			if (VisionsMap.getCurrentUser() == null) VisionsMap.getUser("Demo");
			if (VisionsMap.getCurrentUser() != null) fillDemoPlanner();
		} catch (Exception ex) {
			System.err.println("Demo appointments not created: " + ex);
		}
	}

	private static void fillDemoPlanner() {
		List<AppointmentType> types = VisionsMap.getAppointmentTypes(false);
		List<Specialist> doctors = VisionsMap.getAllDoctors();
		if (types.isEmpty() || doctors.isEmpty()) return;
		String type = types.stream().map(AppointmentType::getName)
				.filter("Consultation"::equals).findFirst().orElse(types.get(0).getName());
		SelectQuery ptQry = new SelectQuery(Patient.class);
		ptQry.setFetchLimit(20);
		@SuppressWarnings("unchecked")
		List<Patient> patients = doctors.get(0).getObjectContext().performQuery(ptQry);

		LocalDate today = LocalDate.now();
		Set<DayOfWeek> weekDays = EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY);
		int nextPatient = 0;
		for (Specialist spec : doctors) {
			generate(spec, type, today.minusWeeks(1), today.plusWeeks(4), weekDays,
					LocalTime.of(8, 0), LocalTime.of(16, 0), 30);
			if (patients.isEmpty()) continue;
			// Three bookings a day, from two days before today to two days after it.
			for (LocalDate day = today.minusDays(2); !day.isAfter(today.plusDays(2)); day = day.plusDays(1)) {
				List<AppointmentOpen> open = spec.getOpenAppointments(java.sql.Date.valueOf(day), type).stream()
						.filter(slot -> slot.getClient_id() == null).collect(Collectors.toList());
				for (int i = 1; i < open.size() && i < 10; i += 3) {
					AppointmentOpen slot = open.get(i);
					slot.setClient_id(patients.get(nextPatient++ % patients.size()).getPatientNo());
					slot.save();
				}
			}
		}
	}
}
