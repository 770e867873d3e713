/*
 * Stand-in for the agenda control the project had copied (a JFXtras-based Agenda), written from its
 * callers in this project (organizer/DayPlanner, WeekPlanner, AgendaItemButtons and the tables
 * AgendaAppointment, NonWorkDay, Specialist, AppointmentNew). Not the library's source.
 */
package others.jfxtras.api;

import java.util.Calendar;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

/**
 * One entry shown by {@link others.jfxtras.control.Agenda}: a timed item between its start and end,
 * or a whole-day item shown in the strip under the day headers.
 */
public interface AgendaItem {

    Calendar getStartTime();

    void setStartTime(Calendar start);

    /** May be null; the agenda then draws the item with a short default length. */
    Calendar getEndTime();

    /** Called by the agenda when the user drags the resize handle of an editable item. */
    void setEndTime(Calendar end);

    Boolean isWholeDay();

    void setWholeDay(Boolean wholeDay);

    /** The text shown in the item; may hold a line break. */
    String getSummary();

    void setSummary(String summary);

    StringProperty summaryProperty();

    String getLocation();

    void setLocation(String location);

    /** Gives the style class and, if not null, the background colour of the item. */
    AgendaItemGroup getItemGroup();

    void setItemGroup(AgendaItemGroup group);

    /**
     * For a timed item, true shows a resize handle at its bottom edge. For a whole-day item, false
     * means it cannot be opened (no action is fired for it).
     */
    BooleanProperty editableProperty();

    Boolean isEditable();

    void setEditable(Boolean editable);

    /** The tooltip of the item; null uses the summary. */
    String getTooltipText();
}
