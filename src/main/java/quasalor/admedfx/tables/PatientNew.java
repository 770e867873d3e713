/*
 * Patient registration record with static duplicate searches against the shared VisionsMap context
 * and a save that also creates a placeholder allergy entry for a first insert. getPatientNo
 * returns "NONE" until the record is saved, so the placeholder is created only after the commit
 * has stored a real number. Lifecycle hooks go to FDataSetter, and medical schemes are linked
 * after being brought into this object's context.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.util.List;
import java.util.Optional;

import quasalor.admedfx.tables.auto._PatientNew;

import org.apache.cayenne.DataObject;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;

public class PatientNew extends _PatientNew implements PatientInterface {

    @Override
    public String getPatientNo() {
        // Unsaved records report "NONE"; otherwise the stored patientNo is read as a string.
        if ( getPersistenceState() == PersistenceState.NEW ) return "NONE";
        else return readProperty("patientNo").toString();
    }

    public static Optional<PatientNew> getDuplicateID(String idNo) {
        // Only 13-character ID numbers are checked; anything else returns empty. With several
        // matches the first is returned; other query failures propagate.
        if (idNo != null && idNo.length() == 13) {
            SelectQuery idQry = new SelectQuery(PatientNew.class);
            idQry.andQualifier(ExpressionFactory.matchExp("idNo", idNo));
            idQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
            List<PatientNew> matches = VisionsMap.getContext().performQuery(idQry);
            return matches.stream().findFirst();
        }
        return Optional.empty();
    }

    /**
     * Finds patients with the same date of birth, initials containing the given first initial and
     * fstatus other than "D". A 13-character idNo further limits this to stored IDs that are null,
     * empty or share its first six characters, e.g. "800101..." matches "800101%". initials must
     * be non-empty and idNo non-null.
     */
    public static List<PatientNew> getPossibleDuplicates(String dob, String initials, String idNo) {
        SelectQuery ptQry = new SelectQuery(PatientNew.class);
        ptQry.setQualifier(ExpressionFactory.matchExp("dateOfBirth", dob));
        ptQry.andQualifier(ExpressionFactory.likeExp("initials", "%" + initials.charAt(0) + "%"));
        ptQry.andQualifier(ExpressionFactory.noMatchExp("fstatus", "D"));
        if (idNo.length() == 13) {
            ptQry.andQualifier(ExpressionFactory.matchExp("idNo", null)
                    .orExp(ExpressionFactory.matchExp("idNo", ""))
                    .orExp(ExpressionFactory.likeExp("idNo", idNo.substring(0,6) + "%")));
        }
        ptQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        return VisionsMap.getContext().performQuery(ptQry);
    }

    @Override
    public String getFormalName() {
        String formalName = getTitle() != null ? getTitle() + "  " : "";
        formalName += getInitials() != null ? getInitials() + "  " : "";
        formalName += getSurname();
        return formalName;
    }

    @Override
    public void setMedicalScheme(PatientScheme scheme) {
        // The scheme is brought into this object's context with localObject; false leaves the
        // reverse relationship unset.
        setToOneTarget("medicalScheme",
                scheme == null ? null : (DataObject) getObjectContext().localObject(scheme), false);
    }

    // NB - Lifecycle events -------------------------------------------------------------------------------------------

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
    public SaveResult save() {
        // The state is read before commit because committing turns NEW into COMMITTED. For a first
        // insert a placeholder allergy entry is then made in the shared VisionsMap context with
        // today's date, the not-entered-yet id and the new patient number, and committed
        // separately. Commit exceptions propagate; otherwise SUCEEDED is returned.
        int saveState = getPersistenceState();
        this.getObjectContext().commitChanges();
        if (saveState == PersistenceState.NEW) {
            PatientAllergyAdd newPtAllergy = VisionsMap.getContext().newObject(PatientAllergyAdd.class);
            newPtAllergy.setDateAdded(new Date(System.currentTimeMillis()));
            newPtAllergy.setAllergy_id(AllergyOrCondition.getNotEnteredYetID());
            newPtAllergy.setClient_id(getPatientNo());
            newPtAllergy.getObjectContext().commitChanges();
        }
        return SaveResult.SUCEEDED;
    }

    @Override
    public void rollbackChanges() {
        getObjectContext().rollbackChanges();
    }
}
