package quasalor.admedfx.tables;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import quasalor.admedfx.tables.auto._VisionsMap;
import quasalor.broadcast.BroadcastManager;
import quasalor.broadcast.MessageListener;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.configuration.server.ServerRuntime;
import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

public class VisionsMap extends _VisionsMap {

	/**
	 * The config file is chosen once, when the class loads; later changes to Settings.isNotDemo
	 * have no effect.
	 */
	private static final ServerRuntime server = new ServerRuntime(
			Settings.isNotDemo ? "cayenne-Server.xml" : "cayenne-Local.xml");
	/**
	 * Null until getMessageService first runs; after that it is empty when messaging could not
	 * start.
	 */
	private static volatile Optional<BroadcastManager> messageService;
	private static User loggedIn;
	private static final String LEFT_RIGHT_WORDS = "(?:O[DS]|[Dd]exter|[Ss]inister|[Ll]eft|[Rr]ight)";
	/**
	 * Strips a side word so both sides share one key. "Left IOP" becomes "IOP", and "IOP_OD" and
	 * "IOP OD" also become "IOP". The \b keeps "IOP_Leftover" unchanged. A leading word is removed
	 * only when a space follows it.
	 */
	private static Pattern leftRightPat = Pattern
			.compile("^" + LEFT_RIGHT_WORDS + " |[ _]" + LEFT_RIGHT_WORDS + "\\b");
	private static Map<String, Activity> defaultActMap;
	/**
	 * Set after a quick value is added or deleted. The next text lookup refreshes the shared cache
	 * and clears the flag.
	 */
	private static boolean refreshQuickValues;

	static boolean NO_DB = false;

	private VisionsMap() {
	}

	static DataContext getContext() {
		// Returns null when NO_DB is set. Getters that check NO_DB return empty lists before they
		// reach a query.
		return NO_DB ? null : (DataContext) server.getContext();
	}

	public static User getCurrentUser() {
		return loggedIn;
	}

	public static User getUser(String userName) {
		if (userName != null && !userName.isBlank()) {
			// Splits at the first space only, so "A B C" matches firstname "A" and surname "B C".
			// A single word matches on firstname alone.
			String[] userParts = userName.split(" ", 2);
			SelectQuery sq = new SelectQuery(User.class);
			sq.setQualifier(ExpressionFactory.matchExp("firstname", userParts[0]));
			if (userParts.length == 2)
				sq.andQualifier(ExpressionFactory.matchExp("surname", userParts[1]));
			sq.andQualifier(ExpressionFactory.noMatchDbExp("FSTATUS", "D"));
			sq.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			// Sets loggedIn as a side effect, so a failed lookup clears the current user. A null
			// or blank name leaves it unchanged.
			try {
				loggedIn = (User) Cayenne.objectForQuery(getContext(), sq);
			} catch (Exception EX) {
				loggedIn = null;
				System.err.println(EX.getMessage());
			}
			return loggedIn;
		}
		return null;
	}

	/*
	 * Other queries
	 */
	public static List<Specialist> getAllDoctors() {
		if (NO_DB)
			return Collections.emptyList();
		// The boolean asks the named query to refresh its cached result. Getters that pass true
		// refetch on every call.
		return (List) getContext().performQuery("getAllDoctors", false);
	}

	public static List<MessageUser> getAllMessageUsers() {
		if (NO_DB)
			return Collections.emptyList();
		return (List) getContext().performQuery("getAllMessageUsers", false);
	}

	public static List<ReportSection> getAllReportSections() {
		return (List) getContext().performQuery("getAllReportSections", false);
	}

	public static List<AccountGroup> getAccountGroups(boolean refresh) {
		if (NO_DB)
			return Collections.emptyList();
		return (List) getContext().performQuery("getAccountGroups", refresh);
	}

	public static List<ActivityType> getActivityTypes(boolean refresh) {
		if (NO_DB)
			return Collections.emptyList();
		return (List) getContext().performQuery("getActivityTypes", refresh);
	}

	public static List<AppointmentType> getAppointmentTypes(boolean refresh) {
		if (NO_DB)
			return Collections.emptyList();
		return (List) getContext().performQuery("getAppointmentTypes", refresh);
	}

