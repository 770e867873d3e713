/*
 * Maps a patient record to its database row through Cayenne, keeping every value in the inherited
 * property map rather than in Java fields. Each setter hands its value to writeProperty, which
 * records the change in the owning ObjectContext so that the next commit writes it. Each getter
 * reads the value back with readProperty, which first fetches the row if the object is still a
 * hollow fault. The medical scheme is a to-one link to PatientScheme. A concrete subclass must
 * supply the three lifecycle hooks declared at the bottom.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;

import quasalor.admedfx.tables.PatientScheme;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientNew extends CayenneDataObject {

    /**
     * Property name constants used to build query expressions and orderings. The accessors below
     * repeat the same text as literals instead of using these constants, so renaming a property
     * means changing both.
     */
    public static final String DATE_OF_BIRTH_PROPERTY = "dateOfBirth";
    public static final String DEPENDANT_NO_PROPERTY = "dependantNo";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String GENDER_PROPERTY = "gender";
    public static final String ID_NO_PROPERTY = "idNo";
    public static final String INITIALS_PROPERTY = "initials";
    public static final String LANGUAGE_PROPERTY = "language";
    public static final String MAIN_MEMBER_PROPERTY = "mainMember";
    public static final String MED_NO_PROPERTY = "medNo";
    public static final String NAMES_PROPERTY = "names";
    public static final String PATIENT_NO_PROPERTY = "patientNo";
    public static final String POBOX_PROPERTY = "pobox";
    public static final String SURNAME_PROPERTY = "surname";
    public static final String TEL_CELL_PROPERTY = "telCell";
    public static final String TEL_HOME_PROPERTY = "telHome";
    public static final String TEL_WORK_PROPERTY = "telWork";
    public static final String TITLE_PROPERTY = "title";

    public static final String MEDICAL_SCHEME_PROPERTY = "medicalScheme";

    /**
     * Names the primary key column. No accessor exposes it, so the key lives only in the object's
     * ObjectId.
     */
    public static final String CLEINT_NO_PK_COLUMN = "CLEINT_NO";

    public void setDateOfBirth(Date dateOfBirth) {
        writeProperty("dateOfBirth", dateOfBirth);
    }
    public Date getDateOfBirth() {
        // The cast throws ClassCastException if the map holds another type, so the mapped
        // attribute type must stay java.sql.Date, which carries no time of day.
        return (Date)readProperty("dateOfBirth");
    }

    public void setDependantNo(String dependantNo) {
        writeProperty("dependantNo", dependantNo);
    }
    public String getDependantNo() {
        return (String)readProperty("dependantNo");
    }

    public void setFdate(Timestamp fdate) {
        writeProperty("fdate", fdate);
    }
    public Timestamp getFdate() {
        return (Timestamp)readProperty("fdate");
    }

    public void setFstatus(String fstatus) {
        writeProperty("fstatus", fstatus);
    }
    public String getFstatus() {
        return (String)readProperty("fstatus");
    }

    public void setFuser(String fuser) {
        writeProperty("fuser", fuser);
    }
    public String getFuser() {
        return (String)readProperty("fuser");
    }

    public void setGender(String gender) {
        writeProperty("gender", gender);
    }
    public String getGender() {
        return (String)readProperty("gender");
    }

    public void setIdNo(String idNo) {
        writeProperty("idNo", idNo);
    }
    public String getIdNo() {
        return (String)readProperty("idNo");
    }

    public void setInitials(String initials) {
        writeProperty("initials", initials);
    }
    public String getInitials() {
        return (String)readProperty("initials");
    }

    public void setLanguage(String language) {
        writeProperty("language", language);
    }
    public String getLanguage() {
        return (String)readProperty("language");
    }

    public void setMainMember(String mainMember) {
        writeProperty("mainMember", mainMember);
    }
    public String getMainMember() {
        return (String)readProperty("mainMember");
    }

    public void setMedNo(String medNo) {
        writeProperty("medNo", medNo);
    }
    public String getMedNo() {
        return (String)readProperty("medNo");
    }

    public void setNames(String names) {
        writeProperty("names", names);
    }
    public String getNames() {
        return (String)readProperty("names");
    }

    public void setPatientNo(String patientNo) {
        writeProperty("patientNo", patientNo);
    }
    public String getPatientNo() {
        return (String)readProperty("patientNo");
    }

    public void setPobox(String pobox) {
        writeProperty("pobox", pobox);
    }
    public String getPobox() {
        return (String)readProperty("pobox");
    }

    public void setSurname(String surname) {
        writeProperty("surname", surname);
    }
    public String getSurname() {
        return (String)readProperty("surname");
    }

    public void setTelCell(String telCell) {
        writeProperty("telCell", telCell);
    }
    public String getTelCell() {
        return (String)readProperty("telCell");
    }

    public void setTelHome(String telHome) {
        writeProperty("telHome", telHome);
    }
    public String getTelHome() {
        return (String)readProperty("telHome");
    }

    public void setTelWork(String telWork) {
        writeProperty("telWork", telWork);
    }
    public String getTelWork() {
        return (String)readProperty("telWork");
    }

    public void setTitle(String title) {
        writeProperty("title", title);
    }
    public String getTitle() {
        return (String)readProperty("title");
    }

    /**
     * The final true tells Cayenne to also update the reverse relationship on the PatientScheme
     * side when the mapping defines one. Passing null unlinks the current scheme.
     */
    public void setMedicalScheme(PatientScheme medicalScheme) {
        setToOneTarget("medicalScheme", medicalScheme, true);
    }

    public PatientScheme getMedicalScheme() {
        return (PatientScheme)readProperty("medicalScheme");
    }


    /**
     * These names follow Cayenne lifecycle events: post-add runs once a new object is registered
     * in a context, pre-update runs before changed values are committed, and pre-persist runs
     * before a new row is inserted. Whether they fire depends on the callback mapping.
     */
    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
