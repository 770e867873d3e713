/*
 * Represents an appointment status, used both in editing lists and for colouring agenda items.
 * Each instance carries JavaFX properties for selection, name and colour. Selection is single
 * across all instances by default, through a static last-selected reference. save writes the
 * edited name, but for a new status it commits an AppointmentType row in the status group and then
 * notifies others. Static helpers cache the status list and one AgendaItemGroup per status name,
 * and refreshAgendaItemGroup and a shared refresh flag reset these caches.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import quasalor.admedfx.tables.auto._AppointmentStatus;

import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.query.SQLTemplate;

import others.jfxtras.api.AgendaItemGroup;

public class AppointmentStatus extends _AppointmentStatus implements Comparable<String> {

    public static final String SELECTED_PROPERTY = "selected";
    private static boolean singleSelection = true; ///for implementing single selection mode only
    private static AppointmentStatus lastSelected;  ///for implementing single selection mode only

    public static void setSingleSelection(boolean b) {
        singleSelection = b;
    }

    //single selection property
    private final transient BooleanProperty selectedProp = new SimpleBooleanProperty(false)
    {
        @Override
        public void set(boolean newVal)
        {
            if (newVal)
            {
                // Selecting any status deselects the one selected before, even if that is this
                // same instance, which then ends up selected; deselecting leaves lastSelected in
                // place.
                if (singleSelection && lastSelected != null)
                    lastSelected.selectedProperty().set(false);
                lastSelected = AppointmentStatus.this;
            }
            super.set(newVal);
        }
    };

    public BooleanProperty selectedProperty() {
        return selectedProp;
    }

    public void setSelected(boolean on) {
        selectedProp.set(on);
        // Records the programmatic state so isSelected can tell it apart from later changes made
        // through the property.
        wasThisStatus = on;
    }

    //test to see whether this item has just been selected or is an earlier selection
    private transient boolean wasThisStatus = false;

    public Boolean isSelected() {
        // Returns null while the property still matches the last setSelected value, otherwise the
        // current value. After setSelected(true), selecting another status makes this return
        // false.
        if (wasThisStatus == selectedProp.get())
            return null;
        else
            return selectedProp.get();
    }

    //STATUS NAME ALIAS

    private final transient StringProperty nameProp = new SimpleStringProperty() {
        @Override
        public String get() {
            // Shows the edited name if one was set, else the stored name; save copies the edited
            // name into the entity.
            if (super.get() != null)
                return super.get();
            else
                return AppointmentStatus.this.getName();
        }
    };

    public StringProperty nameProperty() {
        return nameProp;
    }

    @Override
    @Deprecated
    public void setName(String name) {
        // Names change through nameProperty and save, which writes them with super.setName.
        throw new UnsupportedOperationException("Use nameProperty !");
    }

    public ObjectProperty<Color> colorProperty() {
        return colorProp;
    }

    private final transient ObjectProperty<Color> colorProp = new SimpleObjectProperty<>() {
        @Override
        public Color get() {
            if (super.get() != null)
                return super.get();

            // A blank or unparsable stored colour shows as transparent.
            if (getColor() == null || getColor().isBlank()) {
                return Color.TRANSPARENT;
            }
            try {
                return Color.web(getColor());
            } catch (IllegalArgumentException EX) {
                return Color.TRANSPARENT;
            }
        }

        @Override
        public void set(Color newVal) {
            // Stores the colour's hex text without the "0x" prefix, e.g. Color.RED is stored as
            // "ff0000ff".
            setColor(newVal.toString().replaceFirst("0x", ""));
            super.set(newVal);
        }
    };

    @Override
    public int compareTo(String aptType) {
        return getName().compareToIgnoreCase(aptType);
    }

    public boolean isNew() {
        if (getPersistenceState() == PersistenceState.NEW)
            return true;
        else
            return false;
    }

    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }

    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    public SaveResult save() {
        // A blank edited name is refused before anything is written.
        if (nameProp.get().isBlank())
            return SaveResult.FAILED;

        String prevName = getName();

        super.setName(nameProp.get());

        try {
            // An existing status is committed as itself. A changed name is then written into
            // recent appointments, and others are notified with the previous name.
            if (getPersistenceState() != PersistenceState.NEW) {
                getObjectContext().commitChanges();

                if (prevName.compareTo(nameProp.get()) != 0) {
                    updateReferences(prevName, nameProp.get());
                }
                VisionsMap.notifyOthers("AppointmentStatusType", prevName);
            } else {

                // A new status is not committed as itself; its name and colour go into a new
                // AppointmentType row in the StatusTypes group, committed in the shared context.
                AppointmentType newStatus = VisionsMap.getContext().newObject(AppointmentType.class);

                newStatus.setGroup("StatusTypes");
                newStatus.setResource("Parent");
                newStatus.setColor(getColor());
                newStatus.setName(getName());
                newStatus.setCategory("Gen");

                newStatus.getObjectContext().commitChanges();

                // Marks this save as name@hashCode so refreshAgendaItemGroup can recognise this
                // notification and not set refresh a second time.
                added = getName() + "@" + hashCode();

                VisionsMap.notifyOthers("AppointmentStatusType", added);
                refresh.set(true);
            }
        } catch (Exception EX) {
            // On any failure the edited name goes back to the previous one and pending changes are
            // rolled back; a duplicate failure is reported as its own result.
            nameProp.set(prevName);
            getObjectContext().rollbackChanges();
            if (VisionsMap.isDuplicateFailure(EX))
                return SaveResult.DUPLICATE_ERROR;
            else
                return SaveResult.FAILED;
        }
        return SaveResult.SUCEEDED;
    }

    private void updateReferences(String prevName, String newName) {
        // Renames only appointments dated on or after the current time minus 100663296
        // milliseconds. Every occurrence of the old name is replaced in STATUS1 values that start
        // with it.
        long yesterday = System.currentTimeMillis() - 100663296L;
        var renameSql = "update APPOINTMENT set STATUS1 = replace( STATUS1, #bind($oldName), #bind($newName) ) where STATUS1 like #bind($oldNamePattern) and APPOINT_DATE >= '"
                + new Date(yesterday) + "'";
        var renameQry = new SQLTemplate(Appointment.class, renameSql);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("oldName", prevName);
        parameters.put("newName", newName);
        parameters.put("oldNamePattern", prevName + "%");
        renameQry.setParameters(parameters);
        VisionsMap.getContext().performNonSelectingQuery(renameQry);
    }

    /**
     * Splits a status at the spaces around an hh:mm time: "Arrived 10:30 Dr" gives "Arrived", "
     * 10:30" and "Dr", and the time keeps its leading space.
     */
    public final static Pattern TIME_PATTERN = Pattern.compile("((?<= \\d{2}:\\d{2}) |(?= \\d{2}:\\d{2}))");

    private static Map<String, AgendaItemGroup> groupMap = new HashMap<>();
    /**
     * Starts true so the first getStatusList call asks for a fresh list.
     */
    private static AtomicBoolean refresh = new AtomicBoolean(true);
    private static String added;

    public static void refreshAgendaItemGroup(String name) {
        // Any name except the marker left by the last new-status save sets refresh; the cached
        // group for that name is dropped either way.
        if (!name.equals(added))
            refresh.set(true);
        groupMap.remove(name);
    }

    public static List<AppointmentStatus> getStatusList() {
        // Passes true only on the first call after refresh was set, clearing the flag in the same
        // step; an empty result is replaced with a new ArrayList.
        List<AppointmentStatus> list = VisionsMap.getAppointmentStatus(refresh.getAndSet(false));
        if (list.isEmpty()) {
            list = new ArrayList<>();
        }
        return list;
    }

    static AgendaItemGroup getAgendaItemGroup(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }

        // Keeps only the text before the time, so "Arrived 10:30 Dr" is looked up as "Arrived".
        status = TIME_PATTERN.split(status)[0];

        AgendaItemGroup aptGroup = groupMap.get(status);

        if (aptGroup == null) {
            List<AppointmentStatus> statList = getStatusList();
            // Binary search by name ignoring case, so the list must be ordered the same way. A
            // status that is not found gets no cached group and is searched again on the next
            // call.
            int index = Collections.binarySearch(statList, status);
            if (index > -1) {
                String color = statList.get(index).getColor();
                aptGroup = new AgendaItemGroup() {
                    @Override
                    public String getBackground() {
                        return color;
                    }
                };
                groupMap.put(status, aptGroup);
            }
        }

        return aptGroup;
    }
}
