/*
 * Holds the names of queries defined in the Cayenne mapping, plus methods that run them. Each
 * perform method builds a new NamedQuery from one constant and passes it to the caller's
 * ObjectContext. The context looks the query up in the mapping, runs it, and returns the rows as
 * objects registered in that context. The class has no fields, so one instance can serve any
 * number of calls and contexts. What each query selects, its ordering and its filters are defined
 * in the mapping, not here.
 */
package quasalor.admedfx.tables.auto;

import java.util.List;

import quasalor.admedfx.tables.AccountGroup;
import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.Diagnosis;
import quasalor.admedfx.tables.Dictionary;
import quasalor.admedfx.tables.EmailTemplate;
import quasalor.admedfx.tables.ImageGroup;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.MedScheme;
import quasalor.admedfx.tables.MessageUser;
import quasalor.admedfx.tables.PredefinedScript;
import quasalor.admedfx.tables.ProcedureCode;
import quasalor.admedfx.tables.ProcedureGroup;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSection;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.Specialist;

import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.query.NamedQuery;

public class _AdmedMap {

    /**
     * Each value must match a query name in the mapping exactly; a name that is not there fails
     * when the query runs, not at compile time.
     */
    public static final String GET_ACCOUNT_GROUPS_QUERYNAME = "getAccountGroups";
    public static final String GET_ACTIVITY_RESULT_FIELDS_QUERYNAME = "getActivityResultFields";
    public static final String GET_ACTIVITY_TYPES_QUERYNAME = "getActivityTypes";
    public static final String GET_ALL_DOCTORS_QUERYNAME = "getAllDoctors";
    public static final String GET_ALL_MESSAGE_USERS_QUERYNAME = "getAllMessageUsers";
    public static final String GET_ALL_REPORT_SECTIONS_QUERYNAME = "getAllReportSections";
    public static final String GET_APPOINTMENT_TYPES_QUERYNAME = "getAppointmentTypes";
    public static final String GET_DIAGNOSIS_ALL_PDX_CODES_QUERYNAME = "getDiagnosisAllPdxCodes";
    public static final String GET_DIAGNOSIS_ASTERISK_ONLY_QUERYNAME = "getDiagnosisAsteriskOnly";
    public static final String GET_DIAGNOSIS_ASTERISK_SEQUELAE_QUERYNAME = "getDiagnosisAsteriskSequelae";
    public static final String GET_DIAGNOSIS_FOR_PRACTICE_QUERYNAME = "getDiagnosisForPractice";
    public static final String GET_DIAGNOSIS_NO_SEQUELAE_ECC_QUERYNAME = "getDiagnosisNoSequelaeEcc";
    public static final String GET_DIAGNOSIS_SEQUELAE_ECC_QUERYNAME = "getDiagnosisSequelaeEcc";
    public static final String GET_DICTIONARY_QUERYNAME = "getDictionary";
    public static final String GET_EMAIL_TEMPLATES_QUERYNAME = "getEmailTemplates";
    public static final String GET_ICD_PRODUCTS_QUERYNAME = "getIcdProducts";
    public static final String GET_IMAGE_GROUPS_QUERYNAME = "getImageGroups";
    public static final String GET_LANGUAGES_QUERYNAME = "getLanguages";
    public static final String GET_LETTER_LIST_QUERYNAME = "getLetterList";
    public static final String GET_MEDICAL_SCHEMES_QUERYNAME = "getMedicalSchemes";
    public static final String GET_PREDEFINED_SCRIPTS_QUERYNAME = "getPredefinedScripts";
    public static final String GET_PROCEDURE_CODES_QUERYNAME = "getProcedureCodes";
    public static final String GET_PROCEDURE_GROUPS_QUERYNAME = "getProcedureGroups";
    public static final String GET_REFERENCES_QUERYNAME = "getReferences";
    public static final String GET_REPORT_IMAGES_QUERYNAME = "getReportImages";
    public static final String GET_TOP_DIAGNOSIS_QUERYNAME = "getTopDiagnosis";

    public static final String GET_TOP_PRODUCTS_QUERYNAME = "getTopProducts";

