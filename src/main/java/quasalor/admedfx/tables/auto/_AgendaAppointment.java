/*
 * Subclass of Appointment that only adds the names of its two key columns, APPOINT_DATE and
 * APPOINT_NO.
 */
package quasalor.admedfx.tables.auto;

import quasalor.admedfx.tables.Appointment;

public abstract class _AgendaAppointment extends Appointment {

    public static final String APPOINT_DATE_PK_COLUMN = "APPOINT_DATE";
    public static final String APPOINT_NO_PK_COLUMN = "APPOINT_NO";

}
