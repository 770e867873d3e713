/*
 * A base grid pane for calendar views: subclasses create their child nodes in buildContent and
 * fill them from the view's shared calendar in updateContent. The constructor listens to the
 * view's date and refreshes the content when it changes, and rebuilds from scratch when the
 * calendar is replaced. It then builds and fills once.
 */
package others.schudt.fxcontrols.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.layout.GridPane;

abstract class DatePane extends GridPane {
    protected CalendarView calendarView;

    protected StringProperty title = new SimpleStringProperty();

    protected DatePane(CalendarView calendarView) {
        this.calendarView = calendarView;

        calendarView.calendarDate.addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> updateContent());
        // A new calendar object needs the child nodes rebuilt, not just refreshed, so the old
        // children are removed first.
        calendarView.calendarProperty().addListener((InvalidationListener) o -> {
            this.getChildren().clear();
            buildContent();
            updateContent();
        });

        // These run from the superclass constructor, so subclass overrides run before the
        // subclass's own field initializers.
        buildContent();
        updateContent();
    }

    // Renders the given date, then restores the calendar to the view's current date
    protected void setDate(Date date) {
        calendarView.getCalendar().setTime(date);
        updateContent();
        // The calendar is shared with the view and with formatters from getDateFormat, so it must
        // be moved back to calendarDate after rendering.
        calendarView.getCalendar().setTime(calendarView.calendarDate.get());
    }

    protected abstract void buildContent();

    protected abstract void updateContent();

    public ReadOnlyStringProperty titleProperty() {
        return title;
    }

    protected DateFormat getDateFormat(String format) {
        // Each call makes a new formatter for the view's current locale. Because it is given the
        // shared calendar, it follows whatever time that calendar holds.
        DateFormat result = new SimpleDateFormat(format, calendarView.localeProperty().get());
        result.setCalendar(calendarView.getCalendar());
        return result;
    }
}