	public static List<AppointmentStatus> getAppointmentStatus(boolean refresh) {
		if (NO_DB)
			return Collections.emptyList();
		return (List) getContext().performQuery("getAppointmentStatus", refresh);
	}

	public static List<Language> getLanguages() {
		return (List) getContext().performQuery("getLanguages", false);
	}

	public static List<MedScheme> getMedicalSchemes() {
		return (List) getContext().performQuery("getMedicalSchemes", false);
	}

	public static List<SummaryViewTitle> getSummaryViewTitles() {
		if (NO_DB)
			return Collections.emptyList();
		SelectQuery sq = new SelectQuery(SummaryViewTitle.class);
		return getContext().performQuery(sq);
	}

	/**
	 * @param ALL if true, fetch all templates ordered by name without using the cache;
	 *            otherwise use the named query "getLetterList"
	 * @return report templates
	 */
	public static List<ReportTemplate> getLetterList(boolean ALL) {
		if (ALL) {
			SelectQuery reportQuery = new SelectQuery(ReportTemplate.class);
			reportQuery.addOrdering("name", SortOrder.ASCENDING);
			reportQuery.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			return getContext().performQuery(reportQuery);
		} else {
			return (List) getContext().performQuery("getLetterList", false);
		}
	}

	public static List<Reference> getReferencesList(boolean refresh) {
		return (List) getContext().performQuery("getReferences", refresh);
	}

	public static List<AllergyOrCondition> getAllergiesAndConditions(List<PatientAllergyOrCondition> ptAllergyConditionList) {
		// One context is used throughout, so objectForPK returns the instance already in
		// algCondList and setSelected shows in the returned list.
		DataContext ctx = getContext();
		SelectQuery allQry = new SelectQuery(AllergyOrCondition.class);
		allQry.addOrdering("name", SortOrder.ASCENDING);
		List<AllergyOrCondition> algCondList = ctx.performQuery(allQry);
		for (PatientAllergyOrCondition ptAC : ptAllergyConditionList) {
			AllergyOrCondition ac = Cayenne.objectForPK(ctx, AllergyOrCondition.class,
					ptAC.getAllergy_id());
			if (ac != null)
				ac.setSelected(true);
		}
		return algCondList;
	}
    
	/**
	 * @param lang language for results. If null use English.
	 * @param fieldID result name of the field; if empty, all values are returned
	 * @return quick values for the field in the given language.
	 */
	public static List<String> getQuickValues(Language lang, String fieldID) {
		HashMap<String, Object> parameters = new HashMap<>();
		if (lang == null)
			parameters.put("language", "English");
		else
			parameters.put("language", lang.getName());
		SQLTemplate activityQuickValuesTemplateQry = new SQLTemplate(ActivityQuickValue.class,
				"select RESULT_NAME, C_SYNTAX_ID from COMMON_SYNTAX where DIC_LANG = #bind($language) ");
		// The refresh flag is consumed by the first call after a change.
		if (refreshQuickValues) {
			activityQuickValuesTemplateQry.setCacheStrategy(QueryCacheStrategy.SHARED_CACHE_REFRESH);
			refreshQuickValues = false;
		} else
			activityQuickValuesTemplateQry.setCacheStrategy(QueryCacheStrategy.SHARED_CACHE);
		activityQuickValuesTemplateQry.setFetchingDataRows(true);
		activityQuickValuesTemplateQry.setParameters(parameters);
		List<String> values = new ArrayList<>();
		List<DataRow> actQVRows = getContext().performQuery(activityQuickValuesTemplateQry);
		// fieldID must not be null. Side words are stripped before matching, so "IOP_OD" returns
		// values stored under "IOP". The empty check tests fieldID before stripping.
		final String field = leftRightPat.matcher(fieldID).replaceAll("");
		Predicate<DataRow> filterForField;
		if (fieldID.isEmpty()) { // All values included
			filterForField = (row) -> true;
		} else {
			filterForField = (row -> row.get("RESULT_NAME").toString().equals(field));
		}
		for (DataRow row : actQVRows) {
			if (filterForField.test(row))
				values.add(row.get("C_SYNTAX_ID").toString());
		}
		return values;
	}
	
