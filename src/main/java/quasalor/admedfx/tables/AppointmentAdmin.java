/*
 * Persistent administrative record of an appointment, built on the generated entity class, adding
 * trimmed getters, a save with conflict handling, change broadcasts and cached derived values.
 * save commits the object context. On an optimistic-lock failure or a duplicate-key failure it
 * calls refresh, which re-reads the client id to choose between a "changed" result and FAILED.
 * Update callbacks write an audit entry unless the moved flag is set. After each update they
 * broadcast this record's topic. accountsDescription caches the translated procedures and is
 * cleared by both save and refresh.
 */
package quasalor.admedfx.tables;

import java.util.SortedMap;

import javafx.beans.property.SimpleStringProperty;

import quasalor.admedfx.tables.auto._AppointmentAdmin;
import quasalor.broadcast.SendsMessage;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.access.ToManyListFault;
import org.apache.cayenne.map.ObjAttribute;

public class AppointmentAdmin extends _AppointmentAdmin implements SendsMessage {
/**
 * Static, so one value is shared by every instance; -1 means the mapping has not yet been read by
 * getPrimaryMaxLength.
 */
private static int maxPrimaryLength = -1;
private transient SimpleStringProperty summaryProp;
private transient boolean is_editing = false;
/**
 * Set through setAppointmentMoved once this record's details have been copied to a new slot; it
 * suppresses auditing and makes canClear return true.
 */
private boolean appointmentMoved;
/**
 * Created on first use in getAccountsAndNotes and shared by all instances.
 */
private static Procedures2Accounts procedureTranslator;
private String accountsDescription;

@Override
public String getAuthorisationNo() {
	// Null becomes an empty string, so canClear can call isBlank without a null check.
	String auth = super.getAuthorisationNo();
	return auth == null ? "" : auth.trim();
}

@Override
public String getManagement() {
	String man = super.getManagement();
	return man == null ? "" : man.trim();
}

/**
 * Lazily creates the property holding the appointment summary.
 */
public SimpleStringProperty summaryProperty() {
	if (summaryProp == null) {
		String summaryTxt = getSummary();
		if (summaryTxt == null) summaryTxt = "";
		summaryProp = new SimpleStringProperty(summaryTxt);
	}
	return summaryProp;
}

@Override
public void removeFromProcedures(AppointmentProcedure aptProc) {
	// Cayenne relationships need both objects in one context, so the procedure is first mapped
	// into this record's context before deletion and removal.
	aptProc = getObjectContext().localObject(aptProc);
	getObjectContext().deleteObjects(aptProc);
	super.removeFromProcedures(aptProc);
}

/**
 * Reads the client id, invalidates this object, then reads it again, which re-fetches the row; a
 * FaultFailureException means the row is gone. Returns true only when both reads give the same
 * non-null id, e.g. "P1" then "P1". A null, deleted or different client gives false.
 */
public boolean refresh() {
	String ptID = null;
	try {
		ptID = getClient_id();
	} catch (FaultFailureException ff) {
		// The record has been deleted
	}
	getObjectContext().invalidateObjects(this);
	String newID = null;
	if (ptID != null) {
		try {
			newID = getClient_id();
		} catch (FaultFailureException ff) {
			// The record has been deleted
		}
	}
	if (ptID != null && ptID.equals(newID)) {
		// This does NOT trigger a fault -> I now want to re-read all the records
		writePropertyDirectly("procedures", new ToManyListFault());
		// The cached text was built from the old procedure list, so it must be rebuilt on next
		// access.
		accountsDescription = null;
		return true;
	}
	else
		// The Appointment record has been deleted by another user.
		return false;
}

public SaveResult save() {
	// Dropped before committing so getAccountsAndNotes recomputes from the committed procedures.
	accountsDescription = null;
	try {
		getObjectContext().commitChanges();
	}
	catch (OptimisticLockException	ex) {
		// Another user committed first: if the record still belongs to the same client,
		// HAS_CHANGED is returned and the last user is logged, otherwise FAILED.
		if (refresh()) {
			System.err.println("Updated by: " + FDataAudit.checkUser(getFuser()));
			return SaveResult.HAS_CHANGED;
		}
		else
			return SaveResult.FAILED;
	}
	catch (Exception ex) {
		ObjectContext ctx = getObjectContext();
		// Any other failure discards all pending changes in the context before the duplicate
		// check, so nothing half-saved remains.
		ctx.rollbackChanges();
		if (VisionsMap.isDuplicateFailure(ex) && refresh())
			return SaveResult.DUPLICATE_ERROR;
		else
			return SaveResult.FAILED;
	}
	return SaveResult.SUCEEDED;
}

public void rollbackChanges() {
	if (getObjectContext() == null) return;
	if (getObjectContext().hasChanges())
		getObjectContext().rollbackChangesLocally();
}

void setAppointmentMoved(boolean moved) {
	appointmentMoved = moved;
}

boolean canClear() {
	// Clearing is allowed for a moved appointment, or when both authorisation number and
	// management are blank after trimming.
	if (appointmentMoved || (getAuthorisationNo().isBlank() && getManagement().isBlank()))
		return true;
	else
		return false;
}

@Override
protected void auditUpdate() {
	// Note that it happens that when the "appointment moved" flag  is on and
	// the clientID is null, then the appointment is being cleared (no audits, please)
	if (! appointmentMoved) {
		FDataAudit.auditUpdate(this);
	}
	else if (getClient_id()==null) {
		appointmentMoved = false;
	}
}

@Override
protected void onPreUpdate() {
	FDataSetter.onPreUpdate(this);
}

/**
 * Listeners on this record's topic receive "Cleared" when the client id is null, and this
 * instance's signature otherwise.
 */
@Override
protected void onPostUpdate() {
	// Announce change to other UI's
	VisionsMap.notifyOthers(getTopicID(), getClient_id()==null ? "Cleared" : getTopicSignature());
}

@Override
public String getTopicID() {
	return "AppointmentAdmin:"+getAppointmentDate()+"#"+getAppointmentNo();
}

@Override
public String getTopicSignature() {
	// Combines the object's and its context's hash codes so that receivers can tell this copy
	// apart from copies held in other contexts.
	return hashCode() + "@" + getObjectContext().hashCode();
}

public void setEditing(boolean editing) {
	is_editing = editing;
}

public boolean isEditing() {
	return is_editing;
}

/**
 * Computed once and cached until save or refresh resets it; the translator converts the current
 * procedures list.
 */
public String getAccountsAndNotes() {
	if (accountsDescription != null)
		return accountsDescription;
	if (procedureTranslator == null)
		procedureTranslator = new Procedures2Accounts();
	accountsDescription = procedureTranslator.convert(getProcedures());
	return accountsDescription;
}

public int getPrimaryMaxLength() {
	if (maxPrimaryLength < 0) {
		SortedMap<String,ObjAttribute> attribMap;
		// A TRANSIENT object has no context, so a throwaway instance is created in the shared
		// context just to look up the entity mapping. The max length of complaintPrime is then
		// stored in the static field for all later calls.
		if (getPersistenceState() == PersistenceState.TRANSIENT) {
			final AppointmentAdmin tmp = (AppointmentAdmin)VisionsMap.getContext().newObject(getClass());
			attribMap = Cayenne.getObjEntity(tmp).getAttributeMap();
		}
		else
			attribMap = Cayenne.getObjEntity(this).getAttributeMap();
		final ObjAttribute fldAttrib = attribMap.get("complaintPrime");
		maxPrimaryLength = fldAttrib.getMaxLength();
	}
	return maxPrimaryLength;
}
}
