/*
 * Stand-in for the agenda control the project had copied (a JFXtras-based Agenda and its week
 * skin), written from its callers in this project (organizer/DayPlanner, WeekPlanner,
 * AgendaItemButtons). Not the library's source.
 */
package others.jfxtras.control.skin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import others.jfxtras.api.AgendaItem;
import others.jfxtras.api.AgendaItemGroup;
import others.jfxtras.control.Agenda;

/**
 * Lays out an {@link Agenda}: a row of {@link DayHeaderPane}s, a strip of whole-day items, and a
 * scrollable hour grid from the agenda's start hour to its end hour with one column per day, in which
 * each timed item is an {@link AbstractAppointmentPane} at its times (overlapping items side by side).
 */
public class AgendaWeekSkin extends SkinBase<Agenda> {

    private static final double GUTTER = 48;          // hour labels, left of the day columns
    private static final double HEADER_HEIGHT = 30;
    private static final double WHOLE_DAY_ROW = 22;
    private static final double MIN_HOUR_HEIGHT = 44;
    private static final double MIN_ITEM_HEIGHT = 14;
    private static final double RIGHT_MARGIN = 10;    // free time beside items, for double-clicks
    private static final int SNAP_MINUTES = 5;
    private static final int DEFAULT_LENGTH = 15;     // drawn length of an item without an end

    private static final String CSS = """
            .agenda { -fx-background-color: white; }
            .agenda .day-header { -fx-background-color: linear-gradient(#fafafa, #e4e4e4); -fx-border-color: #c4c4c4; -fx-border-width: 0 0 1 1; }
            .agenda .day-header .label { -fx-font-weight: bold; -fx-text-fill: #333333; }
            .agenda .day-header.today { -fx-background-color: linear-gradient(#fdf7dc, #efe0a4); }
            .agenda .whole-day-row { -fx-background-color: #f4f4f4; -fx-border-color: #c4c4c4; -fx-border-width: 0 0 1 0; }
            .agenda .agenda-scroll, .agenda .agenda-scroll > .viewport { -fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 0; }
            .agenda .day-body { -fx-border-color: #c4c4c4; -fx-border-width: 0 0 0 1; }
            .agenda .day-body.today { -fx-background-color: #fffdf0; }
            .agenda .hour-line { -fx-background-color: #d4d4d4; }
            .agenda .half-hour-line { -fx-background-color: #ececec; }
            .agenda .hour-label { -fx-text-fill: #666666; -fx-font-size: 10px; }
            .agenda .appointment { -fx-background-color: #dfe9f7; -fx-background-radius: 3; -fx-border-color: #7f9cc8; -fx-border-radius: 3; -fx-border-width: 1; }
            .agenda .appointment > .label { -fx-text-fill: #1c1c1c; -fx-font-size: 11px; }
            .agenda .appointment.whole-day { -fx-background-color: #f3dede; -fx-border-color: #c08080; }
            .agenda .appointment.selected { -fx-border-color: #1f4f9a; -fx-border-width: 2.5; }
            .agenda .resize-handle { -fx-background-color: #1f4f9a; -fx-background-insets: 1 0 1 0; -fx-background-radius: 2; }
            .agenda .create-range { -fx-background-color: rgba(70,120,200,0.25); -fx-border-color: #4678c8; }
            """;

    /** The control's default look, overridden by any application style sheet. */
    public static final String STYLESHEET = "data:text/css;base64,"
            + Base64.getEncoder().encodeToString(CSS.getBytes(StandardCharsets.UTF_8));

    private final int days;
    private final int firstMinute;
    private final int lastMinute;
    private final DayHeaderPane[] headers;
    private final DayBodyPane[] dayBodies;
    private final Pane headerRow;
    private final Pane wholeDayRow;
    private final Body body;
    private final ScrollPane scroll;
    private final List<AbstractAppointmentPane> itemPanes = new ArrayList<>();
    private int wholeDayRows;