	/**
	 * Returns the quick values stored for a Text field.
	 * @param ctrl
	 * @return a non null list of quick values for the field (empty if the field is null, empty or not a Text field)
	 */
	public static List<ActivityQuickValueFull> getQuickValues(FormControl ctrl){	
		String fieldId = ctrl.getResultName();
		// ctrl and its control type must not be null. Only an exact "Text" type has quick values.
		if(fieldId == null || fieldId.isEmpty() || !ctrl.getControlType().equals("Text"))
			return Collections.emptyList();
		fieldId = leftRightPat.matcher(fieldId).replaceAll("");
		SelectQuery sq = new SelectQuery(ActivityQuickValueFull.class);
		sq.setQualifier(ExpressionFactory.matchExp("field", fieldId));
		return getContext().performQuery(sq);
	}

	/**
	 * Add the value to the quick values table. The unique key is
	 * field, lang, value.
	 */
	public static void addQuickValue(String fieldID, String addVal, Language lang) {
		if (fieldID == null || addVal == null) {
			return;
		}
		ActivityQuickValueFull addQV = getContext().newObject(ActivityQuickValueFull.class);
		// The field is stripped the same way as in the lookups, so left and right fields share
		// values.
		addQV.setField(leftRightPat.matcher(fieldID).replaceAll(""));
		if (lang == null)
			addQV.setLanguage("English");
		else
			addQV.setLanguage(lang.getName());
		addQV.setValue(addVal);
		try {
			addQV.getObjectContext().commitChanges();
		} catch (Exception e) {
			throw e;
		}
		// Marks the shared cache stale for the next getQuickValues call.
		refreshQuickValues = true;
	}

	public static void deleteQuickValue(String fieldID, String delVal, Language lang) {
		ObjectContext dbContext = getContext();
		Map<String, String> pkMap = new HashMap<>();
		// The key columns must match what addQuickValue wrote: the stripped field and the language
		// name or "English". fieldID must not be null.
		pkMap.put("RESULT_NAME", leftRightPat.matcher(fieldID).replaceAll(""));
		pkMap.put("DIC_LANG", lang != null ? lang.getName() : "English");
		pkMap.put("C_SYNTAX_ID", delVal);
		ActivityQuickValueFull delQV = Cayenne.objectForPK(dbContext,
				ActivityQuickValueFull.class, pkMap);
		if (delQV != null) {
			dbContext.deleteObjects(delQV);
			dbContext.commitChanges();
			refreshQuickValues = true;
		}
	}

	/**
	 * Retrieve the default values for a particular activity type in the selected language.
	 * if lang is null, then English. 
	 * @return Activity holding the default values, cached per language and activity type.
	 */
	public static Activity getActivityDefaultValues(Language lang, String activityType) {
		String langStr = lang != null ? lang.getName() : "English";
		if (defaultActMap == null)
			defaultActMap = new HashMap<>();
		// Keyed by language name and activity type; the map is created on first use.
		Activity defaultAct = defaultActMap.get(langStr + "|" + activityType);
		if (defaultAct == null) {
			defaultAct = getContext().newObject(Activity.class);
			defaultAct.setExamType(activityType + " Defaults");
			Map<String, Object> defaultParams = new HashMap<>();
			defaultParams.put("examType", activityType);
			defaultParams.put("language", langStr);
			SQLTemplate activityDefaultValuesTemplateQry = new SQLTemplate(ActivityResult.class,
					"select MO.RESULT_NAME, D.DIC_TRANS as OBJ_SET from MED_OBJ as MO, MED_OBJ_SET as MS, "
							+ "DICTIONARY as D where MO.EXAM_TYPE=#bind($examType) and MS.OBJ_PROP='NormalValue' "
							+ "and D.DIC_LANG=#bind($language) and MO.OBJ_ID=MS.OBJ_ID and MS.OBJ_SET=D.DIC_ENG");
			activityDefaultValuesTemplateQry.setParameters(defaultParams);
			activityDefaultValuesTemplateQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
			activityDefaultValuesTemplateQry.setFetchingDataRows(true);
			List<DataRow> actDefRows = getContext().performQuery(activityDefaultValuesTemplateQry);
			for (DataRow row : actDefRows) {
				ActivityResult actRes = new ActivityResult();
				actRes.setField((String) (row.get("RESULT_NAME")));
				actRes.setValue((String) (row.get("OBJ_SET")));
				defaultAct.addToResults(actRes);
			}
			// Dropping the pending insert keeps a later commit on this context from writing the
			// defaults Activity. The object stays in defaultActMap for reuse.
			defaultAct.getObjectContext().rollbackChangesLocally(); // Detach from "real" context
			defaultActMap.put(langStr + "|" + activityType, defaultAct);
			return defaultAct;
		}
		return defaultAct;
	}

