/*
 * Common patient accessors implemented by PatientDetail and PatientNew, so callers can format
 * names and assign schemes for either.
 */
package quasalor.admedfx.tables;

public interface PatientInterface extends CayenneItem {

    String getFormalName();

    String getPatientNo();

    String getGender();

    String getLanguage();

    void setMedicalScheme(PatientScheme medicalAid);
}
