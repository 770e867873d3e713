/*
 * Represents an appointment type with JavaFX properties for single selection and colour, ordered
 * by name ignoring case. save commits the edited name. When an existing type is renamed, raw SQL
 * then rewrites the old name across appointments, child types, calendar templates and procedure
 * links. Selection uses its own static last-selected reference, separate from the one for
 * statuses.
 */
package quasalor.admedfx.tables;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import quasalor.admedfx.tables.auto._AppointmentType;

import org.apache.cayenne.PersistenceState;

public class AppointmentType extends _AppointmentType implements Comparable<String> {

    public static final String SELECTED_PROPERTY = "selected";
    private static boolean singleSelection = true; ///for implementing single selection mode only
    private static AppointmentType lastSelected;  ///for implementing single selection mode only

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
                // Selecting any type deselects the one selected before; deselecting does not clear
                // lastSelected.
                if (singleSelection && lastSelected != null)
                    lastSelected.selectedProperty().set(false);
                lastSelected = AppointmentType.this;
            }
            super.set(newVal);
        }
    };

    public BooleanProperty selectedProperty() {
        return selectedProp;
    }

    public void setSelected(boolean on) {
        selectedProp.set(on);
        // Remembers the programmatic state that isSelected compares against.
        wasThisType = on;
    }

    //test to see whether this item has just been selected or is an earlier selection
    private transient boolean wasThisType = false;

    public Boolean isSelected() {
        // Null means unchanged since setSelected; otherwise the value was changed through the
        // property, e.g. false after another type was selected.
        if (wasThisType == selectedProp.get())
            return null;
        else
            return selectedProp.get();
    }

    private final transient ObjectProperty<Color> colorProp = new SimpleObjectProperty<>() {
        @Override
        public Color get() {
            if (super.get() != null)
                return super.get();

            // A blank or unparsable stored colour shows as black.
            if (getColor() == null || getColor().isBlank()) {
                return Color.BLACK;
            }
            try {
                return Color.web(getColor());
            } catch (IllegalArgumentException EX) {
                return Color.BLACK;
            }
        }

        @Override
        public void set(Color newVal) {
            // Stores the Color.toString text with its prefix, e.g. "0xff0000ff" for red.
            AppointmentType.this.setColor(newVal.toString());
            super.set(newVal);
        }
    };

    public ObjectProperty<Color> colorProperty() {
        return colorProp;
    }

    @Override
    public int compareTo(String aptType) {
        return getName().compareToIgnoreCase(aptType);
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

    @Override
    public SaveResult save() {
        if (nameProp.get().isBlank())
            return SaveResult.FAILED;
        // Read before committing, because a successful commit moves a new object out of the NEW
        // state.
        final int state = getPersistenceState();
        String prevName = getName();
        super.setName(nameProp.get());

        try {
            getObjectContext().commitChanges();
        } catch (Exception EX) {
            // Restores the edited name and discards pending changes; a duplicate failure is
            // reported as its own result.
            nameProp.set(prevName);
            getObjectContext().rollbackChanges();
            if (VisionsMap.isDuplicateFailure(EX))
                return SaveResult.DUPLICATE_ERROR;
            else
                return SaveResult.FAILED;
        }
        // Only a type that was saved before and whose name changed has references to rewrite, and
        // only after its own commit succeeded.
        if ((state != PersistenceState.NEW) && (prevName.compareTo(nameProp.get()) != 0))
            updateOtherReferences(prevName, nameProp.get());

        return SaveResult.SUCEEDED;
    }

    private void updateOtherReferences(String prevName, String newName) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("prefix", getPrefix());
        parameters.put("oldName", prevName);
        parameters.put("newName", newName);
        parameters.put("oldNamePattern", prevName + "%");
        parameters.put("prefixedOldName", getPrefix() + prevName);
        parameters.put("prefixedNewName", getPrefix() + newName);

        // Appointments whose type starts with the old name get every occurrence replaced, e.g.
        // "Consult Long" becomes "Review Long" when "Consult" is renamed "Review".
        updateReferencesIn(Appointment.class, "update APPOINTMENT set ACTIVITY_TYPE = replace( ACTIVITY_TYPE, #bind($oldName), #bind($newName) ) where ACTIVITY_TYPE like #bind($oldNamePattern);", parameters);
        // Child types under the old parent get the new parent name and the replaced type name.
        updateReferencesIn(AppointmentType.class, "update APP_TYPE set ACTIVITY_TYPE = replace( ACTIVITY_TYPE, #bind($oldName), #bind($newName) ), PAR_ACTIVITY_TYPE = #bind($newName) where PAR_ACTIVITY_TYPE = #bind($oldName);", parameters);
        updateReferencesIn(AppointmentType.class, "update CALENDAR_TEMPLATE set ACTIVITY_TYPE = #bind($newName) where ACTIVITY_TYPE = #bind($oldName);", parameters);
        // Procedure links hold the prefixed name, so "Appointment_Consult" becomes
        // "Appointment_Review".
        updateReferencesIn(ProcedureLink.class, "update L_SAMA_CODES_ACT_TYPE set ACTIVITY_TYPE = #bind($prefixedNewName) where ACTIVITY_TYPE = #bind($prefixedOldName);", parameters);
    }

    @Override
    public String getPrefix() {
        return "Appointment_";
    }

    @Override
    public boolean equals(Object obj) {
        // An AppointmentOpenType counts as equal when its description matches this name exactly.
        if (obj instanceof AppointmentOpenType)
            return this.getName().equals(((AppointmentOpenType) obj).getDescription());
        else
            return super.equals(obj);
    }

    @Override
    public String toString() {
        return getName();
    }

}