	public static List<ActivityResultField> getActivityResultFields() {
		return (List) getContext().performQuery("getActivityResultFields", false);
	}

	public static List<ImageGroup> getImageGroups(boolean refresh) {
		if (NO_DB)
			return Collections.emptyList();
		return (List) getContext().performQuery("getImageGroups", refresh);
	}

	public static List<ImageMeta> getReportImages() {
		return (List) getContext().performQuery("getReportImages", false);
	}

	public static List<Diagnosis> getDiagnosisAllPdxCodes() {
		return (List) getContext().performQuery("getDiagnosisAllPdxCodes", false);
	}

	public static List<Diagnosis> getDiagnosisForPractice() {
		if (NO_DB)
			return Collections.emptyList();
		return (List) getContext().performQuery("getDiagnosisForPractice", false);
	}

	public static List<Diagnosis> getDiagnosisAsteriskOnly() {
		return (List) getContext().performQuery("getDiagnosisAsteriskOnly", false);
	}

	public static List<Diagnosis> getDiagnosisAsteriskSequelae() {
		return (List) getContext().performQuery("getDiagnosisAsteriskSequelae", false);
	}

	public static List<Diagnosis> getDiagnosisNoSequelaeEcc() {
		return (List) getContext().performQuery("getDiagnosisNoSequelaeEcc", false);
	}

	public static List<Diagnosis> getDiagnosisSequelaeEcc() {
		return (List) getContext().performQuery("getDiagnosisSequelaeEcc", false);
	}

	public static List<EmailTemplate> getEmailTemplates() {
		return (List) getContext().performQuery("getEmailTemplates", true);
	}

	public static List<PredefinedScript> getPredefinedScripts() {
		return (List) getContext().performQuery("getPredefinedScripts", true);
	}

	public static List<ProcedureCode> getProcedureCodes() {
		return (List) getContext().performQuery("getProcedureCodes", false);
	}

	public static List<ProcedureGroup> getProcedureGroups() {
		return (List) getContext().performQuery("getProcedureGroups", false);
	}

	public static List<SmsTemplate> getSmsTemplates() {
		return (List) getContext().performQuery("getSmsTemplates", true);
	}

	public static List<AppointmentSms> getSmsAppointments(Date aptDate, List<Specialist> specList, boolean marketing) {
		SelectQuery sq = new SelectQuery(AppointmentSms.class);
		sq.andQualifier(ExpressionFactory.matchExp("appointmentDate", aptDate));
		sq.andQualifier(ExpressionFactory.inExp("specialistInfo", specList));
		// When marketing is false the flag is not filtered, so marketing and other appointments
		// are both returned.
		if (marketing)
			sq.andQualifier(ExpressionFactory.matchExp("marketing", true));
		sq.addOrdering("cellNo", SortOrder.ASCENDING);
		sq.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		return getContext().performQuery(sq);
	}
	
