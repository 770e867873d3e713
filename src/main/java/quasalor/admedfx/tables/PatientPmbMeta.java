/*
 * Holds flat patient PMB rows and builds transient placeholder entries that stand in for a PMB
 * summary not yet created. A placeholder is recognised by its TRANSIENT state. For a placeholder,
 * getDetail asks the stored appointment for a fresh detail instead of the persisted relation.
 * Keying, filtering and matching use the first three characters of the ICD code, or the condition
 * text when no code is given. getSchemePmbCodes reads a scheme's PMB codes through a named query.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import quasalor.admedfx.tables.auto._PatientPmbMeta;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.query.NamedQuery;

/**
 * Represents flat data from Patient PMB join Appointment PMB
 */
public class PatientPmbMeta extends _PatientPmbMeta {
    /**
     * Shared placeholder that is never registered with a context, so isDummy is true for it; it
     * displays as "Create New PMB Summary".
     */
    public static final PatientPmbMeta CREATE_NEW_PMB = new PatientPmbMeta();

    static {
        CREATE_NEW_PMB.writePropertyDirectly("condition", "New PMB Summary");
        CREATE_NEW_PMB.writePropertyDirectly("pmbPeriod", "Create");
    }

    /**
     * Builds an unregistered placeholder from a diagnosis and keeps the appointment under the
     * APPOINTMENT key for getDetail to read.
     */
    public static PatientPmbMeta createNew(Appointment apt, PatientDiagnosis diag) {
        PatientPmbMeta newMeta = new PatientPmbMeta();
        newMeta.writePropertyDirectly("condition", diag.getDescription());
        newMeta.writePropertyDirectly("icdCode", diag.getIcdCode());
        newMeta.writePropertyDirectly("pmbPeriod", "Create for");
        newMeta.writePropertyDirectly("APPOINTMENT", apt);
        return newMeta;
    }

    public static List<String> getSchemePmbCodes(PatientScheme scheme, String icdCode) {
        // A missing scheme or a blank code yields an empty list without querying.
        if (scheme == null || icdCode == null || icdCode.isBlank()) return Collections.emptyList();

        final Map<String, Object> parameters = new HashMap<String, Object>();
        // 34,560,000,000 ms is 400 days.
        long ONE_YEAR_ONE_MONTH_AGO = System.currentTimeMillis() - 34_560_000_000L;
        parameters.put("aptDate", new java.sql.Date(ONE_YEAR_ONE_MONTH_AGO));
        // Only the ICD category is sent, e.g. J45.9 becomes J45.
        parameters.put("icdCode", icdCode.substring(0, 3));
        parameters.put("medPlan", scheme.getPlanName());
        final NamedQuery qry = new NamedQuery("getSchemePmbCodes", parameters);
        final List<DataRow> results = (List<DataRow>) VisionsMap.getContext().performQuery(qry);
        return results.stream().map(row -> row.get("PMB_CODES").toString()).collect(Collectors.toList());
    }
    public boolean isDummy() {
        if (getPersistenceState() == PersistenceState.TRANSIENT) return true;
        return false;
    }

    /**
     * Placeholders get a new detail from the appointment stored by createNew, seeded with this
     * entry's condition and code.
     */
    @Override
    public PatientPmbDetail getDetail() {
        if (isDummy()) {
            Appointment apt = (Appointment) readPropertyDirectly("APPOINTMENT");
            final PatientPmbDetail newPmb = apt.getNewPmb();
            newPmb.setCondition(getCondition());
            newPmb.setIcdCode(getIcdCode());
            return newPmb;
        }
        return super.getDetail();
    }
    public String getMapKey() {
        // Codes J45.0 and J45.9 share the key J45; entries without a code are keyed by their
        // condition.
        return getIcdCode().isBlank() ? getCondition() : getIcdCode().substring(0, 3);
    }
    public boolean isOngoing(long since) {
        // False only when the appointment is at or before since and the period text lacks
        // "ongoing" in any letter case.
        if (getAppointmentDate().getTime() <= since && !getPmbPeriod().toLowerCase().contains("ongoing")) {
            return false;
        }
        return true;
    }
    /**
     * Entries without a code match any list; otherwise a diagnosis matches when its code starts
     * with the three-character prefix or its secondary codes contain it.
     */
    public boolean matchesAny(List<PatientDiagnosis> diagList) {
        if (getIcdCode().isBlank())
            return true;
        final String prevPmbIcd10 = getIcdCode().substring(0, 3);
        return diagList.stream().anyMatch(diag -> {
            if (diag.getIcdCode().startsWith(prevPmbIcd10) || diag.getSdxCodes().contains(prevPmbIcd10))
                    return true;
            return false;
        });
    }
    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(getPmbPeriod())).append(" ").append(getCondition()).toString();
    }
}
