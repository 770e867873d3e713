/*
 * Wraps one appointment row as a Cayenne persistent object and layers app behaviour over the
 * generated superclass. Getters absorb fault failures: a missing patient id reads as "". Factory
 * methods create related records (activities, documents, scripts, images and so on) in the shared
 * VisionsMap context and link them to this appointment. Save, cancel and delete apply changes and
 * tell other clients. The notifyOtherClients flag is set by onPreUpdate, auditChange or cancel
 * during a commit, then broadcast and cleared in onPostUpdate.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import quasalor.admedfx.tables.auto._Appointment;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.DeleteDenyException;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.ObjectId;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.query.ObjectIdQuery;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.RelationshipQuery;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;
import org.apache.cayenne.validation.ValidationException;

import others.security.PC_User;

public class Appointment extends _Appointment implements CayenneItem, Comparable<Appointment> {
	/**
	 * Raw value of the activityResults property captured on the first getActivityResults call,
	 * then written back on every later call.
	 */
	private Object actResultsFault;
	/**
	 * While true, onPreUpdate skips its diff and audit, and onPostUpdate broadcasts once and
	 * resets it to false.
	 */
	private boolean notifyOtherClients = false;
	public static final String MESSAGES_PROPERTY = "messages";

	public Appointment() {
	}

	public Appointment(Time appTime) {
		this.setTimeFrom(appTime);
	}

	public Optional<AppointmentType> getAppointmentType() {
		String description = getDescription();
		if (description != null) {
			// The lookahead splits before " (OD)", " (OS)" or " (OU)" and keeps the marker in the
			// second part, so "Consultation (OD)" gives "Consultation"; without a marker
			// actType[0] is the whole description.
			String[] actType = description.split(" (?=\\(O[DSU]\\))");
			List<AppointmentType> typeList = VisionsMap.getAppointmentTypes(false);
			// The binary search needs typeList sorted in the order AppointmentType compares
			// against a String; a negative index means no type matches.
			int index = Collections.binarySearch(typeList, actType[0]);
			if (index > -1) {
				return Optional.of(typeList.get(index));
			}
		}
		return Optional.empty();
	}

	@Override
	public java.sql.Date getAppointmentDate() {
		try {
			// A row that cannot be faulted in yields null instead of an exception.
			return super.getAppointmentDate();
		} catch (FaultFailureException e) {
			return null;
		}
	}

	@Override
	public String getClient_id() {
		try {
			// Null and fault failures both become "", so callers test isEmpty() for "no patient",
			// as refreshDiagnosis, onPreUpdate, cancel, delete and toString do.
			String id = super.getClient_id();
			return id == null ? "" : id;
		} catch (FaultFailureException e) {
			return "";
		}
	}

	@Override
	public Patient getPatientInfo() {
		// Without a context the relationship cannot be resolved, so only a Patient already stored
		// in the property is returned.
		if (getObjectContext() == null) {
			Object data = readPropertyDirectly("patientInfo");
			if (data instanceof Patient) {
				return (Patient) data;
			} else {
				return null;
			}
		}
		return super.getPatientInfo();
	}

	public Activity getNewActivity(String examType) {

		Activity newActivity = null;

		// The activity is committed at once in the shared context, not in this appointment's
		// context.
		newActivity = VisionsMap.getContext().newObject(Activity.class);
		newActivity.setAppointmentDate(getAppointmentDate());
		newActivity.setExamType(examType);
		newActivity.setAppointment(this);

		try {
			newActivity.getObjectContext().commitChanges();
		} catch (Exception EX) {
			// On a duplicate key the unsaved object is deleted and the method recurses; this
			// repeats for as long as commits keep reporting duplicates. Other failures are only
			// printed and the uncommitted object goes on.
			if (VisionsMap.isDuplicateFailure(EX)) {
				System.err.println("Duplicate PK Recovery, Retrying ....");
				newActivity.getObjectContext().deleteObjects(newActivity);
				newActivity = getNewActivity(examType);
				System.err.println("Duplicate PK Recovery, Success.");
			} else {
				EX.printStackTrace();
			}
		}

		// If an activity of this exam type already exists for the appointment, that row is
		// returned instead; either way it is marked new.
		newActivity = checkForActivity(examType).orElse(newActivity);
		newActivity.setNew(true);
		return newActivity;
	}

	@Override
	public void addToActivities(Activity newAct) {
		// localObject gives an instance in this appointment's context; the final false leaves the
		// reverse relationship unset.
		this.addToManyTarget("activities", getObjectContext().localObject(newAct), false);
	}

	public Optional<Activity> checkForActivity(String type) {
		SelectQuery actQry = new SelectQuery(Activity.class);
		actQry.setQualifier(ExpressionFactory.matchExp("appointment", this));
		actQry.andQualifier(ExpressionFactory.matchExp("examType", type));
		// NO_CACHE lets a just-committed activity from getNewActivity be found.
		actQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		List<Activity> results = (List<Activity>) getObjectContext().performQuery(actQry);
		if (results.size() > 0) {
			return Optional.of(results.get(0));
		} else {
			return Optional.empty();
		}
	}

	@Override
	public Map<String, ActivityResult> getActivityResults() {
		// Keep the first raw property value and restore it on later calls
		if (actResultsFault == null) {
			actResultsFault = this.readPropertyDirectly("activityResults");
		} else
			this.writePropertyDirectly("activityResults", actResultsFault);
		return super.getActivityResults();
	}

	public void refreshDiagnosis() {
		// With no patient an empty list is written without querying.
		if (getClient_id().isEmpty())
			this.writeProperty("diagnosis", Collections.EMPTY_LIST);
		else {
			RelationshipQuery diagQuery = new RelationshipQuery(this.getObjectId(), "diagnosis");
			this.writeProperty("diagnosis", getObjectContext().performQuery(diagQuery));
		}
	}

	public void addToDiagnosis(String icdCode, String description, String location, String sdxCodes) {
		// Committed first so the row has a primary key, which is then used to load the same row as
		// a PatientDiagnosis in this context. Both the appointment's and the patient's lists are
		// then updated, the patient's through its own context.
		PatientDiagnosisAdd newDiag = VisionsMap.getContext()
				.newObject(PatientDiagnosisAdd.class);
		newDiag.setIcdCode(icdCode);
		newDiag.setClient_id(getClient_id());
		newDiag.setAppointDate(getAppointmentDate());
		newDiag.setDescription(description);
		newDiag.setLocation(location);
		newDiag.setSdxCodes(sdxCodes);
		newDiag.setDstatus('C');
		newDiag.getObjectContext().commitChanges();

		PatientDiagnosis ptDiag = org.apache.cayenne.Cayenne.objectForPK(getObjectContext(), PatientDiagnosis.class,
				org.apache.cayenne.Cayenne.longPKForObject(newDiag));
		super.addToDiagnosis(ptDiag);
		getPatientInfo().addToDiagnosis(getPatientInfo().getObjectContext().localObject(ptDiag));
	}

	@Override
	public void removeFromDiagnosis(PatientDiagnosis ptDiag) {
		// The key is read before the delete so the matching entry in the patient's list can be
		// found by key, since that list may hold another instance.
		long diagID = org.apache.cayenne.Cayenne.longPKForObject(ptDiag);
		getObjectContext().deleteObjects(ptDiag);
		super.removeFromDiagnosis(ptDiag);

		for (PatientDiagnosis diag : getPatientInfo().getDiagnosis()) {
			if (diagID == org.apache.cayenne.Cayenne.longPKForObject(diag)) {
				getPatientInfo().removeFromDiagnosis(diag);
				break;
			}
		}
	}

	public List<Message> getMessages() {
		// Messages are keyed by the date's toString, a comma and the appointment number; a missing
		// key yields an empty list.
		return getPatientInfo().getPreviousMessages().getOrDefault(this.getAppointmentDate() + "," + this.getAppointmentNo(), Collections.emptyList());
	}

	public CorrespondenceNew getNewCorrespondence() {
		CorrespondenceNew newExternalPdf = VisionsMap.getContext()
				.newObject(CorrespondenceNew.class);
		// Not committed here; the caller must commit the shared context.
		newExternalPdf.setAppointment(newExternalPdf.getObjectContext().localObject(this));
		newExternalPdf.setClient_id(getClient_id());
		newExternalPdf.setExtension("pdf");
		newExternalPdf.setDescription("");
		return newExternalPdf;
	}

	public DocumentNew getNewDocument(String docName) {
		DocumentNew newDoc = VisionsMap.getContext().newObject(DocumentNew.class);
		newDoc.setInfo("");
		newDoc.setDocumentName(docName);
		newDoc.setDocDate(new Timestamp(System.currentTimeMillis()));
		newDoc.setAppointmentDate(getAppointmentDate());
		newDoc.setAppointmentNo(getAppointmentNo());
		newDoc.setClient_id(getClient_id());
		newDoc.setFstatus("P");
		// Unlike the other factories, the document is committed before it is returned.
		newDoc.getObjectContext().commitChanges();
		return newDoc;
	}

	public EmailNew getNewEmail() {
		EmailNew newEmail = VisionsMap.getContext().newObject(EmailNew.class);
		newEmail.setAppointmentDate(getAppointmentDate());
		newEmail.setAppointmentNo(getAppointmentNo());
		return newEmail;
	}

	public ImageNew getNewImage() {
		ImageNew newImage = VisionsMap.getContext().newObject(ImageNew.class);
		newImage.setAppointment(newImage.getObjectContext().localObject(this));
		newImage.setDescription("");
		return newImage;
	}

	public NoteMeta getNewNote(String description, String htmlNote) {
		NoteMeta newNote = VisionsMap.getContext().newObject(NoteMeta.class);
		newNote.setAppointment(newNote.getObjectContext().localObject(this));
		newNote.setDescription(description);
		// The HTML body is passed to the note's own save.
		newNote.save(htmlNote);
		return newNote;
	}

	public PatientPmbDetail getNewPmb() {
		PatientPmbDetail newPmb = VisionsMap.getContext().newObject(PatientPmbDetail.class);
		newPmb.setAppointment(newPmb.getObjectContext().localObject(this));
		newPmb.setAppointmentDate(getAppointmentDate());
		newPmb.setClient_id(getClient_id());
		newPmb.setPmbCodes("[]");
		newPmb.setPmbPeriod("");
		newPmb.setCondition("");
		newPmb.setIcdCode("");
		newPmb.setNotes("");
		newPmb.setNew(true);
		return newPmb;
	}

	public Prescription getNewScript() {
		Prescription newScript = VisionsMap.getContext().newObject(Prescription.class);
		newScript.setScriptDate(new java.sql.Date(System.currentTimeMillis()));
		newScript.setAppointment(newScript.getObjectContext().localObject(this));
		newScript.setAppointmentDate(getAppointmentDate());
		newScript.setAppointmentNo(getAppointmentNo());
		newScript.setClient_id(getClient_id());
		return newScript;
	}

	/**
	 * Newest scripts for this patient first, with items prefetched, capped at howMany and read
	 * uncached from the shared context.
	 */
	public List<PrescriptionMeta> getRecentScripts(int howMany) {
		SelectQuery recentScriptsQry = new SelectQuery(PrescriptionMeta.class);
		recentScriptsQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		recentScriptsQry.setQualifier(ExpressionFactory.matchExp("client_id", this.getClient_id()));
		recentScriptsQry.addOrdering("scriptDate", SortOrder.DESCENDING);
		recentScriptsQry.addPrefetch("items");
		recentScriptsQry.setFetchLimit(howMany);
		return VisionsMap.getContext().performQuery(recentScriptsQry);
	}

	public Optional<ImageMeta> getReferenceImage() {
		for (ImageMeta im : getImages()) {
			String group = im.getGroup();
			if (group != null)
				switch (group.toLowerCase()) {
				case "infinotes":
					String text = im.getDescription().toLowerCase();
					if (!(text.startsWith("refer") || text.startsWith("verwysing")))
						break;
				case "reference":
				case "verwysing":
				case "referenceletter":
				case "verwysingsbrief":
					return Optional.of(im);
				}
		}
		return Optional.empty();
	}

	@Override
	public void setReferralPerson(Reference referralPerson) {
		super.setReferralPerson(getObjectContext().localObject(referralPerson));
	}

	public boolean refreshAdmin() {
		// A loaded admin object is refreshed; if the property holds something else but getAdmin
		// resolves to an admin, true is returned; with no admin, false.
		if (this.readPropertyDirectly("admin") instanceof AppointmentAdmin) {

			return getAdmin().refresh();
		} else if (getAdmin() != null) {
			return true;
		} else {
			return false;
		}

	}

	public void refreshDocuments() {
		RelationshipQuery docQuery = new RelationshipQuery(this.getObjectId(), "documents");
		this.writeProperty("documents", getObjectContext().performQuery(docQuery));
	}

	public void refreshPatient() {
		Patient pt = getPatientInfo();
		if (pt != null) {
			// Clearing the cached formal name before invalidating makes toString rebuild it from
			// fresh data.
			pt.formalName = null;
			getObjectContext().invalidateObjects(pt);
		}
	}

	@Override
	public SaveResult save() {
		try {
			this.getObjectContext().commitChanges();
		} catch (OptimisticLockException e) {
			getObjectContext().invalidateObjects(getAdmin());
			try {
				System.err.println("Updated by: " + FDataAudit.checkUser(getAdmin().getFuser()));
			} catch (FaultFailureException ex) {
				return SaveResult.FAILED;
			}

			return SaveResult.HAS_CHANGED;
		} catch (ValidationException VEX) {
			// Validation failures whose message mentions "admin" are not printed but still return
			// FAILED.
			if (!VEX.getMessage().contains("admin"))
				VEX.printStackTrace();
			return SaveResult.FAILED;
		}
		return SaveResult.SUCEEDED;
	}

	@Override
	public void rollbackChanges() {
		// Only this context's uncommitted changes are discarded; a parent context is not affected.
		this.getObjectContext().rollbackChangesLocally();
	}

	public static List<CayenneInterface> searchAppointments(HashMap<String, String> parameters, Date yearRange) {
		// With an APPOINT_NO key, the whole parameter map becomes the object id snapshot, so its
		// keys must be the key column names.
		if (parameters.containsKey("APPOINT_NO"))
			return VisionsMap.getContext()
					.performQuery(new ObjectIdQuery(new ObjectId(Appointment.class.getSimpleName(), parameters)));
		SelectQuery searchQry = new SelectQuery(Appointment.class);
		searchQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		searchQry.addOrdering("appointmentDate", SortOrder.DESCENDING);
		searchQry.addOrdering("timeFrom", SortOrder.ASCENDING);
		searchQry.addPrefetch("patientInfo");

		for (Map.Entry<String, String> p : parameters.entrySet())
			searchQry.andQualifier(ExpressionFactory.likeExp(p.getKey(), p.getValue()));

		if (yearRange != null)
			searchQry.andQualifier(ExpressionFactory.greaterExp("appointmentDate", yearRange));

		return VisionsMap.getContext().performQuery(searchQry);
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
		// Once flagged, for example by cancel, no diff or audit is done.
		if (notifyOtherClients)
			return;
		Map<String, ObjAttribute> fields = org.apache.cayenne.Cayenne.getObjEntity(this).getAttributeMap();
		DataContext context = (DataContext) getObjectContext();
		// The diff between current values and the stored snapshot is keyed by column name, hence
		// the lookup through each ObjAttribute.
		DataRow changes = context.currentSnapshot(this).createDiff(context.getObjectStore().getSnapshot(getObjectId()));

		if (changes != null) {
			// Notify when the patient or description changed, or when timeTo changed without
			// timeFrom; a move that changes both times does not trigger this rule.
			notifyOtherClients = changes.containsKey(fields.get("client_id").getDbAttributeName())
					|| changes.containsKey(fields.get("description").getDbAttributeName())
					|| (changes.containsKey(fields.get("timeTo").getDbAttributeName()) && !changes
							.containsKey(fields.get("timeFrom").getDbAttributeName()));

			// Description and location changes are audited only for appointments that have a
			// patient.
			if (!getClient_id().isEmpty()) {
				if (changes.containsKey(fields.get("description").getDbAttributeName())) {
					auditChange(fields.get("description").getDbAttributeName(), getDescription());
				}

				if (changes.containsKey(fields.get("location").getDbAttributeName())) {
					auditChange(fields.get("location").getDbAttributeName(), getLocation());
				}
			}
		}
	}

	private void auditChange(String field, String value) {
		// Blank or null values are neither audited nor flagged.
		if (value != null && !value.isBlank()) {
			FDataAudit.auditUpdate((DataContext) getObjectContext(), getAppointmentDate(), getAppointmentNo(), field,
					value);
			notifyOtherClients = true;
		}
	}

	@Override
	protected void onPostUpdate() {
		if (notifyOtherClients) {
			// Other clients receive "specialistId:date" on the "Appointments" channel.
			String updateInfo = getSpecialistInfo().getId() + ":" + getAppointmentDate();
			VisionsMap.notifyOthers("Appointments", updateInfo);
			notifyOtherClients = false;
		}
	}

	public void cancel() throws Exception {
		String ptID = getClient_id();
		// Nothing happens for an empty slot or one without an admin record.
		if (ptID.isEmpty() || getAdmin() == null)
			return;
		DataContext ctx = (DataContext) getObjectContext();
		boolean canClear = getAdmin().canClear();

		String description;

		if (canClear) {
			if (getPatientInfo() != null) {
				ReminderNote noteFld = getPatientInfo().getReminderNote();
				if (noteFld != null) {
					if (noteFld.getAppointmentID()
							.equals(getAppointmentDate() + ":" + getAppointmentNo())) {
						noteFld.delete();
					}
				}
			}

			// Activities are deleted and committed only when no activity results exist; otherwise
			// the booking stays and is marked Cancelled.
			if (getActivityResults().isEmpty()) {
				ctx.deleteObjects(getActivities());
				ctx.commitChanges();
				ctx.invalidateObjects(this);
			} else
				canClear = false;
		}

		if (canClear) {
			// Trial delete to test the delete rules; it is always rolled back
			try {
				ctx.deleteObjects(this, getAdmin());
			} catch (DeleteDenyException e) {
				// A denied delete means other rows depend on it, so the slot is marked Cancelled;
				// a fault failure abandons the cancel entirely.
				canClear = false;
			} catch (FaultFailureException e) {
				return;
			} catch (Exception EX) {
				throw EX;
			} finally {
				ctx.rollbackChanges();
			}
		}

		if (!canClear) {
			setDescription("Cancelled");
		} else {
			AppointmentAdmin admin = getAdmin();
			admin.setClient_id(null);
			admin.setAuthorisationNo(null);
			admin.setComplaintPrime("");
			admin.setComplaintSec("");
			admin.setManagement("");
			admin.setAssistant("");
			admin.setSummary("");
			description = getDescription();

			// For example "Cancelled" becomes "Consultation", and "Eye test (OS)" becomes "Eye
			// test".
			switch (description.toLowerCase()) {
			case "canceled":
			case "cancelled":
			case "gekanselleer":
				description = "Consultation";
				break;

			default:
				description = description.replaceAll(" \\(O[DSU]\\)", "");
			}

			getObjectContext().deleteObjects(getStatuslog());

			setDescription(description);
			setLocation("");
			clearPatient();
		}

		// The user id is joined by "@" to the computer and user names.
		setFuser(VisionsMap.getCurrentUser().getId() + "@" + PC_User.getComputerNameAndUser());
		// Set before saving so onPreUpdate skips its diff and onPostUpdate broadcasts.
		notifyOtherClients = true;

		switch (this.save()) {
		case SUCEEDED:
			if (canClear) {
				// After a cleared slot commits, attachments move to the patient, the parallel
				// record is reset, activity listeners for the patient are told, and the admin is
				// invalidated.
				MessageAttachment msgAtt = new MessageAttachment("Appointment",
						"" + this.getAppointmentDate() + "," + this.getAppointmentNo());
				msgAtt.changeAttachmentToPatient(ptID);

				AppointmentOpen.updateParallelRecord(getAppointmentDate(), getAppointmentNo(), null, null);
				VisionsMap.notifyOthers("ActivitiesFor:" + ptID, "refreshPrevActivities");
				System.err.println("Cleared Patient: " + ptID);
				ctx.invalidateObjects(getAdmin());
			}
			break;
		case HAS_CHANGED:
			// Another client saved first: reload and run cancel again, repeating while saves keep
			// reporting changes; the case then falls through to do nothing more.
			ctx.invalidateObjects(this);
			cancel(); // Updated by another client refresh
		case FAILED:
		default:
		}
	}

	public void clearPatient() {
		// Transient objects are left untouched, and fault failures while clearing are ignored.
		if (getPersistenceState() != PersistenceState.TRANSIENT)
			try {
				super.setPatientInfo(null);
				super.setClient_id(null);
			} catch (FaultFailureException e) {
			}
	}

	public Optional<Boolean> delete() {
		Specialist spec = getSpecialistInfo();
		// Only slots with no patient and with a specialist are deleted; empty means no context.
		if (!this.getClient_id().isEmpty() || spec == null)
			return Optional.of(false);
		ObjectContext objCtx = getObjectContext();
		if (objCtx == null)
			return Optional.empty();
		// Date and number are captured first because the object is invalidated before they are
		// needed.
		Integer aptNo = getAppointmentNo();
		Date aptDate = getAppointmentDate();

		objCtx.deleteObjects(this);
		objCtx.commitChanges();
		// Removes the rows whose PAR_APPOINT_NO refers to this appointment on the same date.
		String deleteParallelApt = "delete from APPOINTMENT where APPOINT_DATE = #bind($aptDate) and PAR_APPOINT_NO = #bind($aptNo)";
		SQLTemplate parallelRecordDelete = new SQLTemplate(Appointment.class, deleteParallelApt);
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("aptDate", aptDate);
		parameters.put("aptNo", aptNo);
		parallelRecordDelete.setParameters(parameters);
		objCtx.invalidateObjects(this);
		VisionsMap.getContext().performNonSelectingQuery(parallelRecordDelete);
		VisionsMap.notifyOthers("AppointmentAdmin:" + aptDate + "#" + aptNo, "Deleted");
		VisionsMap.notifyOthers("Appointments", spec.getId() + ":" + aptDate);
		return Optional.of(true);
	}

	@Override
	public int compareTo(Appointment apt) {
		if (apt == this)
			return 0;
		// Without both dates, appointments are ordered by client id.
		if (getAppointmentDate() == null || apt.getAppointmentDate() == null)
			return getClient_id().compareTo(apt.getClient_id());
		// java.sql.Date prints as year-month-day, so string order matches date order; ties are
		// broken by appointment number.
		int result = getAppointmentDate().toString().compareTo(apt.getAppointmentDate().toString());
		if (result == 0)
			return this.getAppointmentNo().compareTo(apt.getAppointmentNo());
		return result;
	}

	@Override
	public String toString() {
		// "?" stands for a slot without a resolvable patient.
		if (!getClient_id().isEmpty() && getPatientInfo() != null) {
			return getPatientInfo().getFormalName();
		}
		return "?";
	}
}
