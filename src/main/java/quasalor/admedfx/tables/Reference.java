/*
 * Persistent referral contact that builds display text from its name and address parts, passes
 * lifecycle callbacks to FDataSetter and commits through its object context. Deleting keeps the
 * row, marked with status "D", while any appointment still names it as referral person.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._Reference;

import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;

public class Reference extends _Reference implements CayenneItem {

    /**
     * Title and initials are each followed by two spaces, so "Dr", "J", "Smith" gives "Dr  J
     * Smith". If a fault fails on the title, "Not Found ?" is returned; a later failure returns
     * the part built so far.
     */
    public String getFormalName() {
       String formalName = "Not Found ?";
       try {
            formalName = getTitle() != null ? getTitle() + "  " : "";
            formalName += getInitials() != null ? getInitials() + "  " : "";
            formalName += getSurname();
       } catch (FaultFailureException ex) {
            System.err.println("ReferenceMissingException: "+ex.getMessage());
       }
       return formalName;
    }

    /**
     * Empty without a PO box; city (when not blank) and postal code follow on their own lines.
     */
    public String getPostalAddress() {
        if (getPobox() == null) {
            return "";
        }
        String postAdr = getPobox();
        if (getCity() != null && !getCity().isBlank()) {
            postAdr += "\n" + getCity();
        }
        if (getPostCode() != null) {
            postAdr += "\n" + getPostCode();
        }
        return postAdr;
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
    public SaveResult save() {
        getObjectContext().commitChanges();
        return SaveResult.SUCEEDED;
    }

    @Override
    public void rollbackChanges() {
        getObjectContext().rollbackChanges();
    }

    /**
     * Appointments are counted in the shared VisionsMap context. The commit runs in both branches,
     * so it also saves any other pending changes in this object's context.
     */
    public void delete() {
        SelectQuery aptQry = new SelectQuery(Appointment.class);
        aptQry.setQualifier(ExpressionFactory.matchExp("referralPerson", this));
        long useCount = CayenneAggregateUtils.count(VisionsMap.getContext(), aptQry);
        if (useCount > 0) {
            setFstatus("D");
        } else {
            getObjectContext().deleteObjects(this);
        }
        getObjectContext().commitChanges();
    } 

    @Override
    public String toString() {
        return getFormalName();
    }
}