    public AgendaWeekSkin(Agenda agenda) {
        super(agenda);
        days = agenda.getDaysToShow();
        firstMinute = agenda.getStartHour() * 60;
        lastMinute = agenda.getEndHour() * 60;

        headers = new DayHeaderPane[days];
        dayBodies = new DayBodyPane[days];
        headerRow = new Pane() {
            @Override
            protected void layoutChildren() {
                for (int day = 0; day < days; day++) {
                    headers[day].resizeRelocate(columnX(day), 0, columnX(day + 1) - columnX(day), getHeight());
                }
            }
        };
        wholeDayRow = new Pane() {
            @Override
            protected void layoutChildren() {
                for (Node node : getChildren()) {
                    WholeDayAppointmentPane pane = (WholeDayAppointmentPane) node;
                    double x = columnX(pane.firstDay);
                    pane.resizeRelocate(x + 1, pane.row * WHOLE_DAY_ROW + 1,
                            columnX(pane.lastDay + 1) - x - 3, WHOLE_DAY_ROW - 2);
                }
            }
        };
        wholeDayRow.getStyleClass().add("whole-day-row");
        body = new Body();
        for (int day = 0; day < days; day++) {
            headers[day] = new DayHeaderPane();
            installHeaderHandlers(headers[day]);
            dayBodies[day] = new DayBodyPane();
        }
        headerRow.getChildren().addAll(headers);
        body.getChildren().addAll(dayBodies);

        scroll = new ScrollPane(body);
        scroll.getStyleClass().add("agenda-scroll");
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // The header and whole-day columns follow the body's columns, which narrow under a scroll bar.
        body.widthProperty().addListener((observable, oldWidth, newWidth) -> {
            headerRow.requestLayout();
            wholeDayRow.requestLayout();
        });
        getChildren().addAll(headerRow, wholeDayRow, scroll);

        registerListChangeListener(agenda.appointments(), change -> rebuild());
        registerListChangeListener(agenda.selectedAppointments(), change -> showSelection());
        registerChangeListener(agenda.displayedCalendarProperty(), observable -> {
            updateDays();
            rebuild();
        });
        registerChangeListener(agenda.showDayTextTitleProperty(), observable -> agenda.requestLayout());
        updateDays();
        rebuild();
    }

    // ------------------------------------------------------------------ geometry

    /** Left edge of a day column (day == days gives the right edge of the last). */
    private double columnX(int day) {
        double width = body.getWidth() > 0 ? body.getWidth() : getSkinnable().getWidth();
        return Math.round(GUTTER + day * Math.max(0, width - GUTTER) / days);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        double headerHeight = getSkinnable().isShowDayTextTitle() ? HEADER_HEIGHT : 0;
        double wholeDayHeight = wholeDayRows == 0 ? 4 : wholeDayRows * WHOLE_DAY_ROW + 2;
        headerRow.setVisible(headerHeight > 0);
        headerRow.resizeRelocate(x, y, w, headerHeight);
        wholeDayRow.resizeRelocate(x, y + headerHeight, w, wholeDayHeight);
        scroll.resizeRelocate(x, y + headerHeight + wholeDayHeight, w, Math.max(0, h - headerHeight - wholeDayHeight));
    }

