/*
 * Exposes four PMB attributes and a to-one detail link through getters only, over a row keyed by
 * PT_PMB_ID, the same column name used by _PatientPmbDetail. Each getter casts what readProperty
 * returns and fetches the row first if the object is hollow.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;

import quasalor.admedfx.tables.PatientPmbDetail;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientPmbMeta extends CayenneDataObject {

    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String CONDITION_PROPERTY = "condition";
    public static final String ICD_CODE_PROPERTY = "icdCode";
    public static final String PMB_PERIOD_PROPERTY = "pmbPeriod";

    public static final String DETAIL_PROPERTY = "detail";

    public static final String PT_PMB_ID_PK_COLUMN = "PT_PMB_ID";

    public Date getAppointmentDate() {
        return (Date)readProperty("appointmentDate");
    }

    public String getCondition() {
        return (String)readProperty("condition");
    }

    public String getIcdCode() {
        return (String)readProperty("icdCode");
    }

    public String getPmbPeriod() {
        return (String)readProperty("pmbPeriod");
    }

    /**
     * Returns null when no detail is related.
     */
    public PatientPmbDetail getDetail() {
        return (PatientPmbDetail)readProperty("detail");
    }


}
