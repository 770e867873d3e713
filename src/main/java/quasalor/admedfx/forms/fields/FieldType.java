/*
 * Kinds of form field, one of which FieldData stores as its type.
 */
package quasalor.admedfx.forms.fields;

public enum FieldType {
     APPOINTMENT, GENERAL, PATIENT,
     LABELED_RESULT, REFERRAL, RESULT
}
