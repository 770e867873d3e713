/*
 * Patient diagnosis record holding a primary ICD code and a slash-separated list of secondary
 * codes, resolved into Diagnosis objects. pdxDiag caches the primary Diagnosis: getSdxDiagnosis
 * fills it from the same query when empty, getPdxDiagnosis looks it up by primary key, and
 * setIcdCode clears it. Lifecycle hooks go to FDataSetter, and audit hooks to FDataAudit, with
 * fields blanked before a delete is audited.
 */
package quasalor.admedfx.tables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.auto._PatientDiagnosis;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;

public class PatientDiagnosis extends _PatientDiagnosis implements CayenneInterface {

    /**
     * Cached primary diagnosis; null means not loaded yet or cleared by setIcdCode.
     */
    private Diagnosis pdxDiag;

    public PatientDiagnosis() {
        super();
    }

    /**
     * Runs one uncached IN query over the secondary codes, plus the primary code when it is not
     * cached, maps the results by code and returns them in sdxCodes order. E.g. "A01/B02" gives
     * [A01, B02]; a code with no match gives a null entry and a repeated code appears twice. Null
     * sdxCodes gives an empty list.
     */
    public ArrayList<Diagnosis> getSdxDiagnosis() {
        if (getSdxCodes() == null) return new ArrayList<>();
        String[] sdxCodes = getSdxCodes().split("/");
        List<String> diagCodes = new ArrayList<>(Arrays.asList(sdxCodes));
        if (pdxDiag == null) diagCodes.add(getIcdCode());
        SelectQuery sq = new SelectQuery(Diagnosis.class);
        sq.setQualifier(ExpressionFactory.inExp("icdCode", diagCodes));
        sq.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        List<Diagnosis> qryList = getObjectContext().performQuery(sq);
        Map<String, Diagnosis> lookupMap = new HashMap<>();
        for (Diagnosis sdx : qryList) {
            lookupMap.put(sdx.getIcdCode(), sdx);
        }
        if (pdxDiag == null) pdxDiag = lookupMap.get(getIcdCode());
        ArrayList<Diagnosis> sdxList = new ArrayList<>();
        for (String code : sdxCodes) {
            sdxList.add(lookupMap.get(code));
        }
        return sdxList;
    }

    public Diagnosis getPdxDiagnosis() {
        // icdCode is used directly as the Diagnosis primary key.
        if (pdxDiag == null) pdxDiag = Cayenne.objectForPK(getObjectContext(), Diagnosis.class, getIcdCode());
        return pdxDiag;
    }

    @Override
    public void setIcdCode(String icdCode) {
        super.setIcdCode(icdCode);
        pdxDiag = null;
    }

    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }

    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    @Override
    protected void auditUpdate() {
        FDataAudit.auditUpdate(this);
    }

    @Override
    protected void auditPreDelete() {
        // Blanks description, secondary codes and location, marks the object DELETED and records
        // that as an update audit; auditPostDelete then records the deletion.
        writePropertyDirectly("description", null);
        writePropertyDirectly("sdxCodes", null);
        writePropertyDirectly("location", null);
        setPersistenceState(PersistenceState.DELETED);
        FDataAudit.auditUpdate(this);
    }

    @Override
    protected void auditPostDelete() {
        FDataAudit.auditDelete(PatientDiagnosis.this);
    }

    @Override
    public String toString() {
        return getDescription() + "  (" + getIcdCode() + ")";
    }
}
