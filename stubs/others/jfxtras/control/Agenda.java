/*
 * Stand-in for the agenda control the project had copied (a JFXtras-based Agenda), written from its
 * callers in this project (organizer/DayPlanner, WeekPlanner, AgendaItemButtons). Not the library's
 * source.
 */
package others.jfxtras.control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import others.jfxtras.api.AgendaItem;
import others.jfxtras.control.skin.AgendaWeekSkin;

/**
 * Shows {@code daysToShow} days side by side from the displayed calendar's day, each with a header
 * and an hour grid from {@code startHour} to {@code endHour}, with the {@link #appointments()} drawn
 * at their times (see {@link AgendaWeekSkin}).
 * <ul>
 * <li>A click on an item selects it (Ctrl/Shift adds to the selection); a click on empty time clears
 * the selection. Selected items' panes carry the style class "selected".</li>
 * <li>A double-click on an item calls {@link #setOnAction onAction} with an ActionEvent whose source
 * is the item itself (whole-day items only when editable).</li>
 * <li>Context menu requests and mouse enter/exit on an item pane or a day header reach the handlers
 * set here with that pane as the event's source.</li>
 * <li>Creating: a double-click on empty time (mode DOUBLE_CLICK or BOTH) calls the create callback
 * with a zero-length range at the 5-minute slot clicked; dragging over empty time (CLICK_AND_DRAG or
 * BOTH) calls it with the range dragged. A returned item is added to {@link #appointments()}.</li>
 * </ul>
 */
public class Agenda extends Control {

    public enum CreateOn { NONE, CLICK_AND_DRAG, DOUBLE_CLICK, BOTH }

    /** The time range the user picked for a new item; the end may equal the start (a double-click). */
    public static class CalendarRange {
        private final Calendar startCalendar;
        private final Calendar endCalendar;

        public CalendarRange(Calendar startCalendar, Calendar endCalendar) {
            this.startCalendar = startCalendar;
            this.endCalendar = endCalendar;
        }

        public Calendar getStartCalendar() {
            return startCalendar;
        }

        public Calendar getEndCalendar() {
            return endCalendar;
        }
    }

    /** The library's older name for an item; the project's items implement {@link AgendaItem} itself. */
    public interface Appointment extends AgendaItem {
    }

    private final int daysToShow;
    private final int startHour;
    private final int endHour;

    private final ObservableList<AgendaItem> appointments = FXCollections.observableArrayList();
    private final ObservableList<AgendaItem> selectedAppointments = FXCollections.observableArrayList();

    private final ObjectProperty<Calendar> displayedCalendar = new SimpleObjectProperty<>(this, "displayedCalendar", Calendar.getInstance());
    private final ObjectProperty<CreateOn> createAppointmentOn = new SimpleObjectProperty<>(this, "createAppointmentOn", CreateOn.NONE);
    private final ObjectProperty<Callback<CalendarRange, AgendaItem>> createAppointmentCallback = new SimpleObjectProperty<>(this, "createAppointmentCallback");
    private final BooleanProperty showDayTextTitle = new SimpleBooleanProperty(this, "showDayTextTitle", true);

    private final ObjectProperty<EventHandler<? super ContextMenuEvent>> onAppointmentContextMenuRequested = new SimpleObjectProperty<>(this, "onAppointmentContextMenuRequested");
    private final ObjectProperty<EventHandler<? super ContextMenuEvent>> onDayTitleContextMenuRequested = new SimpleObjectProperty<>(this, "onDayTitleContextMenuRequested");
    private final ObjectProperty<EventHandler<? super MouseEvent>> onMouseEnteredItem = new SimpleObjectProperty<>(this, "onMouseEnteredItem");
    private final ObjectProperty<EventHandler<? super MouseEvent>> onMouseExitedItem = new SimpleObjectProperty<>(this, "onMouseExitedItem");
    private final ObjectProperty<EventHandler<? super ActionEvent>> onAction = new SimpleObjectProperty<>(this, "onAction");

