/*
 * Shows a recorded previous status with its time moved to the front.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._AuditStatus;

public class AuditStatus extends _AuditStatus {

    @Override
    public String toString() {
        var part = AppointmentStatus.TIME_PATTERN.split(getPreviousValue());
        if (part.length == 3) {
            // "Arrived 10:30 Dr" shows as "10:30  Arrived | Dr"; with two parts the bar is left
            // out.
            return part[1].trim() + "  " + part[0] + " | " + part[2];
        } else if (part.length == 1) {
            return part[0];
        } else {
            return part[1].trim() + "  " + part[0];
        }
    }
}
