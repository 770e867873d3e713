/*
 * Patient entity built on the generated base class, adding display values, cached lookups of past
 * appointments, activities and messages, allergy editing and merging into another patient.
 * Per-instance caches (formal name, grouped messages, the appointments query) live in transient
 * fields. refreshNextPrevAppointmentsRetrieval arms one-shot refreshes that the next query of each
 * kind uses and then resets. The allergy and medical history getters save the unresolved
 * relationship value on first access and later write it back, so the relationship is re-read. Bulk
 * SQL in moveTo re-points every to-many child row to the target patient before this patient's
 * details are deleted.
 */
package quasalor.admedfx.tables;

import java.sql.Date;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import quasalor.admedfx.tables.auto._Patient;

import org.apache.cayenne.BaseContext;
import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.cache.QueryCache;
import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.graph.GraphManager;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;
import org.apache.cayenne.reflect.ClassDescriptor;

public class Patient extends _Patient implements PatientInterface {
	
	/**
	 * Built on the first getPreviousAppointments call and kept, so its qualifier stays bound to
	 * this patient number.
	 */
	private transient SelectQuery appointmentsQry;
	/**
	 * Unresolved relationship values captured on first access; writing them back forces the
	 * relationship to resolve again.
	 */
	private transient Object allergiesFault, historyFault;
	/**
	 * One-shot strategies: a refresh applies to the next query only, then the getters set them
	 * back to SHARED_CACHE.
	 */
	private transient QueryCacheStrategy prevActivitiesCacheStrategy = QueryCacheStrategy.SHARED_CACHE,
	                                     prevActivityValuesCacheStrategy = QueryCacheStrategy.SHARED_CACHE;
	private transient Map<String, List<Message>> prevMessages;
	/**
	 * Timestamps that throttle re-faulting and invalidation of allergies to at most once per
	 * interval.
	 */
	private transient long lastAllergyAccess, lastAllergyInvalidation;
	private final transient long ONE_SECOND = 1000;
	private transient boolean refreshPrevAppointments;
	/**
	 * Once true it is never reset for this instance.
	 */
	private transient boolean hasTandCs;
	/**
	 * Built once by getFormalName and never recomputed, which keeps the query cache group name
	 * stable for dispose.
	 */
	transient String formalName;
	
	public void refreshNextPrevAppointmentsRetrieval() {
		refreshPrevAppointments = true;
		prevActivitiesCacheStrategy = QueryCacheStrategy.SHARED_CACHE_REFRESH;
		prevActivityValuesCacheStrategy = QueryCacheStrategy.SHARED_CACHE_REFRESH;
		// Clearing the message map makes the next getPreviousMessages call query again.
		prevMessages = null;
	}
	
	public String getAge() {
		if (getDateOfBirth() == null) return "";
		LocalDate dob = getDateOfBirth().toLocalDate();
		// Only whole years are returned; a birth date ten years and eleven months ago gives "10".
		Period age = Period.between(dob, LocalDate.now());
		return new StringBuilder().append(age.getYears()).toString();
	}
	
	public boolean hasMandatoryScriptInfo() {
		// Both an age, meaning a date of birth, and a non-blank PO box are needed.
		if (getAge().isBlank())  return false;
		if (getDetails().getPobox() == null  ||  getDetails().getPobox().isBlank()) return false;
		return true;
	}
		
	@Override
	public String getFormalName() {
		if (formalName == null) {
			// FaultFailureException means the row could not be loaded, so a placeholder name is
			// cached instead.
			try {
				// Title and initials are each followed by two spaces and left out when null, so
				// "Dr", "J" and "X" give "Dr  J  X".
				formalName = getTitle() != null ? getTitle() + "  " : "";
				formalName += getInitials() != null ? getInitials() + "  " : "";
				formalName += getSurname();
			} catch (FaultFailureException ffe) {
				formalName = "Patient Deleted !?";
			}
		}
		return formalName;
	}

