/*
 * Holds a patient's medical history notes, chronic medicines and previous operations as an Apache
 * Cayenne data object, with each accessor forwarding to readProperty or writeProperty under its
 * string key. Unlike the diagnosis classes it imports java.util.Date, so fdate here is a plain
 * Date. Subclasses must implement the four lifecycle hooks; none is called in this class.
 */
package quasalor.admedfx.tables.auto;

import java.util.Date;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientHistory extends CayenneDataObject {

    public static final String CHRONIC_MEDICINES_PROPERTY = "chronicMedicines";
    public static final String FAMILY_NOTES_PROPERTY = "familyNotes";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String MEDICAL_NOTES_PROPERTY = "medicalNotes";
    /**
     * patientNo is an ordinary stored attribute, separate from the MED_HIST_ID primary key, and
     * nothing here checks that it matches the patient record that links to this history.
     */
    public static final String PATIENT_NO_PROPERTY = "patientNo";
    public static final String PREVIOUS_OPS_PROPERTY = "previousOps";
    public static final String SPECIALIST_NOTES_PROPERTY = "specialistNotes";

    public static final String MED_HIST_ID_PK_COLUMN = "MED_HIST_ID";

    /**
     * Each notes field is free text passed straight to writeProperty; passing null stores null.
     */
    public void setChronicMedicines(String chronicMedicines) {
        writeProperty(CHRONIC_MEDICINES_PROPERTY, chronicMedicines);
    }

    public String getChronicMedicines() {
        return (String) readProperty(CHRONIC_MEDICINES_PROPERTY);
    }

    public void setFamilyNotes(String familyNotes) {
        writeProperty(FAMILY_NOTES_PROPERTY, familyNotes);
    }

    public String getFamilyNotes() {
        return (String) readProperty(FAMILY_NOTES_PROPERTY);
    }

    /**
     * Accepts any java.util.Date, Timestamp included, and the getter returns whatever subtype was
     * stored.
     */
    public void setFdate(Date fdate) {
        writeProperty(FDATE_PROPERTY, fdate);
    }

    public Date getFdate() {
        return (Date) readProperty(FDATE_PROPERTY);
    }

    public void setFstatus(String fstatus) {
        writeProperty(FSTATUS_PROPERTY, fstatus);
    }

    public String getFstatus() {
        return (String) readProperty(FSTATUS_PROPERTY);
    }

    public void setFuser(String fuser) {
        writeProperty(FUSER_PROPERTY, fuser);
    }

    public String getFuser() {
        return (String) readProperty(FUSER_PROPERTY);
    }

    public void setMedicalNotes(String medicalNotes) {
        writeProperty(MEDICAL_NOTES_PROPERTY, medicalNotes);
    }

    public String getMedicalNotes() {
        return (String) readProperty(MEDICAL_NOTES_PROPERTY);
    }

    public void setPatientNo(String patientNo) {
        writeProperty(PATIENT_NO_PROPERTY, patientNo);
    }

    public String getPatientNo() {
        return (String) readProperty(PATIENT_NO_PROPERTY);
    }

    public void setPreviousOps(String previousOps) {
        writeProperty(PREVIOUS_OPS_PROPERTY, previousOps);
    }

    public String getPreviousOps() {
        return (String) readProperty(PREVIOUS_OPS_PROPERTY);
    }

    public void setSpecialistNotes(String specialistNotes) {
        writeProperty(SPECIALIST_NOTES_PROPERTY, specialistNotes);
    }

    public String getSpecialistNotes() {
        return (String) readProperty(SPECIALIST_NOTES_PROPERTY);
    }

    /**
     * These four hooks, auditUpdate among them, are abstract, so each concrete subclass must
     * define them.
     */
    protected abstract void onPostAdd();

    protected abstract void auditUpdate();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();
}