    /**
     * performQuery returns a raw List, so the element type is an unchecked promise; if the mapped
     * query yields another class, a ClassCastException appears only when an element is used as an
     * AccountGroup. A null context throws a NullPointerException.
     */
    public List<AccountGroup> performGetAccountGroups(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_ACCOUNT_GROUPS_QUERYNAME));
    }

    /**
     * Fetches result fields directly rather than through ActivityType.getResultFields, so the rows
     * are not limited to one type unless the mapped query filters them.
     */
    public List<ActivityResultField> performGetActivityResultFields(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_ACTIVITY_RESULT_FIELDS_QUERYNAME));
    }

    /**
     * The returned objects belong to the context passed in; to use them in another context, bring
     * them over first, for example with localObject.
     */
    public List<ActivityType> performGetActivityTypes(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_ACTIVITY_TYPES_QUERYNAME));
    }

    /**
     * The query name says doctors, but the rows are typed as Specialist, so callers get Specialist
     * objects.
     */
    public List<Specialist> performGetAllDoctors(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_ALL_DOCTORS_QUERYNAME));
    }

    public List<MessageUser> performGetAllMessageUsers(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_ALL_MESSAGE_USERS_QUERYNAME));
    }

    public List<ReportSection> performGetAllReportSections(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_ALL_REPORT_SECTIONS_QUERYNAME));
    }

    public List<AppointmentType> performGetAppointmentTypes(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_APPOINTMENT_TYPES_QUERYNAME));
    }

    /**
     * The six methods from here to performGetDiagnosisSequelaeEcc all return Diagnosis lists from
     * different named queries. The mapping decides which rows each one picks, so choose by query
     * name, not by return type.
     */
    public List<Diagnosis> performGetDiagnosisAllPdxCodes(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_DIAGNOSIS_ALL_PDX_CODES_QUERYNAME));
    }

    public List<Diagnosis> performGetDiagnosisAsteriskOnly(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_DIAGNOSIS_ASTERISK_ONLY_QUERYNAME));
    }

    public List<Diagnosis> performGetDiagnosisAsteriskSequelae(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_DIAGNOSIS_ASTERISK_SEQUELAE_QUERYNAME));
    }

    public List<Diagnosis> performGetDiagnosisForPractice(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_DIAGNOSIS_FOR_PRACTICE_QUERYNAME));
    }

    public List<Diagnosis> performGetDiagnosisNoSequelaeEcc(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_DIAGNOSIS_NO_SEQUELAE_ECC_QUERYNAME));
    }

    public List<Diagnosis> performGetDiagnosisSequelaeEcc(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_DIAGNOSIS_SEQUELAE_ECC_QUERYNAME));
    }

    /**
     * Each call runs the query again, because this class caches nothing; repeated calls cost a
     * database round trip unless the mapped query has caching turned on.
     */
    public List<Dictionary> performGetDictionary(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_DICTIONARY_QUERYNAME));
    }

    public List<EmailTemplate> performGetEmailTemplates(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_EMAIL_TEMPLATES_QUERYNAME));
    }

    public List<ImageGroup> performGetImageGroups(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_IMAGE_GROUPS_QUERYNAME));
    }

    public List<Language> performGetLanguages(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_LANGUAGES_QUERYNAME));
    }

    /**
     * The letter list comes back as ReportTemplate objects.
     */
    public List<ReportTemplate> performGetLetterList(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_LETTER_LIST_QUERYNAME));
    }

    public List<MedScheme> performGetMedicalSchemes(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_MEDICAL_SCHEMES_QUERYNAME));
    }

    public List<PredefinedScript> performGetPredefinedScripts(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_PREDEFINED_SCRIPTS_QUERYNAME));
    }

    /**
     * No parameters are passed, so each mapped query runs as stored, with no per-call values.
     */
    public List<ProcedureCode> performGetProcedureCodes(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_PROCEDURE_CODES_QUERYNAME));
    }

    public List<ProcedureGroup> performGetProcedureGroups(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_PROCEDURE_GROUPS_QUERYNAME));
    }

    public List<Reference> performGetReferences(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_REFERENCES_QUERYNAME));
    }

    /**
     * Report images come back typed as ImageMeta.
     */
    public List<ImageMeta> performGetReportImages(ObjectContext context) {
        return context.performQuery(new NamedQuery(GET_REPORT_IMAGES_QUERYNAME));
    }
}