	@Override
	public PatientHistory getMedicalHistory() {
		// The first call keeps the unresolved relationship value. Later calls put it back and
		// invalidate the resolved history, unless it is a new unsaved one, so each call reads the
		// current stored state.
		if (historyFault == null) {
			historyFault = super.readPropertyDirectly("medicalHistory"); 
		} else {
			// check if context state for history has changed and so should be refetched
			PatientHistory medHist = super.getMedicalHistory();
			if (medHist.getPersistenceState() != PersistenceState.NEW) {
				super.writePropertyDirectly("medicalHistory", historyFault);
				getObjectContext().invalidateObjects(medHist);
			}
		}
		PatientHistory medHist = super.getMedicalHistory();
		// When no history is stored, a new one is created, attached directly and given this
		// patient's number.
		if (medHist == null) {
			medHist = VisionsMap.getContext().newObject(PatientHistory.class);
			super.writePropertyDirectly("medicalHistory", medHist);
			medHist.setPatientNo(this.getPatientNo());
		}
		return medHist;
	}
	
	public Map<String, List<Message>> getPreviousMessages() {
		if (prevMessages == null) {
			final String sqlPre = "select M.*,L.MES_L_ATT_ID from MESSAGES M join MESSAGE_LINKS L on (M.MES_ID=L.MES_ID) ";
			// Link attachment ids hold an appointment as "date,number". This SQL Server form
			// builds that key with convert and cast, and the MySQL form below uses date_format and
			// concat.
			final String sqlMS = "join APPOINTMENT A on (L.MES_L_ATT_ID=convert(char(10),APPOINT_DATE,20)+','+cast(APPOINT_NO as char(3))) ";
			final String sqlMY = "join APPOINTMENT A on (L.MES_L_ATT_ID=concat(date_format(APPOINT_DATE,'%Y-%m-%d'),',',APPOINT_NO)) ";
			// Parallel appointments and messages with status D or H are left out.
			final String sqlPost = "where A.CLEINT_NO='" + getPatientNo() + "' and A.PAR_APPOINT_NO is null and M.FSTATUS not in ('D','H')" +
                       	           " order by M.MES_DATE";
			SQLTemplate query = new SQLTemplate(Message.class, sqlPre + sqlMS + sqlPost);
			// Cayenne uses the template registered for the active adapter class, so MySQL runs the
			// concat form and other databases the default.
			query.setTemplate("org.apache.cayenne.dba.mysql.MySQLAdapter", sqlPre + sqlMY + sqlPost); 
			query.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			query.setFetchingDataRows(true);
			DataContext context = VisionsMap.getContext();
			List<DataRow> messageData = context.performQuery(query);
			// groupingBy keeps stream order, so each attachment id's list stays in MES_DATE order.
			prevMessages = messageData.stream()
				    .collect(Collectors.groupingBy(
				    		row -> row.get("MES_L_ATT_ID").toString() ,
				    		Collectors.mapping(
				    				row -> context.objectFromDataRow(Message.class, row),
				    				Collectors.toList())));
		}
		return prevMessages;
	}

	public List<Appointment> getAppointments(boolean prefetchDiagnosis) {
		// Built fresh on every call with the default cache strategy, unlike
		// getPreviousAppointments.
		SelectQuery qry = new SelectQuery(Appointment.class);
		qry.andQualifier(ExpressionFactory.matchExp("client_id", this.getPatientNo()));
		qry.addOrdering("appointmentDate", SortOrder.DESCENDING);
		qry.addOrdering("timeFrom", SortOrder.ASCENDING);
		if (prefetchDiagnosis) {
			qry.addPrefetch("diagnosis");
		}
		return VisionsMap.getContext().performQuery(qry);
	}
		
	public boolean isFirstAppointment() {
		SelectQuery qry = new SelectQuery(Appointment.class);
		qry.setQualifier(ExpressionFactory.matchExp("client_id", this.getPatientNo()));
		long count = CayenneAggregateUtils.count(VisionsMap.getContext(), qry);
		// True only for exactly one appointment, so a patient with none also gets false.
		if (count == 1) return true;
		return false;      
	}
	
