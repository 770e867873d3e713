/*
 * Wraps one procedure line of an appointment for a JavaFX table, with a note property and a
 * row-style property that the cells bind to. Setting the note, or a change in a watched duplicate
 * count, runs checkForMandatoryNote. That check sets the style to "mandatory-cell" when a required
 * note is blank or the note is longer than the note column allows. The procedure is given through
 * setProcedure, which must run before setAppointmentAdmin so the procedure can be copied into the
 * admin's object context.
 */
package quasalor.admedfx.tables;

import java.util.Objects;
import java.util.SortedMap;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import quasalor.admedfx.tables.auto._AppointmentProcedure;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.map.ObjAttribute;

public class AppointmentProcedure extends _AppointmentProcedure implements CayenneInterface,
        TableRowStyleInterface, ChangeListener<Number>, Comparable<Object> {

    /**
     * Shared by all instances; -1 means the note column length has not yet been read from the
     * entity metadata.
     */
    private static int maxNoteLength = -1;
    private transient int duplicateCount = 0;

    public Object getID() {
        return Cayenne.pkForObject(this);
    }


    //alias
    private final transient StringProperty noteProp = new SimpleStringProperty(this, getClass().getName()) {
        @Override
        public String get() {
            // Filled from getNote on the first read, so a missing note reads as "" rather than
            // null; setting a value re-runs the mandatory-note check.
            String note = super.get();
            if (note == null) {
                note = getNote();
                super.set(note);
            }
            return note;
        }

        @Override
        public void set(String note) {
            super.set(note);
            checkForMandatoryNote();
        }
    };

    public StringProperty noteProperty() {
        return noteProp;
    }

    @Override
    public String getNote() {
        String note = super.getNote();
        return note == null ? "" : note;
    }

    private void checkForMandatoryNote() {
        // Flags the row when the note is blank and either a duplicate exists or the procedure
        // requires a note, e.g. duplicateCount 2 with note "  ". A note longer than the column is
        // flagged too; otherwise the style is cleared only if this check had set it.
        if ((duplicateCount > 0 || getProcedure().isNoteMandatory()) && noteProp.get().isBlank()) {
            styleProp.set("mandatory-cell");
        } else if (noteProp.get().length() > getNoteMaxLength()) {
            styleProp.set("mandatory-cell");
        } else if (styleProp.get() == "mandatory-cell") {
            styleProp.set(null);
        }
    }

    public int getNoteMaxLength() {
        // Looked up once for all instances. For an object that is still transient, a fresh object
        // created in the shared context supplies the entity metadata for the "note" attribute.
        if (maxNoteLength < 0) {
            SortedMap<String, ObjAttribute> attribMap;
            if (getPersistenceState() == PersistenceState.TRANSIENT) {
                var tmp = VisionsMap.getContext().newObject(getClass());
                attribMap = Cayenne.getObjEntity(tmp).getAttributeMap();
            } else
                attribMap = Cayenne.getObjEntity(this).getAttributeMap();
            ObjAttribute fldAttrib = attribMap.get("note");
            maxNoteLength = fldAttrib.getMaxLength();
        }
        return maxNoteLength;
    }

    private final transient StringProperty styleProp = new SimpleStringProperty();

    @Override
    public StringProperty rowStyleProperty() {
        return styleProp;
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldCount, Number newCount) {
        // Takes the new duplicate count from the observable this instance listens to and rechecks
        // the note, so a count rising to 1 flags a blank note.
        this.duplicateCount = newCount.intValue();
        checkForMandatoryNote();
    }

    private transient String procCode;
    private transient ProcedureCode procedure;

    @Override
    public String getCode() {
        // Caches the stored code; setProcedure clears this cache so the next read picks up the new
        // code.
        if (procCode == null)
            procCode = super.getCode();
        return procCode;
    }

    @Override
    public ProcedureCode getProcedure() {
        // Prefers the procedure given to setProcedure over the stored relationship.
        if (procedure != null)
            return procedure;
        else
            return super.getProcedure();
    }

    /**
     * Ignores any code passed here; the code changes only through setProcedure.
     */
    @Override
    @Deprecated
    public void setCode(String newCode) {
    }

    @Override
    public void setProcedure(ProcedureCode code) {
        // A code that exists with no procedure set through this method is treated as committed and
        // cannot be replaced; the first call on a new line passes.
        if (procedure == null && getCode() != null)
            throw new UnsupportedOperationException("Committed Procedure Code cannot be changed !");
        super.setCode(code.getCode());
        procCode = null;
        procedure = code;
    }

    @Override
    public void setAppointmentAdmin(AppointmentAdmin admin) {
        // Throws NullPointerException when setProcedure has not run, because the procedure is
        // copied into the admin's context below.
        Objects.requireNonNull(procedure, "Procedure must be set before AppointmentAdmin !");
        if (getObjectContext() != null && admin != null)
            setObjectContext(admin.getObjectContext());
        // The relationship takes the admin context's local copy of the procedure, so both related
        // objects share one context; a null admin clears it.
        super.setProcedure(admin == null ? null : admin.getObjectContext().localObject(procedure));
        super.setAppointmentAdmin(admin);
    }

    public boolean isCommited() {
        if (getPersistenceState() == PersistenceState.COMMITTED)
            return true;
        else
            return false;
    }

    public boolean isNew() {
        if (getPersistenceState() == PersistenceState.NEW)
            return true;
        else
            return false;
    }

    @Override
    public int compareTo(Object obj) {
        // Orders lines by code followed by note, ignoring case, so "A10"+"left" equals
        // "a10"+"Left". Procedure codes and strings compare case-sensitively by code, and anything
        // else sorts as less.
        if (obj instanceof AppointmentProcedure) {
            AppointmentProcedure aptProc = (AppointmentProcedure) obj;
            String otherCodeNote = aptProc.getCode();
            otherCodeNote += aptProc.noteProperty().get();
            String thisCodeNote = getCode();
            thisCodeNote += noteProp.get();
            return thisCodeNote.compareToIgnoreCase(otherCodeNote);
        } else {
            if (obj instanceof ProcedureCode)
                return getCode().compareTo(((ProcedureCode) obj).getCode());

            if (obj instanceof String)
                return getCode().compareTo(obj.toString());
        }
        return -1;
    }

    @Override
    public String toString() {
        // Shows the stored note beside the edited note, since the two can differ after an edit.
        return getCode() + "  DB_Note: " + getNote() + "  GUI_Note: " + noteProp.get();
    }
}