    public Agenda(int daysToShow, int startHour, int endHour) {
        this.daysToShow = Math.max(1, daysToShow);
        this.startHour = Math.max(0, Math.min(23, startHour));
        this.endHour = Math.max(this.startHour + 1, Math.min(24, endHour));
        getStyleClass().add("agenda");
        // A reload brings new instances: the selection keeps the equal ones, as the new instances.
        appointments.addListener((ListChangeListener<AgendaItem>) change -> {
            List<AgendaItem> kept = new ArrayList<>();
            boolean same = true;
            for (AgendaItem selected : selectedAppointments) {
                int index = appointments.indexOf(selected);
                if (index < 0) {
                    same = false;
                    continue;
                }
                AgendaItem current = appointments.get(index);
                same &= current == selected;
                kept.add(current);
            }
            if (!same) {
                selectedAppointments.setAll(kept);
            }
        });
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AgendaWeekSkin(this);
    }

    @Override
    public String getUserAgentStylesheet() {
        return AgendaWeekSkin.STYLESHEET;
    }

    public int getDaysToShow() {
        return daysToShow;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public ObservableList<AgendaItem> appointments() {
        return appointments;
    }

    public ObservableList<AgendaItem> selectedAppointments() {
        return selectedAppointments;
    }

    public ObjectProperty<Calendar> displayedCalendarProperty() {
        return displayedCalendar;
    }

    public Calendar getDisplayedCalendar() {
        return displayedCalendar.get();
    }

    /** The first day shown is this calendar's day; a copy is kept. */
    public void setDisplayedCalendar(Calendar calendar) {
        displayedCalendar.set(calendar == null ? Calendar.getInstance() : (Calendar) calendar.clone());
    }

    public void setCreateAppointmentCallback(Callback<CalendarRange, AgendaItem> callback, CreateOn createOn) {
        createAppointmentCallback.set(callback);
        setCreateAppointmentOn(createOn);
    }

    public Callback<CalendarRange, AgendaItem> getCreateAppointmentCallback() {
        return createAppointmentCallback.get();
    }

    public ObjectProperty<CreateOn> createAppointmentOnProperty() {
        return createAppointmentOn;
    }

    public CreateOn getCreateAppointmentOn() {
        return createAppointmentOn.get();
    }

    public void setCreateAppointmentOn(CreateOn createOn) {
        createAppointmentOn.set(createOn == null ? CreateOn.NONE : createOn);
    }

    public BooleanProperty showDayTextTitleProperty() {
        return showDayTextTitle;
    }

    public boolean isShowDayTextTitle() {
        return showDayTextTitle.get();
    }

    /** false hides the row of day headers. */
    public void setShowDayTextTitle(boolean show) {
        showDayTextTitle.set(show);
    }

    public EventHandler<? super ContextMenuEvent> getOnAppointmentContextMenuRequested() {
        return onAppointmentContextMenuRequested.get();
    }

    public void setOnAppointmentContextMenuRequested(EventHandler<? super ContextMenuEvent> handler) {
        onAppointmentContextMenuRequested.set(handler);
    }

    public EventHandler<? super ContextMenuEvent> getOnDayTitleContextMenuRequested() {
        return onDayTitleContextMenuRequested.get();
    }

    public void setOnDayTitleContextMenuRequested(EventHandler<? super ContextMenuEvent> handler) {
        onDayTitleContextMenuRequested.set(handler);
    }

    public EventHandler<? super MouseEvent> getOnMouseEnteredItem() {
        return onMouseEnteredItem.get();
    }

    public void setOnMouseEnteredItem(EventHandler<? super MouseEvent> handler) {
        onMouseEnteredItem.set(handler);
    }

    public EventHandler<? super MouseEvent> getOnMouseExitedItem() {
        return onMouseExitedItem.get();
    }

    public void setOnMouseExitedItem(EventHandler<? super MouseEvent> handler) {
        onMouseExitedItem.set(handler);
    }

    public EventHandler<? super ActionEvent> getOnAction() {
        return onAction.get();
    }

    public void setOnAction(EventHandler<? super ActionEvent> handler) {
        onAction.set(handler);
    }
}
