/*
 * Adapts an appointment record to the agenda item interface so a calendar view can show, resize
 * and recolour it. Start and end calendars are built lazily from the appointment date plus the
 * hour and minute of the stored times, then cached in transient fields; building the end also
 * fixes the moment after which the summary drops location and description. Setting the end time
 * writes TimeTo back and saves, and when the Visions setting is on it also updates the parallel
 * record and shifts stored end times. saveTime gathers the modified appointments before saving so
 * that their parallel records follow.
 */
package quasalor.admedfx.tables;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.query.SQLTemplate;

import others.jfxtras.api.AgendaItem;
import others.jfxtras.api.AgendaItemGroup;

public class AgendaAppointment extends Appointment implements AgendaItem {
    private transient Calendar aptStartCal;
    private transient Calendar aptEndCal;
    private transient Calendar locationVisibleUntil;    //Location is no longer shown when this time has past

    @Override
    public Calendar getStartTime() {
        // Built once and cached, so later changes to the appointment date or TimeFrom are not seen
        // until setStartTime replaces the value. Example: an appointment date with TimeFrom 09:30
        // gives 09:30 on that day; seconds and milliseconds come from the date.
        if(aptStartCal == null) {
            aptStartCal = Calendar.getInstance();
            aptStartCal.setTime(getAppointmentDate());
            Calendar timeCal = Calendar.getInstance();
            // TimeFrom must be non-null here; only its hour and minute are used, not its date
            // part.
            timeCal.setTimeInMillis(getTimeFrom().getTime());
            aptStartCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
            aptStartCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        }
        return aptStartCal;
    }

    @Override
    public void setStartTime(Calendar startDateTime) {
        // Replaces only the cache; TimeFrom is not changed and nothing is saved.
        aptStartCal = startDateTime;
    }

    @Override
    public Calendar getEndTime() {
        // Stays null while TimeTo is null, and locationVisibleUntil is only ever assigned here; the
        // summary reads locationVisibleUntil.
        if(aptEndCal == null && getTimeTo() != null) {
            aptEndCal = Calendar.getInstance();
            aptEndCal.setTime(getAppointmentDate());
            Calendar timeCal = Calendar.getInstance();
            timeCal.setTimeInMillis(getTimeTo().getTime());
            aptEndCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
            aptEndCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
            // Cloned so that adding hours does not move the end itself. Example: end 16:00 with a
            // visibility setting of 2 gives 18:00, after which the summary shows only the patient
            // name.
            locationVisibleUntil = (Calendar) aptEndCal.clone();    //End plus the configured visibility time
            locationVisibleUntil.add(Calendar.HOUR_OF_DAY,Settings.getValue(Settings.IntValue.DP_LOCATION_VISIBILITY_TIME));
        }
        return aptEndCal;
    }

    @Override
    public void setEndTime(Calendar endDateTime) {
        // Because the cache is now non-null, getEndTime will not rebuild it, so
        // locationVisibleUntil keeps whatever value it already had.
        aptEndCal = endDateTime;
        // The Time keeps the calendar's full milliseconds, date part included.
        setTimeTo(new Time(endDateTime.getTimeInMillis()));

        //When Visions is present, also update its parallel record
        if(save() == SaveResult.SUCEEDED && Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
            AppointmentOpen.updateParallelRecord(getAppointmentDate(), getAppointmentNo(), (String)readProperty("client_id"), getTimeTo());

            //Also update this and the parallel appointment with an encoded time value (end time moved back 70 years)
            String set1900time = "update APPOINTMENT set TIME_TO = dateadd( year,-70,TIME_TO ) where APPOINT_DATE = #bind($dayt) and (APPOINT_NO = #bind($aptNo) or PAR_APPOINT_NO = #bind($aptNo)) and TIME_TO > '1970-01-01'";
            SQLTemplate updateTime = new SQLTemplate(Appointment.class,set1900time);
            Map<String,Object> parameter = new HashMap<>();
            parameter.put("dayt",getAppointmentDate());
            parameter.put("aptNo",getAppointmentNo());
            updateTime.setParameters(parameter);
            // Runs in this object's own context, unlike the parallel-record update above.
            getObjectContext().performGenericQuery(updateTime);
        }
    }

    @Override
    public Boolean isWholeDay() {
        return false;
    }

    @Override
    public void setWholeDay(Boolean wholeDay) {
        //Always false, nothing to do here!
    }

    /**
     * get() rebuilds the text from the record on every read, so it can change as the clock passes
     * the visibility cutoff without any set.
     */
    private final transient SimpleStringProperty summaryProperty = new SimpleStringProperty() {
        @Override
        public String get() {
            if (getClient_id() != null && !getClient_id().isEmpty() && getPatientInfo() != null) {
                String location = "";
                // Called for its side effect of filling locationVisibleUntil; when TimeTo is null
                // that stays null and the location is always shown.
                getEndTime();
                if (locationVisibleUntil == null || locationVisibleUntil.after(Calendar.getInstance())) {
                    location = getLocation();
                    if (location != null && !location.isBlank()) location = "(" + location + ")";
                    else location = "";
                    // Example: location "Room 2" and description "Consult" give the name plus
                    // "\nConsult (Room 2)"; description "Cancelled" gives the name alone.
                    switch (getDescription().toLowerCase()) {
                        case "manual appointment":
                        case "canceled":
                        case "cancelled":
                        case "gekanselleer":
                            location = "";
                            break;
                        default:
                            if (location.isBlank()) location = getDescription();
                            else location = getDescription() + " " + location;
                            break;
                    }
                    if (!location.isBlank()) location = "\n" + location;
                }
                return getPatientInfo().getFormalName() + location;
            } else return getDescription();
        }
    };

