/*
 * Cayenne-mapped record linking a patient (client_id) to an allergy or condition (allergy_id),
 * where group_id decides which kind it is. isAllergy and isUnknown classify entries by group_id,
 * and isUnknown also drives whether a delete is audited. The audit hooks hand the object to
 * FDataAudit; before a delete the note or the name is blanked and the change is audited as an
 * update. Equality and hashing use allergy_id, so an entry can match another patient entry or an
 * AllergyOrCondition whose primary key equals that id.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PatientAllergyOrCondition;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;

public class PatientAllergyOrCondition extends _PatientAllergyOrCondition{


    /**
     * A null group counts as an allergy; otherwise any positive group except 3 does, e.g. group 2
     * gives true, while group 3 or 0 gives false.
     */
    public boolean isAllergy() {
        if (getGroup_id() == null)
            return true;
        else if (getGroup_id() > 0 && getGroup_id() != 3) {
            return true;
        } else
            return false;
    }

    /**
     * Only groups below 1 are unknown; a null group is logged to stderr with the record's fields
     * and a stack trace, then treated as not unknown.
     */
    public boolean isUnknown() {
        if (getGroup_id() == null) {
            System.err.println("PersistenceState HOLLOW: " + getPersistenceState());
            System.err.println("Name: [" + getName() + "]  ->  " + getPersistenceState());
            System.err.println("G_ID: [" + getGroup_id() + "]  ->  " + getPersistenceState());
            System.err.println("A_ID: [" + getAllergy_id() + "]  ->  " + getPersistenceState());
            System.err.println("P_ID: [" + getClient_id() + "]  ->  " + getPersistenceState());
        }
        if (getGroup_id() == null) {
            System.err.println(super.toString());
            new RuntimeException("Missing Allergy / Condition: " + getAllergy_id()).printStackTrace();
            return false;
        } else if (getGroup_id() < 1)
            return true;
        else
            return false;
    }

    @Override
    protected void auditUpdate() {
        FDataAudit.auditUpdate(this);
    }

    @Override
    protected void auditPreDelete() {
        // Marks the object DELETED and clears the note if present, otherwise the name, then
        // records that state as an update audit.
        setPersistenceState(PersistenceState.DELETED);
        if (getNote() != null) {
            setNote(null);
        } else {
            setName(null);
        }
        FDataAudit.auditUpdate(this);
    }

    @Override
    protected void auditPostDelete() {
        // Entries with a group below 1 are not audited as deletions; a null group logs diagnostics
        // inside isUnknown and is still audited.
        if (!isUnknown())
            FDataAudit.auditDelete(this);
    }


    public void save() {
        this.getObjectContext().commitChanges();
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == null )
            return false;

        try {
            if (obj instanceof PatientAllergyOrCondition) {
                if (this == obj ||  this.getAllergy_id().equals(((PatientAllergyOrCondition)obj).getAllergy_id())) {
                    return true;
                }
            } else if (obj instanceof AllergyOrCondition) {
                // An AllergyOrCondition matches when its integer primary key equals this entry's
                // allergy id.
                if (this.getAllergy_id() == Cayenne.intPKForObject((AllergyOrCondition)obj)) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (FaultFailureException ex) {
            try {
                System.err.println("This: " + this);
                System.err.println("Other:" + obj);
            } catch (Exception ignored) {}
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes on allergy id only, matching equals between two patient entries; a null id hashes
        // to 0.
        Object id = getAllergy_id();
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        String name = getName();
        // Names starting with "Other" are shown as the free-text note instead, e.g. name "Other"
        // with note "Latex" displays "Latex".
        if ( name !=null && name.startsWith("Other")) {
            name = getNote();
        }
        return name;
    }
}
