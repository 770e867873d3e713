/*
 * Maps a patient's personal, contact and address details as an Apache Cayenne data object. Every
 * plain accessor forwards to readProperty or writeProperty under one of the string keys, so reads
 * return whatever Cayenne holds for the object, or null when unset, and writes are recorded for
 * the next commit. Three to-one links join the record to its history, scheme and image objects.
 * They are set through setToOneTarget rather than writeProperty so the relationship is kept in
 * step on both sides. A concrete subclass must supply onPreUpdate.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;

import quasalor.admedfx.tables.PatientHistory;
import quasalor.admedfx.tables.PatientImage;
import quasalor.admedfx.tables.PatientScheme;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientDetail extends CayenneDataObject {

    /**
     * Keys shared by each getter and setter pair; as public constants they name the mapped
     * attributes, and a key that drifts from the mapping breaks both accessors that use it.
     */
    public static final String CONTACT_PERSON_PROPERTY = "contactPerson";
    public static final String CONTACT_TEL_PROPERTY = "contactTel";
    public static final String DATE_OF_BIRTH_PROPERTY = "dateOfBirth";
    public static final String DEPENDANT_NO_PROPERTY = "dependantNo";
    public static final String EMAIL_PROPERTY = "email";
    public static final String EMPLOYER_PROPERTY = "employer";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FILE_NO_PROPERTY = "fileNo";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String GENDER_PROPERTY = "gender";
    public static final String ID_NO_PROPERTY = "idNo";
    public static final String INITIALS_PROPERTY = "initials";
    public static final String LANGUAGE_PROPERTY = "language";
    public static final String MAIN_MEMBER_PROPERTY = "mainMember";
    public static final String MARKETING_PROPERTY = "marketing";
    public static final String MED_NO_PROPERTY = "medNo";
    public static final String NAMES_PROPERTY = "names";
    public static final String PATIENT_NO_PROPERTY = "patientNo";
    public static final String POBOX_PROPERTY = "pobox";
    public static final String POBOX_CITY_PROPERTY = "poboxCity";
    public static final String POBOX_CODE_PROPERTY = "poboxCode";
    public static final String POBOX_SUBURB_PROPERTY = "poboxSuburb";
    public static final String REMARKS_PROPERTY = "remarks";
    public static final String RESIDENTIAL_PROPERTY = "residential";
    public static final String RESIDENTIAL_CITY_PROPERTY = "residentialCity";
    public static final String RESIDENTIAL_CODE_PROPERTY = "residentialCode";
    public static final String RESIDENTIAL_SUBURB_PROPERTY = "residentialSuburb";
    public static final String SPECTACLES_PROPERTY = "spectacles";
    public static final String SURNAME_PROPERTY = "surname";
    public static final String TEL_CELL_PROPERTY = "telCell";
    public static final String TEL_HOME_PROPERTY = "telHome";
    public static final String TEL_WORK_PROPERTY = "telWork";
    public static final String TITLE_PROPERTY = "title";

    /**
     * Keys of the three to-one relationships, read with readProperty but written only through
     * setToOneTarget.
     */
    public static final String MEDICAL_HISTORY_PROPERTY = "medicalHistory";
    public static final String MEDICAL_SCHEME_PROPERTY = "medicalScheme";
    public static final String MUGSHOT_PROPERTY = "mugshot";

    /**
     * Names a primary-key column, not an object property, so no getter or setter here touches it;
     * use the constant exactly as spelled.
     */
    public static final String CLEINT_NO_PK_COLUMN = "CLEINT_NO";

    /**
     * Passes the value straight to writeProperty without trimming or checking, as every String
     * setter here does, so null and empty strings are stored as given.
     */
    public void setContactPerson(String contactPerson) {
        writeProperty(CONTACT_PERSON_PROPERTY, contactPerson);
    }

    /**
     * Returns null until a value is set or fetched; the cast throws ClassCastException if the
     * stored value is not a String.
     */
    public String getContactPerson() {
        return (String) readProperty(CONTACT_PERSON_PROPERTY);
    }

    public void setContactTel(String contactTel) {
        writeProperty(CONTACT_TEL_PROPERTY, contactTel);
    }

    public String getContactTel() {
        return (String) readProperty(CONTACT_TEL_PROPERTY);
    }

    /**
     * Takes java.sql.Date, a date with no time of day, while fdate below uses Timestamp; the
     * getter casts to java.sql.Date, so a value stored as another Date type would throw
     * ClassCastException on read.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        writeProperty(DATE_OF_BIRTH_PROPERTY, dateOfBirth);
    }

    public Date getDateOfBirth() {
        return (Date) readProperty(DATE_OF_BIRTH_PROPERTY);
    }

    public void setDependantNo(String dependantNo) {
        writeProperty(DEPENDANT_NO_PROPERTY, dependantNo);
    }

    public String getDependantNo() {
        return (String) readProperty(DEPENDANT_NO_PROPERTY);
    }

    public void setEmail(String email) {
        writeProperty(EMAIL_PROPERTY, email);
    }

    public String getEmail() {
        return (String) readProperty(EMAIL_PROPERTY);
    }

    public void setEmployer(String employer) {
        writeProperty(EMPLOYER_PROPERTY, employer);
    }

    public String getEmployer() {
        return (String) readProperty(EMPLOYER_PROPERTY);
    }

    /**
     * Stored as a Timestamp, which keeps the time of day down to nanoseconds, unlike dateOfBirth.
     */
    public void setFdate(Timestamp fdate) {
        writeProperty(FDATE_PROPERTY, fdate);
    }

    public Timestamp getFdate() {
        return (Timestamp) readProperty(FDATE_PROPERTY);
    }

    public void setFileNo(String fileNo) {
        writeProperty(FILE_NO_PROPERTY, fileNo);
    }

    public String getFileNo() {
        return (String) readProperty(FILE_NO_PROPERTY);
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

    public void setGender(String gender) {
        writeProperty(GENDER_PROPERTY, gender);
    }

    public String getGender() {
        return (String) readProperty(GENDER_PROPERTY);
    }

    public void setIdNo(String idNo) {
        writeProperty(ID_NO_PROPERTY, idNo);
    }

    public String getIdNo() {
        return (String) readProperty(ID_NO_PROPERTY);
    }

    public void setInitials(String initials) {
        writeProperty(INITIALS_PROPERTY, initials);
    }

    public String getInitials() {
        return (String) readProperty(INITIALS_PROPERTY);
    }

    public void setLanguage(String language) {
        writeProperty(LANGUAGE_PROPERTY, language);
    }

    public String getLanguage() {
        return (String) readProperty(LANGUAGE_PROPERTY);
    }

    public void setMainMember(String mainMember) {
        writeProperty(MAIN_MEMBER_PROPERTY, mainMember);
    }

    public String getMainMember() {
        return (String) readProperty(MAIN_MEMBER_PROPERTY);
    }

    /**
     * The primitive is autoboxed to Boolean before it reaches writeProperty, so a value set
     * through this path is never null.
     */
    public void setMarketing(boolean marketing) {
        writeProperty(MARKETING_PROPERTY, marketing);
    }

    /**
     * Maps a null stored value to false, so an unset column cannot be told apart from an explicit
     * false; a freshly created object with no marketing value reports false.
     */
    public boolean isMarketing() {
        // The cast accepts null, so the null check below is what keeps unboxing from throwing
        // NullPointerException.
        Boolean value = (Boolean) readProperty(MARKETING_PROPERTY);
        return value != null ? value.booleanValue() : false;
    }

    public void setMedNo(String medNo) {
        writeProperty(MED_NO_PROPERTY, medNo);
    }

    public String getMedNo() {
        return (String) readProperty(MED_NO_PROPERTY);
    }

    public void setNames(String names) {
        writeProperty(NAMES_PROPERTY, names);
    }

    public String getNames() {
        return (String) readProperty(NAMES_PROPERTY);
    }

    public void setPatientNo(String patientNo) {
        writeProperty(PATIENT_NO_PROPERTY, patientNo);
    }

    public String getPatientNo() {
        return (String) readProperty(PATIENT_NO_PROPERTY);
    }

    public void setPobox(String pobox) {
        writeProperty(POBOX_PROPERTY, pobox);
    }

    public String getPobox() {
        return (String) readProperty(POBOX_PROPERTY);
    }

    public void setPoboxCity(String poboxCity) {
        writeProperty(POBOX_CITY_PROPERTY, poboxCity);
    }

    public String getPoboxCity() {
        return (String) readProperty(POBOX_CITY_PROPERTY);
    }

    public void setPoboxCode(String poboxCode) {
        writeProperty(POBOX_CODE_PROPERTY, poboxCode);
    }

    public String getPoboxCode() {
        return (String) readProperty(POBOX_CODE_PROPERTY);
    }

    public void setPoboxSuburb(String poboxSuburb) {
        writeProperty(POBOX_SUBURB_PROPERTY, poboxSuburb);
    }

    public String getPoboxSuburb() {
        return (String) readProperty(POBOX_SUBURB_PROPERTY);
    }

    public void setRemarks(String remarks) {
        writeProperty(REMARKS_PROPERTY, remarks);
    }

    public String getRemarks() {
        return (String) readProperty(REMARKS_PROPERTY);
    }

    public void setResidential(String residential) {
        writeProperty(RESIDENTIAL_PROPERTY, residential);
    }

    public String getResidential() {
        return (String) readProperty(RESIDENTIAL_PROPERTY);
    }

    public void setResidentialCity(String residentialCity) {
        writeProperty(RESIDENTIAL_CITY_PROPERTY, residentialCity);
    }

    public String getResidentialCity() {
        return (String) readProperty(RESIDENTIAL_CITY_PROPERTY);
    }

    public void setResidentialCode(String residentialCode) {
        writeProperty(RESIDENTIAL_CODE_PROPERTY, residentialCode);
    }

    public String getResidentialCode() {
        return (String) readProperty(RESIDENTIAL_CODE_PROPERTY);
    }

    public void setResidentialSuburb(String residentialSuburb) {
        writeProperty(RESIDENTIAL_SUBURB_PROPERTY, residentialSuburb);
    }

    public String getResidentialSuburb() {
        return (String) readProperty(RESIDENTIAL_SUBURB_PROPERTY);
    }

    public void setSpectacles(String spectacles) {
        writeProperty(SPECTACLES_PROPERTY, spectacles);
    }

    public String getSpectacles() {
        return (String) readProperty(SPECTACLES_PROPERTY);
    }

    public void setSurname(String surname) {
        writeProperty(SURNAME_PROPERTY, surname);
    }

    public String getSurname() {
        return (String) readProperty(SURNAME_PROPERTY);
    }

    /**
     * The phone numbers, like contactTel, are kept as free text; no format is enforced here.
     */
    public void setTelCell(String telCell) {
        writeProperty(TEL_CELL_PROPERTY, telCell);
    }

    public String getTelCell() {
        return (String) readProperty(TEL_CELL_PROPERTY);
    }

    public void setTelHome(String telHome) {
        writeProperty(TEL_HOME_PROPERTY, telHome);
    }

    public String getTelHome() {
        return (String) readProperty(TEL_HOME_PROPERTY);
    }

    public void setTelWork(String telWork) {
        writeProperty(TEL_WORK_PROPERTY, telWork);
    }

    public String getTelWork() {
        return (String) readProperty(TEL_WORK_PROPERTY);
    }

    public void setTitle(String title) {
        writeProperty(TITLE_PROPERTY, title);
    }

    public String getTitle() {
        return (String) readProperty(TITLE_PROPERTY);
    }

    /**
     * Passing true as the last argument makes Cayenne also set the reverse relationship on the
     * PatientHistory side, if one is mapped; passing null clears the link.
     */
    public void setMedicalHistory(PatientHistory medicalHistory) {
        setToOneTarget(MEDICAL_HISTORY_PROPERTY, medicalHistory, true);
    }

    /**
     * readProperty resolves the related object, which may mean a fetch if it is still a fault, and
     * casts it to PatientHistory; null means no history is linked.
     */
    public PatientHistory getMedicalHistory() {
        return (PatientHistory) readProperty(MEDICAL_HISTORY_PROPERTY);
    }

    /**
     * Same reverse-updating link as medicalHistory, here to a PatientScheme.
     */
    public void setMedicalScheme(PatientScheme medicalScheme) {
        setToOneTarget(MEDICAL_SCHEME_PROPERTY, medicalScheme, true);
    }

    public PatientScheme getMedicalScheme() {
        return (PatientScheme) readProperty(MEDICAL_SCHEME_PROPERTY);
    }

    /**
     * Links a PatientImage with the reverse side kept in step, as for the other two relationships.
     */
    public void setMugshot(PatientImage mugshot) {
        setToOneTarget(MUGSHOT_PROPERTY, mugshot, true);
    }

    public PatientImage getMugshot() {
        return (PatientImage) readProperty(MUGSHOT_PROPERTY);
    }

    /**
     * Abstract and not called in this class, so a concrete subclass must implement it. It is the
     * only hook declared for this entity, so no pre-delete or post-add hook exists at this level.
     */
    protected abstract void onPreUpdate();

}
