/*
 * Maps one appointment row for Apache Cayenne. It holds plain column values such as date, number,
 * times, description, location and language, to-one links to admin, patient, referral and
 * specialist records, and to-many collections of related records. Every accessor goes through
 * CayenneDataObject rather than Java fields, so reads and writes pass through the object's
 * property store and its ObjectContext. Relationship reads may fetch rows lazily on first access.
 * Relationship mutators also maintain the inverse side where one is mapped. Lifecycle behaviour is
 * left to the concrete subclass through four abstract hooks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Time;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityResult;
import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.admedfx.tables.AuditStatus;
import quasalor.admedfx.tables.CorrespondenceMeta;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.EmailMeta;
import quasalor.admedfx.tables.EmailVisions;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.NoteMeta;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PatientPmbMeta;
import quasalor.admedfx.tables.PrescriptionMeta;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.Specialist;

import org.apache.cayenne.CayenneDataObject;

/**
 * Changes reach the database only for instances registered in an ObjectContext, and only when that
 * context commits; before that, setters just change the in-memory values.
 */
public abstract class _Appointment extends CayenneDataObject {

    /**
     * Property names passed to readProperty and writeProperty; each must equal the attribute or
     * relationship name in the Cayenne mapping. The same strings can be used to build queries and
     * orderings, so renaming one here without changing the mapping breaks lookups and queries
     * alike.
     */
    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
    public static final String CLIENT_ID_PROPERTY = "client_id";
    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String LANGUAGE_PROPERTY = "language";
    public static final String LOCATION_PROPERTY = "location";
    public static final String TIME_FROM_PROPERTY = "timeFrom";
    public static final String TIME_TO_PROPERTY = "timeTo";
    public static final String ACTIVITIES_PROPERTY = "activities";
    public static final String ACTIVITY_RESULTS_PROPERTY = "activityResults";
    public static final String ADMIN_PROPERTY = "admin";
    public static final String CORRESPONDENCE_PROPERTY = "correspondence";
    public static final String DIAGNOSIS_PROPERTY = "diagnosis";
    public static final String DOCUMENTS_PROPERTY = "documents";
    public static final String EMAILS_PROPERTY = "emails";
    public static final String IMAGES_PROPERTY = "images";
    public static final String NOTES_PROPERTY = "notes";
    public static final String PATIENT_INFO_PROPERTY = "patientInfo";
    public static final String PMB_SUMMARIES_PROPERTY = "pmbSummaries";
    public static final String REFERRAL_PERSON_PROPERTY = "referralPerson";
    public static final String SCRIPTS_PROPERTY = "scripts";
    public static final String SPECIALIST_INFO_PROPERTY = "specialistInfo";
    public static final String STATUSLOG_PROPERTY = "statuslog";
    public static final String VISIONS_EMAILS_PROPERTY = "visionsEmails";

    /**
     * Database column names of the compound primary key, kept apart from the property names above.
     * Cayenne keys an ObjectId by column name, so identifying one appointment by id needs values
     * for both APPOINT_DATE and APPOINT_NO.
     */
    public static final String APPOINT_DATE_PK_COLUMN = "APPOINT_DATE";
    public static final String APPOINT_NO_PK_COLUMN = "APPOINT_NO";

    /**
     * Scalar setters only record the new value and mark the object modified in its context. Null
     * is stored as given; no validation happens here.
     */
    public void setAppointmentDate(Date appointmentDate) {
        writeProperty(APPOINTMENT_DATE_PROPERTY, appointmentDate);
    }
    /**
     * Scalar getters cast whatever readProperty returns. A null column comes back as null, and a
     * value of a different type than the mapping declares would fail here with ClassCastException.
     */
    public Date getAppointmentDate() {
        return (Date)readProperty(APPOINTMENT_DATE_PROPERTY);
    }

    public void setAppointmentNo(Integer appointmentNo) {
        writeProperty(APPOINTMENT_NO_PROPERTY, appointmentNo);
    }
    public Integer getAppointmentNo() {
        return (Integer)readProperty(APPOINTMENT_NO_PROPERTY);
    }

    public void setClient_id(String client_id) {
        writeProperty(CLIENT_ID_PROPERTY, client_id);
    }
    public String getClient_id() {
        return (String)readProperty(CLIENT_ID_PROPERTY);
    }

