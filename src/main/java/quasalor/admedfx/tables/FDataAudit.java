/*
 * Writes audit trail entries for records linked to an appointment. auditUpdate(entity) finds the
 * appointment date and number, either on the entity or through a related Appointment or Patient.
 * The date overload then diffs the entity against its stored snapshot and creates an AuditEntry
 * for each audited changed column, but only when the edit falls after the appointment day or the
 * entity is being deleted. auditDelete adds a final "(Deleted)" entry and commits. Every timestamp
 * comes from the database server clock, which today() caches in static fields for about half a
 * second.
 */
package quasalor.admedfx.tables;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataObject;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.map.ObjRelationship;
import org.apache.cayenne.map.SQLResult;
import org.apache.cayenne.query.SQLTemplate;

import others.security.PC_User;

class FDataAudit extends FDataSetter {
    /**
     * The server time last read by today(). Each entry created here is stamped with this value, so
     * it holds the time of the most recent refresh.
     */
    private static Date serverTime;
    /**
     * Starts in the past so that the first today() call queries the server.
     */
    private static long serverTimeValidUntil = System.currentTimeMillis()-1;

    /**
     * Audit update
     * @param entity
     */
    static void auditUpdate(DataObject entity) {
        java.sql.Date aptDate = (java.sql.Date) entity.readProperty("appointmentDate");
        Integer aptNo = (Integer) entity.readProperty("appointmentNo");
        if (aptDate == null) {
            Appointment apt = getAppointment(entity);
            if (apt == null) {
                return;
            }
            aptDate = apt.getAppointmentDate();
            aptNo = apt.getAppointmentNo();
            /*Suport for the transfer of the appt date and number.
             */
            entity.writePropertyDirectly("appointmentDate", aptDate);
            entity.writePropertyDirectly("appointmentNo", aptNo);
        }
        auditUpdate(aptDate, aptNo, entity);
    }

    private static Appointment getAppointment(DataObject entity) {
        Object directApt = entity.readProperty("appointment");//works if the references are hard relations and not soft relations
        if (directApt != null) {
            return (Appointment) directApt;
        }
        // A throwaway Appointment is created in the shared context only to obtain its ObjEntity,
        // which is then searched for any relationship to this entity's type.
        ObjRelationship rel = (ObjRelationship) Cayenne.getObjEntity(VisionsMap.getContext().newObject(Appointment.class)).getAnyRelationship(Cayenne.getObjEntity(entity));
        List<Appointment> aptList;
        if (rel != null) {
            // The reverse relationship, read on the entity, returns either one Appointment for a
            // to-one link or a list for a to-many link.
            Object result = entity.readProperty(rel.getReverseRelationshipName());
            if (result instanceof Appointment) {
                return (Appointment) result;
            }
            aptList = (List) result;
        } else {
            //It neither an Appointment nor some of its relations.
            rel = (ObjRelationship) Cayenne.getObjEntity(VisionsMap.getContext().newObject(Patient.class)).getAnyRelationship(Cayenne.getObjEntity(entity));
            // If Patient has no relationship to the entity either, requireNonNull throws
            // NullPointerException with this message.
            rel = Objects.requireNonNull(rel, "Can't audit " + entity.getClass().getSimpleName() + " because neither Appointment or Patient have any relationships to it.").getReverseRelationship();
            Patient pt = (Patient) entity.readProperty(rel.getName());
            if (pt == null) {
                aptList = Collections.emptyList();//no patient means no appointments
            } else {
                aptList = pt.getPreviousAppointments();
            }
        }
        // The last element of the list is taken as the appointment, and an empty list yields null,
        // which makes auditUpdate skip auditing.
        return aptList.isEmpty() ? null : aptList.get(aptList.size() - 1);
    }

