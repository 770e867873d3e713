/*
 * Declares an empty class with no fields or methods.
 */
package quasalor.admedfx.tables;

public class AppointmentPurge {
}