    @Override
    protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
        return left + GUTTER + days * 120 + right;
    }

    @Override
    protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
        return top + HEADER_HEIGHT + WHOLE_DAY_ROW + (lastMinute - firstMinute) / 60.0 * MIN_HOUR_HEIGHT + bottom;
    }

    @Override
    protected double computeMinHeight(double width, double top, double right, double bottom, double left) {
        return top + HEADER_HEIGHT + WHOLE_DAY_ROW + 3 * MIN_HOUR_HEIGHT + bottom;
    }

    // ------------------------------------------------------------------ days and items

    private Calendar firstDay() {
        Calendar day = (Calendar) getSkinnable().getDisplayedCalendar().clone();
        day.setLenient(true);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static LocalDate dateOf(Calendar calendar) {
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static int minuteOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private void updateDays() {
        Calendar first = firstDay();
        LocalDate today = LocalDate.now();
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM");
        for (int day = 0; day < days; day++) {
            Calendar calendar = (Calendar) first.clone();
            calendar.add(Calendar.DAY_OF_YEAR, day);
            boolean isToday = dateOf(calendar).equals(today);
            headers[day].setCalendarDay(calendar, format.format(calendar.getTime()));
            dayBodies[day].calendarDay = calendar;
            for (Region region : new Region[] { headers[day], dayBodies[day] }) {
                region.getStyleClass().remove("today");
                if (isToday) region.getStyleClass().add("today");
            }
        }
    }

    /** Drops all item panes and builds new ones from the appointments list. */
    private void rebuild() {
        for (AbstractAppointmentPane pane : itemPanes) {
            pane.discard();
            ((Pane) pane.getParent()).getChildren().remove(pane);
        }
        itemPanes.clear();
        wholeDayRows = 0;
        LocalDate first = dateOf(firstDay());
        List<List<TimedAppointmentPane>> timedByDay = new ArrayList<>();
        for (int day = 0; day < days; day++) timedByDay.add(new ArrayList<>());
        List<boolean[]> rowsTaken = new ArrayList<>();

        for (AgendaItem item : new ArrayList<>(getSkinnable().appointments())) {
            Calendar start = item.getStartTime();
            if (start == null) continue;
            Calendar end = item.getEndTime();        // before the summary, which may rely on it
            int startDay = (int) ChronoUnit.DAYS.between(first, dateOf(start));
            if (Boolean.TRUE.equals(item.isWholeDay())) {
                int endDay = end == null ? startDay : Math.max(startDay, (int) ChronoUnit.DAYS.between(first, dateOf(end)));
                if (endDay < 0 || startDay >= days) continue;
                WholeDayAppointmentPane pane = new WholeDayAppointmentPane(item, Math.max(0, startDay), Math.min(days - 1, endDay));
                pane.row = freeRow(rowsTaken, pane.firstDay, pane.lastDay);
                wholeDayRows = Math.max(wholeDayRows, pane.row + 1);
                dress(pane, null);
                wholeDayRow.getChildren().add(pane);
                itemPanes.add(pane);
            } else {
                if (startDay < 0 || startDay >= days) continue;
                int startMinute = minuteOfDay(start);
                int endMinute;
                if (end == null) endMinute = startMinute + DEFAULT_LENGTH;
                else if (dateOf(end).isAfter(dateOf(start))) endMinute = 24 * 60;
                else endMinute = Math.max(startMinute, minuteOfDay(end));
                TimedAppointmentPane pane = new TimedAppointmentPane(item, startMinute, endMinute);
                dress(pane, String.format("%02d:%02d - %02d:%02d", startMinute / 60, startMinute % 60, endMinute / 60 % 24, endMinute % 60));
                installResizeHandlers(pane, dayBodies[startDay]);
                timedByDay.get(startDay).add(pane);
                itemPanes.add(pane);
            }
        }
        for (int day = 0; day < days; day++) {
            placeSideBySide(timedByDay.get(day));
            dayBodies[day].getChildren().addAll(timedByDay.get(day));
        }
        showSelection();
        getSkinnable().requestLayout();
    }

    private static int freeRow(List<boolean[]> rowsTaken, int firstDay, int lastDay) {
        for (int row = 0;; row++) {
            if (row == rowsTaken.size()) rowsTaken.add(new boolean[lastDay + 1 + 64]);
            boolean[] taken = rowsTaken.get(row);
            boolean free = true;
            for (int day = firstDay; day <= lastDay; day++) free &= day >= taken.length || !taken[day];
            if (free) {
                for (int day = firstDay; day <= lastDay && day < taken.length; day++) taken[day] = true;
                return row;
            }
        }
    }

    /** Gives overlapping items of one day their column and column count within their cluster. */
    private static void placeSideBySide(List<TimedAppointmentPane> panes) {
        panes.sort(Comparator.<TimedAppointmentPane>comparingInt(pane -> pane.startMinute).thenComparing(pane -> -pane.endMinute));
        List<TimedAppointmentPane> cluster = new ArrayList<>();
        List<Integer> columnEnds = new ArrayList<>();
        int clusterEnd = Integer.MIN_VALUE;
        for (TimedAppointmentPane pane : panes) {
            if (pane.startMinute >= clusterEnd && !cluster.isEmpty()) {
                for (TimedAppointmentPane member : cluster) member.columns = columnEnds.size();
                cluster.clear();
                columnEnds.clear();
            }
            int end = Math.max(pane.endMinute, pane.startMinute + SNAP_MINUTES);
            int column = 0;
            while (column < columnEnds.size() && columnEnds.get(column) > pane.startMinute) column++;
            if (column == columnEnds.size()) columnEnds.add(end);
            else columnEnds.set(column, end);
            pane.column = column;
            cluster.add(pane);
            clusterEnd = Math.max(clusterEnd, end);
        }
        for (TimedAppointmentPane member : cluster) member.columns = columnEnds.size();
    }

    /** Style classes, group colour, text, tooltip and the mouse handlers of an item pane. */
    private void dress(AbstractAppointmentPane pane, String times) {
        AgendaItem item = pane.getAppointment();
        AgendaItemGroup group = item.getItemGroup();
        if (group != null && group.getStyleClass() != null && !group.getStyleClass().isBlank()) {
            pane.getStyleClass().add(group.getStyleClass());
        }
        String background = group == null ? null : cssColor(group.getBackground());
        if (background != null) pane.setStyle("-fx-background-color: " + background + ";");
        String summary;
        try {
            summary = item.getSummary();
        } catch (RuntimeException incomplete) {   // an item missing the values its summary reads
            summary = null;
        }
        pane.label.setText(summary == null ? "" : summary);
        String tip = item.getTooltipText();
        if (tip == null) tip = times == null ? pane.label.getText() : times + "\n" + pane.label.getText();
        if (!tip.isBlank()) Tooltip.install(pane, new Tooltip(tip));

        Agenda agenda = getSkinnable();
        hoverHandlers(pane);
        pane.setOnContextMenuRequested(event -> {
            handle(agenda.getOnAppointmentContextMenuRequested(), event);
            event.consume();
        });
        // A press on an item is only consumed, so this stub has no way to move an item by dragging
        // it. The JFXtras Agenda skin lets the user drag an appointment to another time or day,
        // which updates its start and end times. Here the only drag on an item is the bottom
        // handle of an editable timed item, which changes its end time.
        pane.setOnMousePressed(Event::consume);
        pane.setOnMouseClicked(event -> {
            if (event.getButton() != MouseButton.PRIMARY || onControl(event, pane)) return;
            event.consume();
            if (event.getClickCount() == 1) {
                select(item, event.isShortcutDown() || event.isShiftDown());
            } else if (event.getClickCount() == 2
                    && (pane instanceof TimedAppointmentPane || Boolean.TRUE.equals(item.isEditable()))) {
                EventHandler<? super ActionEvent> onAction = agenda.getOnAction();
                if (onAction != null) onAction.handle(new ActionEvent(item, pane));
            }
        });
    }

    private static <E extends Event> void handle(EventHandler<? super E> handler, E event) {
        if (handler != null) handler.handle(event);
    }

    /** True when the click was on a control someone put into the pane (e.g. hover buttons). */
    private static boolean onControl(MouseEvent event, Node pane) {
        Node node = event.getTarget() instanceof Node ? (Node) event.getTarget() : null;
        for (; node != null && node != pane; node = node.getParent()) {
            if (node instanceof Control) return true;
        }
        return false;
    }

    private static String cssColor(String colour) {
        if (colour == null || colour.isBlank()) return null;
        try {
            Color c = Color.web(colour.trim());
            return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", Math.round(c.getRed() * 255),
                    Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255), c.getOpacity());
        } catch (IllegalArgumentException notAColour) {
            return null;
        }
    }

    private void select(AgendaItem item, boolean add) {
        List<AgendaItem> selected = getSkinnable().selectedAppointments();
        if (add) {
            if (!selected.remove(item)) selected.add(item);
        } else if (selected.size() != 1 || selected.get(0) != item) {
            getSkinnable().selectedAppointments().setAll(item);
        }
    }

    private void showSelection() {
        List<AgendaItem> selected = getSkinnable().selectedAppointments();
        for (AbstractAppointmentPane pane : itemPanes) {
            pane.getStyleClass().remove("selected");
            if (selected.contains(pane.getAppointment())) pane.getStyleClass().add("selected");
        }
    }

    /** Hover events go to the agenda's item handlers; the hovered pane is drawn above its neighbours. */
    private void hoverHandlers(Pane pane) {
        Agenda agenda = getSkinnable();
        pane.setOnMouseEntered(event -> {
            pane.setViewOrder(-1);
            handle(agenda.getOnMouseEnteredItem(), event);
        });
        pane.setOnMouseExited(event -> {
            pane.setViewOrder(0);
            handle(agenda.getOnMouseExitedItem(), event);
        });
    }

    private void installHeaderHandlers(DayHeaderPane header) {
        Agenda agenda = getSkinnable();
        hoverHandlers(header);
        header.setOnContextMenuRequested(event -> {
            handle(agenda.getOnDayTitleContextMenuRequested(), event);
            event.consume();
        });
    }

    /** Dragging the handle of an editable item moves its end, up to the next item or the end hour. */
    private void installResizeHandlers(TimedAppointmentPane pane, DayBodyPane dayBody) {
        Region handle = pane.handle;
        int[] limit = new int[1];
        handle.setOnMousePressed(event -> {
            event.consume();
            if (event.getButton() != MouseButton.PRIMARY) return;
            limit[0] = lastMinute;
            for (Node node : dayBody.getChildren()) {
                if (node instanceof TimedAppointmentPane && node != pane) {
                    int otherStart = ((TimedAppointmentPane) node).startMinute;
                    if (otherStart >= pane.endMinute) limit[0] = Math.min(limit[0], otherStart);
                }
            }
            limit[0] = Math.max(limit[0], pane.endMinute);
            pane.resizedEnd = pane.endMinute;
        });
        handle.setOnMouseDragged(event -> {
            event.consume();
            if (pane.resizedEnd < 0) return;
            double y = dayBody.sceneToLocal(event.getSceneX(), event.getSceneY()).getY();
            int minute = (int) Math.round(dayBody.minuteAt(y) / SNAP_MINUTES) * SNAP_MINUTES;
            pane.resizedEnd = Math.max(pane.startMinute + SNAP_MINUTES, Math.min(limit[0], minute));
            dayBody.requestLayout();
        });
        handle.setOnMouseReleased(event -> {
            event.consume();
            int newEnd = pane.resizedEnd;
            pane.resizedEnd = -1;
            if (newEnd >= 0 && newEnd != pane.endMinute) {
                pane.endMinute = newEnd;
                pane.getAppointment().setEndTime(dayBody.at(newEnd));
            }
            dayBody.requestLayout();
        });
        handle.setOnMouseClicked(Event::consume);
    }

    private void create(Calendar start, Calendar end) {
        Callback<Agenda.CalendarRange, AgendaItem> callback = getSkinnable().getCreateAppointmentCallback();
        if (callback == null) return;
        AgendaItem created = callback.call(new Agenda.CalendarRange(start, end));
        if (created != null && !getSkinnable().appointments().contains(created)) {
            getSkinnable().appointments().add(created);
        }
    }

    // ------------------------------------------------------------------ nodes

    /** The pane of one item; the agenda's item events have it as their source. */
    public abstract static class AbstractAppointmentPane extends Pane {
        private final AgendaItem appointment;
        final Label label = new Label();

        AbstractAppointmentPane(AgendaItem appointment) {
            this.appointment = appointment;
            getStyleClass().add("appointment");
            label.setMouseTransparent(true);
            label.setAlignment(Pos.TOP_LEFT);
            label.setWrapText(true);
            getChildren().add(label);
        }

        public AgendaItem getAppointment() {
            return appointment;
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();      // sizes children others added (hover buttons) to their pref size
            label.resizeRelocate(4, 0, Math.max(0, getWidth() - 8), getHeight());
        }

        /** Called when the pane is dropped: gives back nodes others put into it. */
        void discard() {
            getChildren().retainAll(label);
        }
    }

    private static final class TimedAppointmentPane extends AbstractAppointmentPane {
        final int startMinute;
        int endMinute;
        int resizedEnd = -1;
        int column;
        int columns = 1;
        final Region handle = new Region();
        private final ChangeListener<Boolean> editableListener = (observable, was, is) -> showHandle();

        TimedAppointmentPane(AgendaItem item, int startMinute, int endMinute) {
            super(item);
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            getStyleClass().add("timed");
            handle.getStyleClass().add("resize-handle");
            handle.setCursor(Cursor.S_RESIZE);
            handle.setViewOrder(-1);     // drawn and picked above nodes others add (hover buttons)
            getChildren().add(handle);
            if (item.editableProperty() != null) item.editableProperty().addListener(editableListener);
            showHandle();
        }

        private void showHandle() {
            handle.setVisible(Boolean.TRUE.equals(getAppointment().isEditable()));
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            double gripWidth = Math.min(30, Math.max(0, getWidth() - 8));
            handle.resizeRelocate((getWidth() - gripWidth) / 2, getHeight() - 6, gripWidth, 6);
        }

        @Override
        void discard() {
            if (getAppointment().editableProperty() != null) getAppointment().editableProperty().removeListener(editableListener);
            getChildren().retainAll(label, handle);
        }
    }

    private static final class WholeDayAppointmentPane extends AbstractAppointmentPane {
        final int firstDay;
        final int lastDay;
        int row;

        WholeDayAppointmentPane(AgendaItem item, int firstDay, int lastDay) {
            super(item);
            this.firstDay = firstDay;
            this.lastDay = lastDay;
            getStyleClass().add("whole-day");
            label.setWrapText(false);
        }
    }

    /** The title of one day; context menu and hover events on it have it as their source. */
    public static class DayHeaderPane extends Pane {
        private final Label title = new Label();
        private Calendar calendarDay;

        DayHeaderPane() {
            getStyleClass().add("day-header");
            title.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(title);
        }

        void setCalendarDay(Calendar day, String text) {
            calendarDay = day;
            title.setText(text);
        }

        /** The day shown, at midnight (a copy). */
        public Calendar getCalendarDay() {
            return (Calendar) calendarDay.clone();
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            title.resizeRelocate(6, 0, Math.max(0, getWidth() - 12), getHeight());
        }
    }

    /** The scrolled part: hour labels and the day columns. */
    private final class Body extends Region {
        private final List<Label> hourLabels = new ArrayList<>();

        Body() {
            for (int minute = firstMinute; minute < lastMinute; minute += 60) {
                Label hour = new Label(String.format("%02d:00", minute / 60));
                hour.getStyleClass().add("hour-label");
                hour.setMouseTransparent(true);
                hourLabels.add(hour);
            }
            getChildren().addAll(hourLabels);
        }

        @Override
        public ObservableList<Node> getChildren() {
            return super.getChildren();
        }

        @Override
        protected void layoutChildren() {
            double hourHeight = getHeight() * 60 / (lastMinute - firstMinute);
            for (int hour = 0; hour < hourLabels.size(); hour++) {
                Label label = hourLabels.get(hour);
                label.resizeRelocate(6, hour * hourHeight + 2, GUTTER - 10, label.prefHeight(-1));
            }
            for (int day = 0; day < days; day++) {
                dayBodies[day].resizeRelocate(columnX(day), 0, columnX(day + 1) - columnX(day), getHeight());
            }
        }

        @Override
        protected double computeMinHeight(double width) {
            return (lastMinute - firstMinute) / 60.0 * MIN_HOUR_HEIGHT;
        }

        @Override
        protected double computePrefHeight(double width) {
            return computeMinHeight(width);
        }

        @Override
        protected double computeMinWidth(double height) {
            return GUTTER + days * 40;
        }

        @Override
        protected double computePrefWidth(double height) {
            return GUTTER + days * 120;
        }
    }

    /** One day's hour grid with its timed items; empty time takes the create gestures. */
    private final class DayBodyPane extends Pane {
        Calendar calendarDay;
        private final List<Region> lines = new ArrayList<>();
        private final Region range = new Region();
        private double pressY = Double.NaN;
        private boolean dragging;

        DayBodyPane() {
            getStyleClass().add("day-body");
            for (int minute = firstMinute + 30; minute < lastMinute; minute += 30) {
                Region line = new Region();
                line.getStyleClass().add((minute % 60) == 0 ? "hour-line" : "half-hour-line");
                line.setMouseTransparent(true);
                lines.add(line);
            }
            range.getStyleClass().add("create-range");
            range.setMouseTransparent(true);
            range.setVisible(false);
            getChildren().addAll(lines);
            getChildren().add(range);

            setOnMousePressed(event -> {
                if (event.getTarget() != this || event.getButton() != MouseButton.PRIMARY) return;
                pressY = event.getY();
                dragging = false;
                if (event.getClickCount() == 1) getSkinnable().selectedAppointments().clear();
            });
            setOnMouseDragged(event -> {
                if (Double.isNaN(pressY) || !mode(Agenda.CreateOn.CLICK_AND_DRAG)) return;
                dragging |= Math.abs(event.getY() - pressY) >= 3;
                if (dragging) {
                    range.setVisible(true);
                    range.toFront();
                    requestLayout();
                    range.setUserData(new double[] { pressY, event.getY() });
                }
            });
            setOnMouseReleased(event -> {
                if (Double.isNaN(pressY)) return;
                double from = Math.min(pressY, event.getY()), to = Math.max(pressY, event.getY());
                boolean create = dragging && mode(Agenda.CreateOn.CLICK_AND_DRAG);
                pressY = Double.NaN;
                dragging = false;
                range.setVisible(false);
                if (create) {
                    int start = snapNearest(minuteAt(from));
                    create(at(start), at(Math.max(start, snapNearest(minuteAt(to)))));
                }
            });
            setOnMouseClicked(event -> {
                if (event.getTarget() != this || event.getButton() != MouseButton.PRIMARY) return;
                if (event.getClickCount() == 2 && event.isStillSincePress() && mode(Agenda.CreateOn.DOUBLE_CLICK)) {
                    int start = snapDown(minuteAt(event.getY()));
                    create(at(start), at(start));
                }
            });
        }

        /** Whether creating by this gesture is on (BOTH counts for either). */
        private boolean mode(Agenda.CreateOn gesture) {
            Agenda.CreateOn on = getSkinnable().getCreateAppointmentOn();
            return on == gesture || on == Agenda.CreateOn.BOTH;
        }

        double minuteAt(double y) {
            double minute = firstMinute + y * (lastMinute - firstMinute) / Math.max(1, getHeight());
            return Math.max(firstMinute, Math.min(lastMinute, minute));
        }

        private int snapDown(double minute) {
            return Math.min(lastMinute - SNAP_MINUTES, (int) Math.floor(minute / SNAP_MINUTES) * SNAP_MINUTES);
        }

        private int snapNearest(double minute) {
            return (int) Math.round(minute / SNAP_MINUTES) * SNAP_MINUTES;
        }

        /** This day at the given minute after midnight. */
        Calendar at(int minute) {
            Calendar calendar = (Calendar) calendarDay.clone();
            calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
            calendar.set(Calendar.MINUTE, minute % 60);
            return calendar;
        }

        private double yAt(double minute) {
            return (minute - firstMinute) * getHeight() / (lastMinute - firstMinute);
        }

        @Override
        protected void layoutChildren() {
            double width = getWidth(), height = getHeight();
            for (int index = 0; index < lines.size(); index++) {
                lines.get(index).resizeRelocate(0, Math.round(yAt(firstMinute + 30 * (index + 1))), width, 1);
            }
            double usable = Math.max(0, width - RIGHT_MARGIN);
            for (Node node : getChildren()) {
                if (!(node instanceof TimedAppointmentPane)) continue;
                TimedAppointmentPane pane = (TimedAppointmentPane) node;
                int end = pane.resizedEnd >= 0 ? pane.resizedEnd : pane.endMinute;
                double top = yAt(Math.max(firstMinute, Math.min(lastMinute, pane.startMinute)));
                double bottom = yAt(Math.max(firstMinute, Math.min(lastMinute, end)));
                double paneHeight = Math.max(MIN_ITEM_HEIGHT, bottom - top - 1);
                top = Math.max(0, Math.min(top, height - paneHeight));
                double columnWidth = usable / pane.columns;
                pane.resizeRelocate(Math.round(pane.column * columnWidth) + 1, Math.round(top),
                        Math.max(4, Math.round(columnWidth) - 2), Math.round(paneHeight));
            }
            if (range.isVisible() && range.getUserData() instanceof double[]) {
                double[] ys = (double[]) range.getUserData();
                double top = yAt(snapNearest(minuteAt(Math.min(ys[0], ys[1]))));
                double bottom = yAt(snapNearest(minuteAt(Math.max(ys[0], ys[1]))));
                range.resizeRelocate(1, top, width - 2, Math.max(2, bottom - top));
            }
        }
    }
}