    /**
     * Writes audit entries for the changed fields of an entity that is
     * edited after its appointment date or is being deleted.
     *
     * @param aptDate
     * @param aptNo
     * @param entity
     */
    static void auditUpdate(java.sql.Date aptDate, Integer aptNo, DataObject entity) {
        // Compares yyyy-MM-dd strings, which sort like dates: an appointment a day earlier gives a
        // positive result and counts as a post-appointment edit, while the same day gives 0. This
        // call also refreshes serverTime, which the entries below use.
        boolean postAppointmentEdit = today().compareTo(aptDate.toString()) > 0;
        
        boolean deleting = entity.getPersistenceState()==PersistenceState.DELETED;
        if (postAppointmentEdit||deleting) {
            DataContext context = (DataContext) entity.getObjectContext();

            /*
             * entity.getObjectContext() has a 'current Snapshot' which reflects
             * the state of the entity minus the changes, therefore making audit
             * trail possible.
             */
            DataRow changes;
            // The keys are the columns whose current value differs from the stored snapshot. Their
            // values come from the stored snapshot, which is why they are saved as previous
            // values; null means nothing changed.
            changes = context.currentSnapshot(entity).createDiff(context.getObjectStore().getSnapshot(entity.getObjectId()));
            if (changes != null) {
                for (Map.Entry<String, Object> e : changes.entrySet()) {
                    Object value = e.getValue();
                    // A null previous value is audited as empty text.
                    if(value==null){
                        value="";
                    }

                    String valueName = null;
                    Object prefix = null;
                    switch (e.getKey()) {
                        // Has no break, so it falls through: the prefix and value are blanked,
                        // then the column is named with the class name like MED_IM_DESC and
                        // MIG_GROUP.
                        case "MED_IM_EXT":
                            prefix = "";
                            value ="";
                        case "MED_IM_DESC":
                        case "MIG_GROUP":   valueName = entity.getClass().getSimpleName()+": "+e.getKey();
                            break;
                        // Any other column is audited under its raw column name.
                        default:
                            valueName = e.getKey();
                            break;
                        case "FSTATUS":
                        case "FDATE":
                            //bookkeeping fields are not audited
                            break;
                        case "VALUE":
                            // VALUE rows are named by the entity's field property instead of the
                            // column name.
                            valueName = entity.readProperty("field").toString();
                            break;
                        case "DIAG_ANATOM_LOCATION":
                        case "ICC_ID":
                        case "CD_NAME":
                            //when a code is removed, the previous value was stored as text before deleting data
                            prefix = context.getObjectStore().getSnapshot(entity.getObjectId()).get("ICD_CODE");
                            valueName = entity.getClass().getSimpleName()+": "+e.getKey();
                            break;
                        
                        case "AllergyNameRel.ALL_DESC":
                            // The old value moves into the prefix and the value is blanked. On
                            // delete, that blank value means no entry is written here, and the old
                            // text survives only as deleteValuePrefix for auditDelete.
                            prefix = value;
                            value = "";
                            valueName = "Only for delete";
                            break;
                        case "PA_NOTE":
                            prefix = entity.readProperty("name");
                            valueName = entity.getClass().getSimpleName()+": "+e.getKey();
                            break;
                    }
                    // Columns that no case names, such as FSTATUS and FDATE, are skipped here.
                    if (valueName == null) {
                        continue;
                    }
                    //when there is a code change in the value, the belonging description is saved in the audit
                    String prefVal = prefix==null?value.toString():(prefix+": "+value);
                    // On delete, a column that has a prefix writes an entry only when its value is
                    // not blank, and it stores the prefix on the entity. If several columns set a
                    // prefix, the last one processed wins.
                    if(deleting&&prefix!=null){
                        if(!value.toString().isBlank())createAuditEntry(context, aptDate, aptNo, valueName, prefVal, serverTime);
                        entity.writePropertyDirectly("deleteValuePrefix", prefix);
                    }
                    else{
                        createAuditEntry(context, aptDate, aptNo, valueName, prefVal, serverTime);
                    }
                }
            }
        }
    }

    static void auditDelete(DataObject entity) {
        // Reads the values cached on the object as they are, without faulting.
        java.sql.Date aptDate = (java.sql.Date) entity.readPropertyDirectly("appointmentDate");
        Integer aptNo = (Integer) entity.readPropertyDirectly("appointmentNo");
        Object prefix = entity.readPropertyDirectly("deleteValuePrefix");
        String valueName = entity.getClass().getSimpleName();
        // The entry goes into the shared VisionsMap context, not the entity's own context, and is
        // committed at once, stamped with the last cached server time.
        DataContext context = VisionsMap.getContext();
        // A prefix "X" gives "X (Deleted)", and a null prefix gives "(Deleted)" after trim.
        createAuditEntry(context, aptDate, aptNo, valueName, ((prefix == null ? "" : prefix) + " (Deleted)").trim(), serverTime);
        context.commitChanges();
    }

    /**
     * Explicitly adds an audit entry stamped with the current server time.
     *
     * @param context
     * @param aptDate
     * @param aptNo
     * @param valueName
     * @param value
     */
    static void auditUpdate(DataContext context, java.sql.Date aptDate, Integer aptNo, String valueName, Object value) {
        // Called only to refresh serverTime; the returned date string is thrown away.
        today();// update time
        createAuditEntry(context, aptDate, aptNo, valueName, value, serverTime);
    }

    private static void createAuditEntry(DataContext context, java.sql.Date aptDate, Integer aptNo, String valueName, Object value, Date timestamp) {
        // The entry is only registered in the context, and the next commit of that context saves
        // it.
        AuditEntry newEntry = context.newObject(AuditEntry.class);
        newEntry.setFuser(VisionsMap.getCurrentUser().getId()+"@"+PC_User.getComputerNameAndUser());
        newEntry.setPreviousValue(value.toString());
        newEntry.setAppointmentDate(aptDate);
        newEntry.setAppointmentNo(aptNo);
        newEntry.setValueName(valueName);
        newEntry.setFdate(timestamp);
    }

    private static String today() {
        // Queries the server at most once every 512 ms; calls inside that window reuse the cached
        // time.
        if (serverTimeValidUntil < System.currentTimeMillis()) {//cache for 1/2 sec.
            // The #result directive maps CURRENT_TIMESTAMP to a java.util.Date column named TS.
            SQLTemplate query = new SQLTemplate(Appointment.class, "SELECT #result('CURRENT_TIMESTAMP' 'java.util.Date' 'TS')");
            SQLResult resultDescriptor = new SQLResult();
            resultDescriptor.addColumnResult("TS");
            query.setResult(resultDescriptor);
            serverTime = (Date) VisionsMap.getContext().performQuery(query).get(0);//server, not client time
            serverTimeValidUntil = System.currentTimeMillis() + 512;
        }
        // java.sql.Date.toString formats the date in the JVM's default time zone.
        return new java.sql.Date(serverTime.getTime()).toString();//yyyy-MM-dd
    }
    
    /**
     * Returns "SelfUpdateException" if the given user is the current user,
     * otherwise the given user.
     * @param fuser
     * @return 
     */
    static String checkUser(String fuser){
        // Compares against the same user@computer text that is written into fuser.
        return fuser.equals(VisionsMap.getCurrentUser().getId()+"@"+PC_User.getComputerNameAndUser())?"SelfUpdateException":fuser;
    }
}