	public List<Appointment> getPreviousAppointments() {
		if (appointmentsQry == null) {
			appointmentsQry = new SelectQuery(Appointment.class);
			appointmentsQry.andQualifier(ExpressionFactory.matchExp("client_id", this.getPatientNo()));
			appointmentsQry.addOrdering("appointmentDate", SortOrder.DESCENDING);
			appointmentsQry.addOrdering("timeFrom", SortOrder.ASCENDING);
			// The prefetches load every related collection along with the appointments in one
			// fetch, so the lists can be shown without further queries.
			appointmentsQry.addPrefetch("specialistInfo");
			appointmentsQry.addPrefetch("pmbSummaries");
			appointmentsQry.addPrefetch("activities");
			appointmentsQry.addPrefetch("correspondence");
			appointmentsQry.addPrefetch("diagnosis");
			appointmentsQry.addPrefetch("documents");
			appointmentsQry.addPrefetch("emails");
			appointmentsQry.addPrefetch("images");
			appointmentsQry.addPrefetch("notes");
			appointmentsQry.addPrefetch("scripts");
			appointmentsQry.addPrefetch("scripts.items");
			if (Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT))  appointmentsQry.addPrefetch("visionsEmails");
			// The cache group is named after the formal name so dispose can evict these results.
			appointmentsQry.setCacheGroups(this.getFormalName());
		}
		if (this.refreshPrevAppointments) {
			// A refresh requested by refreshNextPrevAppointmentsRetrieval is used once and the
			// flag cleared.
			appointmentsQry.setCacheStrategy(QueryCacheStrategy.SHARED_CACHE_REFRESH);
			this.refreshPrevAppointments = false;
		} else {
			appointmentsQry.setCacheStrategy(QueryCacheStrategy.SHARED_CACHE);
		}
		return	VisionsMap.getContext().performQuery(appointmentsQry);
	}
	
	public List<Activity> getPreviousActivities(Activity actType) {
		// Returns at most the nine most recent activities of the same exam type for this patient.
		SelectQuery activitiesQry = new SelectQuery(Activity.class);
		activitiesQry.setQualifier(ExpressionFactory.matchExp("examType", actType.getExamType()));
		activitiesQry.andQualifier(ExpressionFactory.matchExp("appointment.client_id", this.getPatientNo()));
	    activitiesQry.addOrdering("appointmentDate", SortOrder.DESCENDING);
        activitiesQry.setCacheStrategy(prevActivitiesCacheStrategy);
        activitiesQry.setFetchLimit(9);
        // Set back after the query is set up, so only the first call after a refresh bypasses the
        // cache.
        prevActivitiesCacheStrategy = QueryCacheStrategy.SHARED_CACHE;
	    return VisionsMap.getContext().performQuery(activitiesQry);		
	}
	public List<ActivityResult> getPreviousActivityValues(String fieldID) {
		SelectQuery activityValuesQry = new SelectQuery(ActivityResult.class);
		// likeExp lets fieldID carry wildcards; unlike activities there is no fetch limit.
		activityValuesQry.setQualifier(ExpressionFactory.likeExp("field", fieldID));
		activityValuesQry.andQualifier(ExpressionFactory.matchExp("appointment.client_id", this.getPatientNo()));
		activityValuesQry.addOrdering("appointmentDate", SortOrder.DESCENDING);
		activityValuesQry.setCacheStrategy(prevActivityValuesCacheStrategy);
		prevActivityValuesCacheStrategy = QueryCacheStrategy.SHARED_CACHE;
		return VisionsMap.getContext().performQuery(activityValuesQry);	
	}
	
	// Hard-code 27/06/2021 for start!
	public boolean isTandCsSigned() {
		if (hasTandCs) return true;
		if (hasTandCs == false) {
			// Looks for any appointment after the fixed start date with correspondence or an image
			// in group "T&Cs". The "+" paths are outer joins, so an appointment with only one of
			// the two still matches.
			SelectQuery aptQuery = new SelectQuery(Appointment.class);
			aptQuery.setQualifier(ExpressionFactory.matchExp("client_id", this.getPatientNo()));
			aptQuery.andQualifier(ExpressionFactory.greaterExp("appointmentDate", "2021-06-27"));
			aptQuery.andQualifier(ExpressionFactory.matchExp("correspondence+.group", "T&Cs")
			                      .orExp(ExpressionFactory.matchExp("images+.group", "T&Cs")));
			aptQuery.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			aptQuery.setFetchLimit(1);
			List<Appointment> aptList = VisionsMap.getContext().performQuery(aptQuery);
			if (! aptList.isEmpty()) {
				// only remember the result once the signing appointment is no longer editable
				hasTandCs = ! Settings.isEditable(aptList.get(0).getAppointmentDate());
				return true;
			}
		}	
		return false;
	}

	public ReminderNote getReminderNote() {
			return new ReminderNote(this);
	}
	
	public static List<CayenneInterface> searchPatients(Map<String, String> parameters, Date yearRange) {
		SelectQuery searchQry = new SelectQuery(Patient.class);
		searchQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        searchQry.addOrdering("surname", SortOrder.ASCENDING);
	    searchQry.addOrdering("initials", SortOrder.ASCENDING);
	    searchQry.addOrdering("dateOfBirth", SortOrder.ASCENDING);
	    searchQry.setDistinct(true);
	    Expression condition;
	    // Each entry adds an AND condition, so an empty map with a null yearRange returns every
	    // patient.
	    for (Map.Entry<String, String> p : parameters.entrySet()) {
	    	// date of birth is matched exactly, all other fields with like
	    	if ("dateOfBirth".equals(p.getKey())) {
	    		condition = ExpressionFactory.matchExp(p.getKey(), p.getValue());
	    		
	    	} else {
	    		condition = ExpressionFactory.likeExp(p.getKey(), p.getValue());
	    	}
	    	searchQry.andQualifier(condition);
	    }
	    if (yearRange != null) {
	    	// Restricts to patients with a diagnosis dated after yearRange; setDistinct keeps one
	    	// row when several diagnoses match.
	    	searchQry.andQualifier(ExpressionFactory.greaterExp("diagnosis.appointDate", yearRange));
	    }
		return VisionsMap.getContext().performQuery(searchQry);
	}

	@Override
	public synchronized List<PatientAllergyOrCondition> getAllergies() {
		if (allergiesFault == null) {
			allergiesFault = super.readPropertyDirectly("allergies");
		} else if (System.currentTimeMillis() - lastAllergyAccess > 2 * ONE_SECOND ) {
			super.writePropertyDirectly("allergies", allergiesFault);
		}
		lastAllergyAccess = System.currentTimeMillis();
		return super.getAllergies();
	}
	
	public String getAllergiesTopicID() {
		// Patient number 42 gives "Pt42Allergies".
		return new StringBuilder("Pt").append(getPatientNo()).append("Allergies").toString();
	}
	
	public void invalidateAllergies() {
		// The first call only captures the fault; later calls invalidate the loaded allergy
		// objects unless the last call was within one second.
		if (allergiesFault == null) {
			allergiesFault = super.readPropertyDirectly("allergies");
		} else if (System.currentTimeMillis() - lastAllergyInvalidation > ONE_SECOND ) {
			getObjectContext().invalidateObjects(super.getAllergies());
		}
		// Updated even when invalidation was skipped, so calls less than a second apart keep
		// skipping it.
		lastAllergyInvalidation = System.currentTimeMillis();
	}
		
	private PatientAllergyOrCondition addToAllergies(AllergyOrCondition alrgy, String note) {
	    // The row is inserted through PatientAllergyAdd and committed at once. It is then loaded
	    // as a PatientAllergyOrCondition in this patient's context with the same primary key.
	    PatientAllergyAdd newPtAllergy = 
	    		VisionsMap.getContext().newObject(PatientAllergyAdd.class);
		newPtAllergy.setDateAdded(new Date(System.currentTimeMillis()));
		newPtAllergy.setAllergy_id(Cayenne.longPKForObject(alrgy));
		newPtAllergy.setClient_id(this.getPatientNo());
		newPtAllergy.setNote(note);
	    newPtAllergy.getObjectContext().commitChanges();
	    PatientAllergyOrCondition ptAC = 
	    		Cayenne.objectForPK(getObjectContext(),
	    		PatientAllergyOrCondition.class, 
	    		Cayenne.intPKForObject(newPtAllergy));
	    // make persistent for any subsequent handling
	    super.addToAllergies(ptAC);
	    return ptAC;
	}
	
	private void removeFromAllergies(AllergyOrCondition alrgy) {
		// Removes only the first allergy the given entry equals.
		for (PatientAllergyOrCondition allergyItem : getAllergies()) {
			if (alrgy.equals(allergyItem)) {
				removeFromAllergies(allergyItem);
				break;
			}
		}
	}
	
	@Override
	public void removeFromAllergies(PatientAllergyOrCondition allergyItem) {
		// Deleted and unlinked in the context only; the caller commits.
		getObjectContext().deleteObjects(allergyItem);
		super.removeFromAllergies(allergyItem);
	}
	
	public void saveAllergies(Map<AllergyOrCondition, String> changes) {
		// Net count of real allergies: current non-unknown ones plus one per change that selects,
		// minus one per change that deselects. Two current allergies with one deselected gives 1.
		long selected = 0;
		List<PatientAllergyOrCondition> patientUnknowns = new ArrayList<PatientAllergyOrCondition>(3);
		List<AllergyOrCondition> changeUnkowns = new ArrayList<AllergyOrCondition>(3);
		for (PatientAllergyOrCondition pa : this.getAllergies() ) {
			if ( ! pa.isUnknown()) {
				selected++;
			} else {
				patientUnknowns.add(pa);
			}
		}
		for (AllergyOrCondition alrgy : changes.keySet()) {
			if (alrgy.isUnknown()) {
				changeUnkowns.add(alrgy);
			} else {
				// check for an anomoly in the change Map 
				selected += alrgy.isSelected() ? 1 : -1;
			}
		}
		// actual allergies selected, so drop any unknown selected in the changes
		if ( ! changeUnkowns.isEmpty()  &&  selected > 0) {
			for (AllergyOrCondition unknown : changeUnkowns) {
				if (unknown.isSelected()) {
					unknown.selectedProperty().set(false);
					changes.remove(unknown);
				}
			}	
		}
		// check we don't have both unknown and actual allergies
		if ( ! patientUnknowns.isEmpty()  &&  (! changes.isEmpty() || selected > 0) ) {
			for (PatientAllergyOrCondition unknown : patientUnknowns) {
				removeFromAllergies(unknown);
				changes.remove(unknown); // remove in case in the chnage list
			}	
		}	
		// The remaining changes are applied after the unknown clean-up, and everything is
		// committed once at the end.
		for (Map.Entry<AllergyOrCondition, String> item : changes.entrySet()) {
			AllergyOrCondition alrgy = item.getKey();
			if (alrgy.isSelected()) {
				addToAllergies(alrgy, item.getValue());
			} else {
				removeFromAllergies(alrgy);
			}
		}
		getObjectContext().commitChanges();
	}
	
	/*  override the helper CayenneInterface save method, not used for Patient - 
	 *  objects are saved as part of updates of PatientDetail (which is directly linked) and
	 *  PatientAllergyorCondition (allergies is a property of Patient so this is updated in the context
	 *  - but only persisted as part of the PatientAllergyAdd save
	 */
	@Override
	@Deprecated
	public SaveResult save() { return SaveResult.FAILED; }
	
	@Override
	public void rollbackChanges() {
		// Invalidating this patient makes its next property access read the stored values again.
		getObjectContext().invalidateObjects(this);
	}
	
	public boolean isDeleted() {
		   // A transient object has no context, which is treated as deleted.
		   if (super.getPersistenceState() == PersistenceState.TRANSIENT) {
			   return true;
		   }
		   return false;
	}
	
	@Override
	public String toString() {
		return getFormalName();
	}
	
	public void dispose() {
		ObjectContext ctx = getObjectContext();
		if (ctx != null) {
			QueryCache cache = ((BaseContext)ctx).getQueryCache();
			// Evicts the cached getPreviousAppointments results, whose group is the cached formal
			// name.
			cache.removeGroup(this.getFormalName());
		}
	}
	
	@Override
	public void setMedicalScheme(PatientScheme scheme) throws UnsupportedOperationException {
		// The scheme cannot be set through the patient.
		throw new UnsupportedOperationException();
	}

	// Remove any offending allergies and update all details and attached admdfx items
	public void moveTo(Patient pt) {
		// Shared allergies are cleaned first, while they still belong to this patient; after the
		// bulk update they would be the target's.
		removeDuplicateAllergies(pt);
		String sql = 	" set CLEINT_NO = #bind($newPt) where CLEINT_NO = #bind($prevPt)";
		// Three forms quote $table for the default, SQL Server and MySQL adapters; each target
		// table must have a CLEINT_NO column.
		SQLTemplate relationShipUpdate = new SQLTemplate(Patient.class, "update \"$table\"" + sql);
		relationShipUpdate.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter", "update [$table]" + sql); 
		relationShipUpdate.setTemplate("org.apache.cayenne.dba.mysql.MySQLAdapter", "update `$table`" + sql);
		Map<String, Object> parameters = new HashMap<>(2);
	    parameters.put("newPt", pt.getPatientNo());
	    parameters.put("prevPt", this.getPatientNo());
		ClassDescriptor descriptor = getObjectContext().getEntityResolver()
				.getClassDescriptor(this.getObjectId().getEntityName() );
		// Every to-many relationship leaving this entity's primary key gets the same update
		// against its target table.
		descriptor.getEntity().getDbEntity().getRelationships().stream()
			.filter( r -> r.isFromPK() && r.isToMany())
			.forEach(relationship -> {
				parameters.put("table", relationship.getTargetEntityName());
				relationShipUpdate.setParameters(parameters);
				VisionsMap.getContext().performNonSelectingQuery(relationShipUpdate);
	 		});
  	    sql = "update MESSAGE_LINKS set MES_L_ATT_ID = #bind($newPt) where MES_L_ATT_ID = #bind($prevPt) and MES_L_TYPE = 'Patient'";
	    SQLTemplate msgLinkUpdate = new SQLTemplate(MessageAttachment.class, sql);
	    // Reuses the parameter map, including its leftover table entry, which this SQL does not
	    // reference.
	    msgLinkUpdate.setParameters(parameters);
	    VisionsMap.getContext().performNonSelectingQuery(msgLinkUpdate);
	    // The target's details are invalidated so they reload after the bulk updates, and this
	    // patient's details are deleted.
	    pt.getObjectContext().invalidateObjects(pt.getDetails());
	    this.getObjectContext().deleteObjects(this.getDetails());
		this.getObjectContext().commitChanges();
		// Detaches this object from its context after the commit.
		this.setObjectContext(null);
	}
	
	private void removeDuplicateAllergies(Patient pt) {
		GraphManager graphMan = this.getObjectContext().getGraphManager();
		List<PatientAllergyOrCondition> acList = new ArrayList<PatientAllergyOrCondition>(this.getAllergies());
		// retainAll keeps the allergies this patient shares with pt, compared with equals.
		acList.retainAll(pt.getAllergies());
		for (PatientAllergyOrCondition ptAC : acList) {
			// Only shared entries without a note are deleted, so annotated ones move to the target
			// with the other rows.
			if (ptAC.getNote() == null || ptAC.getNote().isBlank()) {
				ptAC.setPersistenceState(PersistenceState.DELETED);
			    graphMan.nodeRemoved(ptAC.getObjectId());
			}
		}
		this.getObjectContext().commitChanges();
	}
}