    public void setDescription(String description) {
        writeProperty(DESCRIPTION_PROPERTY, description);
    }
    public String getDescription() {
        return (String)readProperty(DESCRIPTION_PROPERTY);
    }

    public void setFuser(String fuser) {
        writeProperty(FUSER_PROPERTY, fuser);
    }
    public String getFuser() {
        return (String)readProperty(FUSER_PROPERTY);
    }

    public void setLanguage(String language) {
        writeProperty(LANGUAGE_PROPERTY, language);
    }
    public String getLanguage() {
        return (String)readProperty(LANGUAGE_PROPERTY);
    }

    public void setLocation(String location) {
        writeProperty(LOCATION_PROPERTY, location);
    }
    public String getLocation() {
        return (String)readProperty(LOCATION_PROPERTY);
    }

    /**
     * The from and to times are stored independently; nothing in this class checks that timeTo
     * falls after timeFrom.
     */
    public void setTimeFrom(Time timeFrom) {
        writeProperty(TIME_FROM_PROPERTY, timeFrom);
    }
    public Time getTimeFrom() {
        return (Time)readProperty(TIME_FROM_PROPERTY);
    }

    public void setTimeTo(Time timeTo) {
        writeProperty(TIME_TO_PROPERTY, timeTo);
    }
    public Time getTimeTo() {
        return (Time)readProperty(TIME_TO_PROPERTY);
    }

    /**
     * When the relationship has a mapped inverse, the true flag also points obj back at this
     * appointment, so no second call is needed on obj.
     */
    public void addToActivities(Activity obj) {
        addToManyTarget(ACTIVITIES_PROPERTY, obj, true);
    }
    /**
     * Removing unlinks obj (and its inverse, if mapped) but does not delete it; deleting the
     * related row needs a separate call on the context.
     */
    public void removeFromActivities(Activity obj) {
        removeToManyTarget(ACTIVITIES_PROPERTY, obj, true);
    }
    /**
     * Returns the relationship's list as held by this object, resolved on first read. Prefer
     * addToActivities and removeFromActivities for changes, since they also maintain the inverse
     * side.
     */
    @SuppressWarnings("unchecked")
    public List<Activity> getActivities() {
        return (List<Activity>)readProperty(ACTIVITIES_PROPERTY);
    }


    public void addToActivityResults(ActivityResult obj) {
        addToManyTarget(ACTIVITY_RESULTS_PROPERTY, obj, true);
    }
    public void removeFromActivityResults(ActivityResult obj) {
        removeToManyTarget(ACTIVITY_RESULTS_PROPERTY, obj, true);
    }
    /**
     * Unlike the other to-many relationships here, this one is mapped as a map. The String keys
     * are taken from each ActivityResult according to the relationship's map-key setting, so
     * callers do not choose a key when adding.
     */
    @SuppressWarnings("unchecked")
    public Map<String, ActivityResult> getActivityResults() {
        return (Map<String, ActivityResult>)readProperty(ACTIVITY_RESULTS_PROPERTY);
    }


    /**
     * Passing null unlinks the current admin record. When an inverse is mapped, the true flag
     * updates it on both the old and the new target.
     */
    public void setAdmin(AppointmentAdmin admin) {
        setToOneTarget(ADMIN_PROPERTY, admin, true);
    }

    public AppointmentAdmin getAdmin() {
        return (AppointmentAdmin)readProperty(ADMIN_PROPERTY);
    }


