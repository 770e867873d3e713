/*
 * Presents a patient record read-only: identity, contact and scheme fields are fetched by name
 * through Cayenne's readProperty, and there are no setters. Related data hangs off it in two
 * shapes. allergies, diagnosis and pmbSummaries are to-many lists that can grow or shrink through
 * their add and remove pairs. details, medicalHistory, medicalScheme, miscellaneous and mugshot
 * are single related objects that can only be read. Every getter casts the stored value, so the
 * mapping must supply the matching type.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.util.List;

import quasalor.admedfx.tables.PatientAllergyOrCondition;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PatientHistory;
import quasalor.admedfx.tables.PatientImage;
import quasalor.admedfx.tables.PatientMiscellaneous;
import quasalor.admedfx.tables.PatientPmbMeta;
import quasalor.admedfx.tables.PatientScheme;

import org.apache.cayenne.CayenneDataObject;

public abstract class _Patient extends CayenneDataObject  {

	/**
	 * Attribute names. Each must match the mapped attribute name exactly, since every lookup below
	 * is by string.
	 */
	public static final String DATE_OF_BIRTH_PROPERTY = "dateOfBirth";
	public static final String DEPENDANT_NO_PROPERTY = "dependantNo";
	public static final String FILE_NO_PROPERTY = "fileNo";
	public static final String GENDER_PROPERTY = "gender";
	public static final String ID_NO_PROPERTY = "idNo";
	public static final String INITIALS_PROPERTY = "initials";
	public static final String LANGUAGE_PROPERTY = "language";
	public static final String MAIN_MEMBER_PROPERTY = "mainMember";
	public static final String MED_NO_PROPERTY = "medNo";
	public static final String NAMES_PROPERTY = "names";
	public static final String PATIENT_NO_PROPERTY = "patientNo";
	public static final String SURNAME_PROPERTY = "surname";
	public static final String TEL_CELL_PROPERTY = "telCell";
	public static final String TEL_HOME_PROPERTY = "telHome";
	public static final String TEL_WORK_PROPERTY = "telWork";
	public static final String TITLE_PROPERTY = "title";

	/**
	 * Relationship names, covering both the to-many lists and the single related objects.
	 */
	public static final String ALLERGIES_PROPERTY = "allergies";
	public static final String DETAILS_PROPERTY = "details";
	public static final String DIAGNOSIS_PROPERTY = "diagnosis";
	public static final String MEDICAL_HISTORY_PROPERTY = "medicalHistory";
	public static final String MEDICAL_SCHEME_PROPERTY = "medicalScheme";
	public static final String MISCELLANEOUS_PROPERTY = "miscellaneous";
	public static final String MUGSHOT_PROPERTY = "mugshot";
	public static final String PMB_SUMMARIES_PROPERTY = "pmbSummaries";

	/**
	 * Key column name CLEINT_NO. Use it exactly as written, since it must match the column name in
	 * the database.
	 */
	public static final String CLEINT_NO_PK_COLUMN = "CLEINT_NO";

	/**
	 * Returns java.sql.Date, the type imported here, so a mapping that supplies another date type
	 * fails at the cast.
	 */
	public Date getDateOfBirth() {
		return (Date)readProperty(DATE_OF_BIRTH_PROPERTY);
	}

	public String getDependantNo() {
		return (String)readProperty(DEPENDANT_NO_PROPERTY);
	}

	public String getFileNo() {
		return (String)readProperty(FILE_NO_PROPERTY);
	}

	public String getGender() {
		return (String)readProperty(GENDER_PROPERTY);
	}

	public String getIdNo() {
		return (String)readProperty(ID_NO_PROPERTY);
	}

	public String getInitials() {
		return (String)readProperty(INITIALS_PROPERTY);
	}

	public String getLanguage() {
		return (String)readProperty(LANGUAGE_PROPERTY);
	}

	/**
	 * mainMember is a String, not a link to another Patient.
	 */
	public String getMainMember() {
		return (String)readProperty(MAIN_MEMBER_PROPERTY);
	}

	public String getMedNo() {
		return (String)readProperty(MED_NO_PROPERTY);
	}

	public String getNames() {
		return (String)readProperty(NAMES_PROPERTY);
	}

	public String getPatientNo() {
		return (String)readProperty(PATIENT_NO_PROPERTY);
	}

	public String getSurname() {
		return (String)readProperty(SURNAME_PROPERTY);
	}

	public String getTelCell() {
		return (String)readProperty(TEL_CELL_PROPERTY);
	}

	public String getTelHome() {
		return (String)readProperty(TEL_HOME_PROPERTY);
	}

	public String getTelWork() {
		return (String)readProperty(TEL_WORK_PROPERTY);
	}

	public String getTitle() {
		return (String)readProperty(TITLE_PROPERTY);
	}

	public void addToAllergies(PatientAllergyOrCondition obj) {
		// true asks Cayenne to set the reverse relationship on obj as well, if one is mapped, so
		// obj points back to this patient.
		addToManyTarget(ALLERGIES_PROPERTY, obj, true);
	}
	public void removeFromAllergies(PatientAllergyOrCondition obj) {
		removeToManyTarget(ALLERGIES_PROPERTY, obj, true);
	}
	@SuppressWarnings("unchecked")
	public List<PatientAllergyOrCondition> getAllergies() {
		// Returns the list Cayenne manages, which may be fetched on first access. Change it
		// through the add and remove methods rather than list operations, so both sides stay in
		// step.
		return (List<PatientAllergyOrCondition>)readProperty(ALLERGIES_PROPERTY);
	}

	/**
	 * A single related object with no setter here. It is null when none is linked.
	 */
	public PatientDetail getDetails() {
		return (PatientDetail)readProperty(DETAILS_PROPERTY);
	}

	public void addToDiagnosis(PatientDiagnosis obj) {
		// Same reverse handling as addToAllergies, applied to the diagnosis list.
		addToManyTarget(DIAGNOSIS_PROPERTY, obj, true);
	}
	public void removeFromDiagnosis(PatientDiagnosis obj) {
		removeToManyTarget(DIAGNOSIS_PROPERTY, obj, true);
	}
	@SuppressWarnings("unchecked")
	public List<PatientDiagnosis> getDiagnosis() {
		return (List<PatientDiagnosis>)readProperty(DIAGNOSIS_PROPERTY);
	}

	public PatientHistory getMedicalHistory() {
		return (PatientHistory)readProperty(MEDICAL_HISTORY_PROPERTY);
	}

	public PatientScheme getMedicalScheme() {
		return (PatientScheme)readProperty(MEDICAL_SCHEME_PROPERTY);
	}

	public PatientMiscellaneous getMiscellaneous() {
		return (PatientMiscellaneous)readProperty(MISCELLANEOUS_PROPERTY);
	}

	public PatientImage getMugshot() {
		return (PatientImage)readProperty(MUGSHOT_PROPERTY);
	}

	public void addToPmbSummaries(PatientPmbMeta obj) {
		// Same pattern for pmbSummaries: adding with true also links obj back to this patient, if
		// the reverse side is mapped.
		addToManyTarget(PMB_SUMMARIES_PROPERTY, obj, true);
	}
	public void removeFromPmbSummaries(PatientPmbMeta obj) {
		removeToManyTarget(PMB_SUMMARIES_PROPERTY, obj, true);
	}
	@SuppressWarnings("unchecked")
	public List<PatientPmbMeta> getPmbSummaries() {
		return (List<PatientPmbMeta>)readProperty(PMB_SUMMARIES_PROPERTY);
	}

}