    /**
     * Translate the text into an "into" language as defined in the 
     * DICTIONARY table. If no translation is found, return original text.
     * @param text the text to translate
     * @param intoLanguage the target language
     * @return translated text; the original text if no translation or no language is given; empty if text is null or blank.
     */
	public static String translateLabel(String text, String intoLanguage) {
		if (text == null || text.isBlank()) {
			return "";
		}
		if (intoLanguage == null || intoLanguage.isBlank()) {
			return text;
		}
		Dictionary match = null;
		// Matched in memory against the cached getDictionary result; the first hit wins.
		Expression filter = ExpressionFactory.likeExp("english", "\\Q" + text + "\\E");
		filter = filter.andExp(ExpressionFactory.likeExp("language", intoLanguage));
		match = (Dictionary) filter.first(getContext().performQuery("getDictionary", false));
		if (match != null)
			text = match.getTranslation();
		return text;
	}
	
	/**
	 * @param EX
	 * @return true if the original exception has "Duplicate" in the message from SQL.
	 */
	public static boolean isDuplicateFailure(Exception EX){
		// Only the direct cause is inspected, or EX itself when it has none. Case is ignored, so
		// "DUPLICATE" also matches.
		Throwable cause = EX.getCause();
		if (cause == null) cause = EX;
		String message = cause.getMessage();
		if (message != null && message.toLowerCase().contains("duplicate"))
			return true;
		return false;
	}
	
	public static List<LexiconDbWord> getLexicon(){
		if (NO_DB) return Collections.emptyList();
		SelectQuery lexQuery = new SelectQuery(LexiconDbWord.class);
		return getContext().performQuery(lexQuery);
	}

	/**
	 * Listen for changes on the specified topic.
	 * @param topic the topic to listen for
	 * @param listener the MessageListener to register
	 * @return the unique id, or null, if the messaging system is not active.
	 */
	public static <T> String addMessageListener(String topic, MessageListener listener) {
		// Returns null when no messaging service is available.
		return getMessageService().map(ms -> ms.getTopic(topic).addMessageListener(listener)).orElse(null);
	}

	/**
	 * Publish a message on a topic.
	 * @param topic the topic to publish on
	 * @param message the message to publish
	 */
	public static void notifyOthers(String topic, String message) {
		try {
			// Publishing errors are printed, never thrown to the caller.
			getMessageService().ifPresent(ms -> ms.getTopic(topic).publish(message));
		} catch (Exception EX) {
			EX.printStackTrace();
		}
	}

	/**
	 * Remove a listener for a topic.
	 * @param topic the topic to stop listening to.
	 * @param listenerID the unique ID of the listener
	 */
	public static <T> void removeMessageListener(String topic, String listenerID) {
		getMessageService().ifPresent(ms -> ms.getTopic(topic).removeMessageListener(listenerID));
	}

	/**
	 * Synchronized so the service is created at most once. A failure is stored as empty and never
	 * retried.
	 */
	private synchronized static Optional<BroadcastManager> getMessageService() {
		if (messageService == null) {
			try {
				if (NO_DB) {
					messageService = Optional.empty();
				} else {
					messageService = Optional.of(BroadcastManager.getInstance());
				}
				// Versions compare as strings: "4.1" runs the check, while the default "3.0" skips
				// it. "10.0" also skips it, because '1' sorts before '4'.
				if (System.getProperty("fxloader.version", "3.0").compareTo("4.0") > 0) {
					messageService.filter(man -> !man.isListening()).ifPresent(
							(NOT_LISTENING) -> System.err.println(
									"Exception: BroadcastManager is not listening, unbound or invalid network interface !"));
				}
			} catch (Exception EX) {
				messageService = Optional.empty();
				if (EX.getMessage() != null && EX.getMessage().contains("Address already in use")) {
					System.err.println("Broadcast address already in use !?");
				} else {
					EX.printStackTrace();
				}
			}
		}
		return messageService;
	}

	/**
	 * Check if the messaging system is currently active.
	 * @return true if the system is not null and present
	 */
	public static boolean isMessagingActive() {
		// Reads without the lock. Returns false until a messaging call has set up the service, so
		// shutdown does nothing before then.
		if (messageService != null && messageService.isPresent())
			return true;
		return false;
	}

	/**
	 * Shut down the messaging system if it is active.
	 */
	public static void shutdown() {
		if (isMessagingActive()) {
			BroadcastManager.shutdownAll();
		}
	}
}
