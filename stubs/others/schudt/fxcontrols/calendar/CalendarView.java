/*
 * Stand-in for the CalendarView of Christian Schudt's JavaFX calendar (the customised copy this
 * project had), written from its callers in this project and from the first commit's DatePane and
 * DateAnnotation. A header (previous, title, next) over one of three DatePane views: the month
 * (week-day titles and a 6 x 7 day grid), the year (12 months) and the era (20 years); clicking
 * the title goes up a level, clicking a month or year goes down. The calendar's time follows
 * calendarDate, the date whose month is shown, as DatePane expects; a selected date is shown too.
 * Style classes: calendar-view, calendar-header, calendar-title, calendar-nav, month-view,
 * year-view, era-view, weekday-title, calendar-cell, day-cell, other-month, weekend, current-date,
 * selected-date, plus the style class of a DateAnnotation on its day (its note is the tooltip).
 */
package others.schudt.fxcontrols.calendar;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class CalendarView extends VBox {

    /** The views marked by setMultiCalendarAware; weakly held, so replaced calendars can go. */
    private static final Set<CalendarView> MULTI_VIEWS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** The date whose month (year, era) is shown. The calendar's time follows it. */
    final ObjectProperty<Date> calendarDate = new SimpleObjectProperty<>(this, "calendarDate");
    private final ObjectProperty<Calendar> calendar = new SimpleObjectProperty<>(this, "calendar");
    private final ObjectProperty<Locale> locale = new SimpleObjectProperty<>(this, "locale");
    private final ObjectProperty<Date> selectedDate = new SimpleObjectProperty<>(this, "selectedDate");
    private final ObjectProperty<Date> currentDate = new SimpleObjectProperty<>(this, "currentDate", new Date());
    private final BooleanProperty showOtherMonthDays = new SimpleBooleanProperty(this, "showOtherMonthDays", true);
    private final ObservableList<Date> disabledDates = FXCollections.observableArrayList();
    private final ObservableList<DateAnnotation> annotatedDates = FXCollections.observableArrayList();
    /** Null: every day may be picked; otherwise only these (less the disabled ones). */
    private List<Date> enabledDates;
    private boolean eraDefault;
    /** Run after a day is clicked (DatePicker closes its popup with it). */
    Runnable onDayPicked;

    private final Button titleButton = new Button();
    private final StackPane body = new StackPane();
    private MonthView monthView;
    private YearView yearView;
    private EraView eraView;
    private DatePane shown;

    public CalendarView() {
        this(null, null, false);
    }

    /**
     * @param loc the locale of the names, the default one when null
     * @param cal the calendar to work with; its time gives the month shown first
     * @param showTodayButton adds a "Today" button below the days
     */
    public CalendarView(Locale loc, Calendar cal, boolean showTodayButton) {
        getStyleClass().add("calendar-view");
        locale.set(loc == null ? Locale.getDefault() : loc);
        calendar.set(cal == null ? Calendar.getInstance(locale.get()) : cal);
        calendarDate.set(calendar.get().getTime());
        // Registered before the views, so the calendar has moved before they redraw.
        calendarDate.addListener((ov, oldDate, newDate) -> {
            if (newDate != null) getCalendar().setTime(newDate);
        });
        selectedDate.addListener((ov, oldDate, newDate) -> {
            if (newDate != null && !newDate.equals(calendarDate.get())) calendarDate.set(newDate);
            else monthView.updateContent();
        });
        currentDate.addListener((ov, oldDate, newDate) -> {
            if (newDate != null && !newDate.equals(calendarDate.get())) calendarDate.set(newDate);
            else monthView.updateContent();
        });

        monthView = new MonthView(this);
        yearView = new YearView(this);
        eraView = new EraView(this);

        InvalidationListener redraw = o -> monthView.updateContent();
        showOtherMonthDays.addListener(redraw);
        disabledDates.addListener(redraw);
        annotatedDates.addListener(redraw);
        locale.addListener(o -> {
            monthView.updateContent();
            yearView.updateContent();
            eraView.updateContent();
        });

        Button prev = new Button("<");
        Button next = new Button(">");
        prev.getStyleClass().add("calendar-nav");
        next.getStyleClass().add("calendar-nav");
        prev.setOnAction(e -> move(-1));
        next.setOnAction(e -> move(1));
        titleButton.getStyleClass().add("calendar-title");
        titleButton.setMaxWidth(Double.MAX_VALUE);
        titleButton.setOnAction(e -> show(shown == monthView ? yearView : eraView));
        BorderPane header = new BorderPane(titleButton, null, next, null, prev);
        header.getStyleClass().add("calendar-header");
        BorderPane.setAlignment(titleButton, Pos.CENTER);
        BorderPane.setAlignment(prev, Pos.CENTER);
        BorderPane.setAlignment(next, Pos.CENTER);

        VBox.setVgrow(body, Priority.ALWAYS);
        getChildren().addAll(header, body);
        if (showTodayButton) {
            Button today = new Button("Today");
            today.setMaxWidth(Double.MAX_VALUE);
            today.setOnAction(e -> dayClicked(startOfDay(new Date())));
            getChildren().add(today);
        }
        setSpacing(4);
        show(monthView);
    }

    // ------------------------------------------------------------ views

    private void show(DatePane pane) {
        shown = pane;
        body.getChildren().setAll(pane);
        titleButton.textProperty().bind(pane.titleProperty());
        titleButton.setDisable(pane == eraView);
    }

    /** Shows the default view: the era view after setDefaultViewToEra, else the month view. */
    void showDefaultView() {
        show(eraDefault ? eraView : monthView);
    }

    private void move(int step) {
        Calendar cal = (Calendar) getCalendar().clone();
        cal.setTime(calendarDate.get());
        if (shown == monthView) cal.add(Calendar.MONTH, step);
        else cal.add(Calendar.YEAR, shown == yearView ? step : step * EraView.YEARS);
        calendarDate.set(cal.getTime());
    }

    /** Shows the given year and month (month -1 keeps the month) in the next view down. */
    private void drillDown(int year, int month) {
        Calendar cal = (Calendar) getCalendar().clone();
        cal.setTime(calendarDate.get());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        if (month >= 0) cal.set(Calendar.MONTH, month);
        calendarDate.set(cal.getTime());
        show(month >= 0 ? monthView : yearView);
    }

    private void dayClicked(Date day) {
        // The other month views lose their selection first, so their listeners see the null
        // before this view's listeners see the new date.
        if (MULTI_VIEWS.contains(this)) {
            List<CalendarView> others;
            synchronized (MULTI_VIEWS) {
                others = new ArrayList<>(MULTI_VIEWS);
            }
            for (CalendarView view : others)
                if (view != this) view.selectedDate.set(null);
        }
        selectedDate.set(day);
        if (onDayPicked != null) onDayPicked.run();
    }

    Date startOfDay(Date date) {
        Calendar cal = (Calendar) getCalendar().clone();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** A number naming the day of the date in the calendar's time zone. */
    private static int dayKey(Calendar cal, Date date) {
        cal.setTime(date);
        return cal.get(Calendar.YEAR) * 400 + cal.get(Calendar.DAY_OF_YEAR);
    }

    private Set<Integer> dayKeys(Calendar cal, List<Date> dates) {
        Set<Integer> keys = new HashSet<>();
        for (Date date : dates)
            if (date != null) keys.add(dayKey(cal, date));
        return keys;
    }

    // ------------------------------------------------------------ public API

    public ObjectProperty<Date> selectedDateProperty() {
        return selectedDate;
    }

    public Date getSelectedDate() {
        return selectedDate.get();
    }

    public void setSelectedDate(Date date) {
        selectedDate.set(date);
    }

    /** The day marked as current (today unless set); setting it shows its month. */
    public ObjectProperty<Date> currentDateProperty() {
        return currentDate;
    }

    public ObjectProperty<Calendar> calendarProperty() {
        return calendar;
    }

    public Calendar getCalendar() {
        return calendar.get();
    }

    public ObjectProperty<Locale> localeProperty() {
        return locale;
    }

    public void setShowOtherMonthDays(boolean show) {
        showOtherMonthDays.set(show);
    }

    public boolean getShowOtherMonthDays() {
        return showOtherMonthDays.get();
    }

    /** Only these days may be picked (null: all days); disabled dates stay disabled. */
    public void setEnabledDates(List<Date> dates) {
        enabledDates = dates == null ? null : new ArrayList<>(dates);
        monthView.updateContent();
    }

    public ObservableList<Date> getDisabledDates() {
        return disabledDates;
    }

    public ObservableList<DateAnnotation> getAnnotatedDates() {
        return annotatedDates;
    }

    /** Marks this view as one of several month views on one screen: a day picked in one of them
     *  clears the selection of the others. */
    public void setMultiCalendarAware() {
        MULTI_VIEWS.add(this);
    }

    /** Clears the selection of every multi-calendar-aware view, so the same day can be picked
     *  again. */
    public static void clearMonthViewSelection() {
        List<CalendarView> views;
        synchronized (MULTI_VIEWS) {
            views = new ArrayList<>(MULTI_VIEWS);
        }
        for (CalendarView view : views)
            view.selectedDate.set(null);
    }

    /** Starts at the era (years) view, now and whenever a DatePicker opens it: the user picks a
     *  year, then a month, then a day. */
    public void setDefaultViewToEra() {
        eraDefault = true;
        show(eraView);
    }

    // ------------------------------------------------------------ the views

    /** The week-day titles and 6 weeks of day cells of calendarDate's month. */
    private static final class MonthView extends DatePane {
        private Label[] dayNames;
        private Button[] days;

        MonthView(CalendarView view) {
            super(view);
        }

        @Override
        protected void buildContent() {
            getStyleClass().setAll("month-view");
            dayNames = new Label[7];
            days = new Button[42];
            for (int col = 0; col < 7; col++) {
                dayNames[col] = new Label();
                dayNames[col].getStyleClass().add("weekday-title");
                dayNames[col].setMaxWidth(Double.MAX_VALUE);
                dayNames[col].setAlignment(Pos.CENTER);
                add(dayNames[col], col, 0);
            }
            for (int i = 0; i < days.length; i++) {
                Button day = new Button();
                day.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                day.setOnAction(e -> calendarView.dayClicked((Date) day.getUserData()));
                days[i] = day;
                add(day, i % 7, 1 + i / 7);
            }
        }

        @Override
        protected void updateContent() {
            CalendarView view = calendarView;
            Date shownDate = view.calendarDate.get();
            if (shownDate == null) return;
            title.set(getDateFormat("MMMM yyyy").format(shownDate));

            Calendar scratch = (Calendar) view.getCalendar().clone();
            Set<Integer> disabled = view.dayKeys(scratch, new ArrayList<>(view.disabledDates));
            Set<Integer> enabled = view.enabledDates == null ? null : view.dayKeys(scratch, view.enabledDates);
            Map<Integer, DateAnnotation> notes = new HashMap<>();
            for (DateAnnotation note : new ArrayList<>(view.annotatedDates))
                if (note != null && note.getDate() != null) notes.put(dayKey(scratch, note.getDate()), note);
            Date sel = view.selectedDate.get();
            int selectedKey = sel == null ? -1 : dayKey(scratch, sel);
            Date cur = view.currentDate.get();
            int currentKey = cur == null ? -1 : dayKey(scratch, cur);

            Calendar cal = (Calendar) view.getCalendar().clone();
            cal.setTime(view.startOfDay(shownDate));
            int month = cal.get(Calendar.MONTH);
            int first = cal.getFirstDayOfWeek();
            String[] names = DateFormatSymbols.getInstance(view.locale.get()).getShortWeekdays();
            for (int col = 0; col < 7; col++)
                dayNames[col].setText(names[(first - 1 + col) % 7 + 1]);

            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - first + 7) % 7));
            for (Button day : days) {
                Date date = cal.getTime();
                int key = cal.get(Calendar.YEAR) * 400 + cal.get(Calendar.DAY_OF_YEAR);
                boolean otherMonth = cal.get(Calendar.MONTH) != month;
                int dow = cal.get(Calendar.DAY_OF_WEEK);

                day.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
                day.setUserData(date);
                day.getStyleClass().setAll("button", "calendar-cell", "day-cell");
                if (otherMonth) day.getStyleClass().add("other-month");
                if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) day.getStyleClass().add("weekend");
                if (key == currentKey) day.getStyleClass().add("current-date");
                if (key == selectedKey) day.getStyleClass().add("selected-date");
                DateAnnotation note = notes.get(key);
                if (note != null && note.hasStyle()) day.getStyleClass().add(note.getStyleClass());
                if (note != null && note.hasNote()) {
                    if (day.getTooltip() == null) day.setTooltip(new Tooltip(note.getNote()));
                    else day.getTooltip().setText(note.getNote());
                } else if (day.getTooltip() != null) {
                    day.setTooltip(null);
                }
                day.setVisible(!otherMonth || view.showOtherMonthDays.get());
                day.setDisable(disabled.contains(key) || (enabled != null && !enabled.contains(key)));
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    /** The 12 months of calendarDate's year. */
    private static final class YearView extends DatePane {
        private Button[] months;

        YearView(CalendarView view) {
            super(view);
        }

        @Override
        protected void buildContent() {
            getStyleClass().setAll("year-view");
            months = new Button[12];
            for (int m = 0; m < 12; m++) {
                final int month = m;
                months[m] = new Button();
                months[m].getStyleClass().add("calendar-cell");
                months[m].setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                months[m].setOnAction(e -> calendarView.drillDown(shownYear(), month));
                add(months[m], m % 3, m / 3);
            }
        }

        private int shownYear() {
            Calendar cal = (Calendar) calendarView.getCalendar().clone();
            cal.setTime(calendarView.calendarDate.get());
            return cal.get(Calendar.YEAR);
        }

        @Override
        protected void updateContent() {
            Date shownDate = calendarView.calendarDate.get();
            if (shownDate == null) return;
            title.set(getDateFormat("yyyy").format(shownDate));
            String[] names = DateFormatSymbols.getInstance(calendarView.locale.get()).getShortMonths();
            for (int m = 0; m < 12; m++)
                months[m].setText(names[m]);
        }
    }

    /** YEARS years around calendarDate's year. */
    private static final class EraView extends DatePane {
        static final int YEARS = 20;
        private Button[] years;

        EraView(CalendarView view) {
            super(view);
        }

        @Override
        protected void buildContent() {
            getStyleClass().setAll("era-view");
            years = new Button[YEARS];
            for (int i = 0; i < YEARS; i++) {
                Button year = new Button();
                year.getStyleClass().add("calendar-cell");
                year.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                year.setOnAction(e -> calendarView.drillDown((Integer) year.getUserData(), -1));
                years[i] = year;
                add(year, i % 4, i / 4);
            }
        }

        @Override
        protected void updateContent() {
            Date shownDate = calendarView.calendarDate.get();
            if (shownDate == null) return;
            Calendar cal = (Calendar) calendarView.getCalendar().clone();
            cal.setTime(shownDate);
            int shownYear = cal.get(Calendar.YEAR);
            int start = shownYear - Math.floorMod(shownYear, YEARS);
            title.set(start + " - " + (start + YEARS - 1));
            for (int i = 0; i < YEARS; i++) {
                years[i].setText(Integer.toString(start + i));
                years[i].setUserData(start + i);
                years[i].getStyleClass().remove("selected-date");
                if (start + i == shownYear) years[i].getStyleClass().add("selected-date");
            }
        }
    }
}
