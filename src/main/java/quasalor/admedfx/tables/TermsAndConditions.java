/*
 * Tracks whether a patient has signed terms and conditions, stored as an ActivityResult whose
 * field is T&Cs_GEN on one of the patient's appointments. The constructor builds a query for the
 * newest such record and loads it into tcRec, which the other methods read and replace. Recording
 * a signature points that record at the appointment of a scanned PDF or image, commits it, and
 * broadcasts the patient's topic through VisionsMap.
 */
package quasalor.admedfx.tables;

import quasalor.broadcast.SendsMessage;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

import others.security.PC_User;

public class TermsAndConditions implements SendsMessage {

    private final ObjectContext ctx;
    private final SelectQuery tcQry;
    private final String ptRef;
    private final String signature;
    private ActivityResult tcRec;
    private final static String TC_RESULT_NAME = "T&Cs_GEN";

    public TermsAndConditions(Patient pt) {
        ctx = VisionsMap.getContext();
        ptRef = pt.getPatientNo();
        this.signature = ptRef + "@" + PC_User.getComputerNameAndUser();
        tcQry = new SelectQuery(ActivityResult.class);
        // Newest-first ordering with a fetch limit of 1 yields only the latest matching record,
        // and NO_CACHE makes each load read the database.
        tcQry.andQualifier(ExpressionFactory.matchExp(ActivityResult.FIELD_PROPERTY, TC_RESULT_NAME));
        tcQry.andQualifier(ExpressionFactory.matchExp("appointment.client_id", ptRef));
        tcQry.addOrdering(ActivityResult.APPOINTMENT_DATE_PROPERTY, SortOrder.DESCENDING);
        tcQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        tcQry.setFetchLimit(1);
        loadTandC();
    }

    private void loadTandC() {
        tcRec = (ActivityResult) Cayenne.objectForQuery(ctx, tcQry);
    }

    public boolean isTandCsSigned() {
        if (tcRec != null) {
            return true;
        }
        return false;
    }

    void setTandCsSigned(CorrespondenceMeta meta) {
        //save an activity result
        setTandCsSigned(meta.getAppointment(), "PDF: " + meta.getID());
    }

    void setTandCsSigned(ImageMeta meta) {
        //save an activity result
        setTandCsSigned(meta.getAppointment(), "Image: " + meta.getID());
    }

    private void setTandCsSigned(Appointment apt, String value) {
        if (tcRec == null) {
            // The first signature creates the record; later ones overwrite the same record with
            // the newer appointment and document reference.
            tcRec = ctx.newObject(ActivityResult.class);
            tcRec.setField(TC_RESULT_NAME);
        }
        tcRec.setAppointmentDate(apt.getAppointmentDate());
        tcRec.setAppointmentNo(apt.getAppointmentNo());
        // localObject brings the appointment into this context, since the relationship must point
        // to an object registered in ctx.
        tcRec.setAppointment(ctx.localObject(apt));
        tcRec.setValue(value);
        save();
    }

    protected String getAppointmentID() {
        return tcRec == null ? "N/A"
                : tcRec.getAppointmentDate() + ":" + tcRec.getAppointmentNo();
    }
    
    public String getFuser(){
        return tcRec == null? null : tcRec.getFuser();
    }

    private boolean save() {

        try {
            ctx.commitChanges();
            VisionsMap.notifyOthers(getTopicID(), getTopicSignature());
            return true;
        } catch (OptimisticLockException OLE) {
            //the record was changed concurrently; this update is discarded
        } catch (Exception EX) {
            if (!VisionsMap.isDuplicateFailure(EX)) {
                EX.printStackTrace();
            }
        }
        // Every failed commit ends here: unsaved changes are discarded and tcRec is reloaded, so
        // it again reflects what the database holds, possibly null.
        ctx.rollbackChanges();
        loadTandC();
        return false;
    }

    public void delete() {
        if (tcRec != null) {
            ctx.deleteObjects(tcRec);
            ctx.commitChanges();
            tcRec = null;
        }
    }
    
    @Override
    public String getTopicID() {
        // For patient number P123 the topic is PatienT&Cs:P123, while the signature appends the
        // workstation and user after an @.
        return "PatienT&Cs:" + ptRef;
    }

    @Override
    public String getTopicSignature() {
        return signature;
    }

}