    public void addToCorrespondence(CorrespondenceMeta obj) {
        addToManyTarget(CORRESPONDENCE_PROPERTY, obj, true);
    }
    public void removeFromCorrespondence(CorrespondenceMeta obj) {
        removeToManyTarget(CORRESPONDENCE_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<CorrespondenceMeta> getCorrespondence() {
        return (List<CorrespondenceMeta>)readProperty(CORRESPONDENCE_PROPERTY);
    }


    public void addToDiagnosis(PatientDiagnosis obj) {
        addToManyTarget(DIAGNOSIS_PROPERTY, obj, true);
    }
    public void removeFromDiagnosis(PatientDiagnosis obj) {
        removeToManyTarget(DIAGNOSIS_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<PatientDiagnosis> getDiagnosis() {
        return (List<PatientDiagnosis>)readProperty(DIAGNOSIS_PROPERTY);
    }


    public void addToDocuments(DocumentMeta obj) {
        addToManyTarget(DOCUMENTS_PROPERTY, obj, true);
    }
    public void removeFromDocuments(DocumentMeta obj) {
        removeToManyTarget(DOCUMENTS_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<DocumentMeta> getDocuments() {
        return (List<DocumentMeta>)readProperty(DOCUMENTS_PROPERTY);
    }


    public void addToEmails(EmailMeta obj) {
        addToManyTarget(EMAILS_PROPERTY, obj, true);
    }
    public void removeFromEmails(EmailMeta obj) {
        removeToManyTarget(EMAILS_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<EmailMeta> getEmails() {
        return (List<EmailMeta>)readProperty(EMAILS_PROPERTY);
    }


    public void addToImages(ImageMeta obj) {
        addToManyTarget(IMAGES_PROPERTY, obj, true);
    }
    public void removeFromImages(ImageMeta obj) {
        removeToManyTarget(IMAGES_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<ImageMeta> getImages() {
        return (List<ImageMeta>)readProperty(IMAGES_PROPERTY);
    }


    public void addToNotes(NoteMeta obj) {
        addToManyTarget(NOTES_PROPERTY, obj, true);
    }
    public void removeFromNotes(NoteMeta obj) {
        removeToManyTarget(NOTES_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<NoteMeta> getNotes() {
        return (List<NoteMeta>)readProperty(NOTES_PROPERTY);
    }


    /**
     * Same to-one pattern as the admin link: null clears the patient, and the inverse is kept in
     * step when mapped.
     */
    public void setPatientInfo(Patient patientInfo) {
        setToOneTarget(PATIENT_INFO_PROPERTY, patientInfo, true);
    }

    public Patient getPatientInfo() {
        return (Patient)readProperty(PATIENT_INFO_PROPERTY);
    }


    public void addToPmbSummaries(PatientPmbMeta obj) {
        addToManyTarget(PMB_SUMMARIES_PROPERTY, obj, true);
    }
    public void removeFromPmbSummaries(PatientPmbMeta obj) {
        removeToManyTarget(PMB_SUMMARIES_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<PatientPmbMeta> getPmbSummaries() {
        return (List<PatientPmbMeta>)readProperty(PMB_SUMMARIES_PROPERTY);
    }


    public void setReferralPerson(Reference referralPerson) {
        setToOneTarget(REFERRAL_PERSON_PROPERTY, referralPerson, true);
    }

    public Reference getReferralPerson() {
        return (Reference)readProperty(REFERRAL_PERSON_PROPERTY);
    }


    public void addToScripts(PrescriptionMeta obj) {
        addToManyTarget(SCRIPTS_PROPERTY, obj, true);
    }
    public void removeFromScripts(PrescriptionMeta obj) {
        removeToManyTarget(SCRIPTS_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<PrescriptionMeta> getScripts() {
        return (List<PrescriptionMeta>)readProperty(SCRIPTS_PROPERTY);
    }


    public void setSpecialistInfo(Specialist specialistInfo) {
        setToOneTarget(SPECIALIST_INFO_PROPERTY, specialistInfo, true);
    }

    public Specialist getSpecialistInfo() {
        return (Specialist)readProperty(SPECIALIST_INFO_PROPERTY);
    }


    public void addToStatuslog(AuditStatus obj) {
        addToManyTarget(STATUSLOG_PROPERTY, obj, true);
    }
    public void removeFromStatuslog(AuditStatus obj) {
        removeToManyTarget(STATUSLOG_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<AuditStatus> getStatuslog() {
        return (List<AuditStatus>)readProperty(STATUSLOG_PROPERTY);
    }


    /**
     * Only a getter exists for this relationship, so through this class it can be read but not
     * added to or removed from.
     */
    @SuppressWarnings("unchecked")
    public List<EmailVisions> getVisionsEmails() {
        return (List<EmailVisions>)readProperty(VISIONS_EMAILS_PROPERTY);
    }


    /**
     * Abstract hooks named after Cayenne's post-add, pre-update, post-update and pre-persist
     * events. The concrete subclass supplies the bodies, and the callback settings in the mapping
     * decide which ones are invoked and when.
     */
    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPostUpdate();

    protected abstract void onPrePersist();

}