    @Override
    public StringProperty summaryProperty() {
        return summaryProperty;
    }

    @Override
    public String getSummary() {
        return summaryProperty.get();
    }

    @Override
    public void setSummary(String summary) {
        summaryProperty.set(summary);
    }

    @Override
    public AgendaItemGroup getItemGroup() {
        // Without a client the id is group12; for a cancelled description it is group21; otherwise
        // the group comes from the location, and group14 is used only if that lookup returns null.
        String grpID = "group14"; //Default color (none)
        AgendaItemGroup aptGroup = null;

        if(getClient_id() == null || getClient_id().isEmpty()) {
            grpID = "group12";    //Manual appointment
        }
        else {
            String type = getDescription().toLowerCase();   //Translation of 'cancelled'
            // Prefix match, so both "canceled" and "cancelled" hit here, as in the exact cases of
            // the summary switch.
            if(type.startsWith("cancel") || type.startsWith("gekansel")) {
                grpID = "group21";    //Cancelled appointment
            }
            else {  //Get appropriate group definition
                aptGroup = AppointmentStatus.getAgendaItemGroup(getLocation());
            }
        }

        if(aptGroup == null) {
            aptGroup = new AgendaItemGroup().withStyleClass(grpID);
            aptGroup.setDescription(grpID);
        }
        return aptGroup;
    }

    @Override
    public void setItemGroup(AgendaItemGroup group) {
        //Not needed
    }

    /**
     * Starts false, so an item cannot be edited until setEditable(true) is called.
     */
    private final transient BooleanProperty editable = new SimpleBooleanProperty();

    @Override
    public BooleanProperty editableProperty() {
        return editable;
    }

    @Override
    public Boolean isEditable() {
        return editable.getValue();
    }

    @Override
    public void setEditable(Boolean value) {
        editable.set(value);
    }

    @Override
    public String getTooltipText() {
        return null;
    }

    //#########################################
    // This method also updates any Visions
    // associated parallel records that might
    // exist, as well as notifying others
    // about this change.
    public boolean saveTime() {
        // Stays null when Visions is absent, which skips the bulk update below.
        List<Map<String, Object>> bulkParameters = null;
        if(Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
            //When we change the patient/appointment time, then any parallel record
            //associated with this appointment must be updated as well
            bulkParameters = new ArrayList<>();
            // Every modified Appointment in the shared context is gathered, not only this one, and
            // before the save runs.
            Collection<?> aptList = getObjectContext().modifiedObjects();
            for (Object obj : aptList) {
                if (obj instanceof Appointment) {
                    Appointment apt = (Appointment) obj;
                    //Extract sub-set of parameters to update
                    Map<String, Object> parameters = new HashMap<>(4);
                    parameters.put("aptDate", apt.getAppointmentDate());
                    parameters.put("aptNo", apt.getAppointmentNo());
                    parameters.put("start", apt.getTimeFrom());
                    parameters.put("end", apt.getTimeTo());
                    bulkParameters.add(parameters);
                }
            }
        }
        // A failed save returns false before any Visions update or notification takes place.
        if(super.save() != SaveResult.SUCEEDED) return false;

        //Handle save to Visions system
        if(bulkParameters != null && !bulkParameters.isEmpty()) {
            // Runs once per parameter map, copying each appointment's start and end to the rows
            // whose PAR_APPOINT_NO equals its number on that date.
            String sql = "update APPOINTMENT set TIME_FROM=#bind($start), TIME_TO=#bind($end) where APPOINT_DATE=#bind($aptDate) and PAR_APPOINT_NO=#bind($aptNo)";
            SQLTemplate updTime = new SQLTemplate(AgendaAppointment.class, sql);
            updTime.setParameters(bulkParameters.toArray(new Map[0]));
            // Uses the VisionsMap context rather than this object's context.
            VisionsMap.getContext().performNonSelectingQuery(updTime);
        }

        // Payload is the specialist id and the appointment date joined by a colon.
        String updateInfo = getSpecialistInfo().getId() + ":" + getAppointmentDate();
        VisionsMap.notifyOthers("Appointments", updateInfo);
        return true;
    }

    //Equal when both have the same object id
    @Override
    public boolean equals(Object  obj) {
        if(obj instanceof AgendaAppointment) {
            try {
                AgendaAppointment other = (AgendaAppointment) obj;
                // Identity matches first; two distinct objects with a null object id are never
                // equal.
                return this == other || (this.getObjectId() != null && this.getObjectId().equals(other.getObjectId()));
            }
            catch (FaultFailureException ex) {  //Compared against a non-existent object
                try {   //For possible last trace
                    System.err.println("This: " + this);
                    System.err.println("Other:" + obj);
                }
                catch (Exception exx) {}

                ex.printStackTrace();   //Now fall through
            }
        }
        return false;
    }
}
