package quasalor.admedfx.tables;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.auto._Activity;
import quasalor.broadcast.SendsMessage;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;

/**
 * The Activity of an appointment, holding the results recorded for it.
 *
 */
public class Activity extends _Activity implements SendsMessage {
    /**
     * Built on the first getResults call.
     */
    private SQLTemplate resultQry;
    private Map<String, ActivityResult> resultMap;
    /**
     * Set by every getResults call; save and isEmpty read it.
     */
    private boolean resultMapWasEmpty;
    private boolean isNew = false;

    /**
     * A Map of all the results for this activity, keyed by field. The results
     * are fetched from the database the first time and after a refresh;
     * otherwise the locally cached query result is used.
     */
    public Map<String, ActivityResult> getResults() {
        // The query that gets the results is unique for every Activity, so we
        // build it when called for the first time.
        if (resultMap == null) {
            // The query is built once per Activity. Its parameters are set again on every refresh,
            // so later changes to the appointment are picked up.
            resultQry = new SQLTemplate(ActivityResult.class,
                    "select R.* from RESULT as R join MED_OBJ as M "
                            + "on (M.RESULT_NAME=R.RESULTNAME) where M.EXAM_TYPE=#bind($exam) "
                            + "and R.APPOINT_DATE=#bind($aptDate) and " + "R.APPOINT_NO=#bind($aptNo)");
            resultQry.setCacheStrategy(QueryCacheStrategy.LOCAL_CACHE_REFRESH);
            // The first time this is used, it will not exist in this data
            // structure, so we create it.
            resultMap = new HashMap<>();
        }

        // Render, compile and execute the SQL, capturing the list of Results
        // that result. The first time this is called, the cache strategy will
        // be LOCAL_CACHE_REFRESH, forcing a database query. After this method
        // is called, the strategy is changed to LOCAL_CACHE, bypassing DB
        // access.
        if ((resultQry != null) && (resultQry.getCacheStrategy() == QueryCacheStrategy.LOCAL_CACHE_REFRESH)) {
            // Only reached when a refresh is due: the first call, or after refreshResults or close
            // reset the strategy.
            Map<String, Object> parameters = new HashMap<>();

            parameters.put("aptDate", new Timestamp(getAppointment().getAppointmentDate().getTime()));
            parameters.put("aptNo", getAppointment().getAppointmentNo());
            parameters.put("exam", getExamType());

            resultQry.setParameters(parameters);
            final List<ActivityResult> resultList = getObjectContext().performQuery(resultQry);
            // From here on getResults returns the cached map without querying, until the strategy
            // is set back to LOCAL_CACHE_REFRESH.
            resultQry.setCacheStrategy(QueryCacheStrategy.LOCAL_CACHE);

            // Clear the map we have, as it might have data that has been
            // updated in other places since we last looked. We also don't want
            // to have data in there for "ghost results" (ones delinked from this
            // appointment and/or activity.)
            resultMap.clear();
            for (ActivityResult actRes : resultList) {
                // Keyed by field, so if two rows share a field, the later one in the list replaces
                // the earlier.
                resultMap.put(actRes.getField(), actRes);
            }
        }
        resultMapWasEmpty = resultMap.isEmpty();
        return resultMap;
    }

    /**
     * Creates a new empty result for the given field and adds it to the list
     * of results. The field must NOT already exist in the result list.
     *
     * @param field
     *            The field for which a new Result is created.
     */
    public ActivityResult addToResults(final String field) {
        // The new result is only in the context until save commits it. An existing entry for the
        // same field is replaced in the map.
        ActivityResult actRes = getObjectContext().newObject(ActivityResult.class);

        actRes.setAppointmentDate(getAppointment().getAppointmentDate());
        actRes.setAppointmentNo(getAppointment().getAppointmentNo());
        actRes.setAppointment(getAppointment());
        actRes.setField(field);
        addToResults(actRes);
        return actRes;
    }

    protected void addToResults(final ActivityResult actRes) {
        // Can run before getResults, so the map may not exist yet.
        if (resultMap == null) {
            resultMap = new HashMap<>();
        }
        resultMap.put(actRes.getField(), actRes);
    }

    /**
     * Update the list of results to include any that were added to the database
     * table that are related to this appointment. This also properly handles
     * Results that have been deleted.
     */
    public void refreshResults() {
        // If getResults has not run yet, it builds resultQry with a refresh already due.
        if (resultQry != null) {
            resultQry.setCacheStrategy(QueryCacheStrategy.LOCAL_CACHE_REFRESH);
        }
        getResults();
    }

    /**
     * Commits any changes made to the Activity or any of its results' data. If
     * changes were made, the status is set to "F" before committing.
     *
     * @return true if the commit succeeded.
     */
    public boolean save() {
        try {
            // If anything has been edited, we set the completion status to
            // "Final". Otherwise we leave it alone, as just having a result
            // doesn't imply completion; just creating it or viewing it should
            // not alter its completion state.
            if (getObjectContext().hasChanges()) {
                // Set before the commit so the status change goes out in the same commit as the
                // edits.
                setFstatus("F");
            }
            getObjectContext().commitChanges();
            // If we had empty results and this is not a new activity, the
            // commit may have deleted the Activity, so we re-insert it into
            // the database. The only thing that really needs to be preserved
            // is the Object ID.
            if (resultMapWasEmpty && !isNew()) {
                recreateActivityIfDeletedByOwner();
            }
            return true;
        } catch (OptimisticLockException e) {
            // On a lock conflict, local edits are dropped and this Activity is invalidated so it
            // refetches. Results are reloaded from the database. False tells the caller nothing
            // was stored.
            getObjectContext().rollbackChangesLocally();
            getObjectContext().invalidateObjects(this);
            refreshResults();
            return false;
        } catch (Exception ex) {
            if (VisionsMap.isDuplicateFailure(ex)) {
                // Results created in this session are removed from the context before the
                // rollback, so the refreshed map holds only stored results.
                var it = resultMap == null ? null : resultMap.entrySet().iterator();
                while (it != null && it.hasNext()) {
                    var entry = it.next();
                    final ActivityResult actRes = entry.getValue();

                    if (actRes.getPersistenceState() == PersistenceState.NEW) {
                        getObjectContext().deleteObjects(actRes);
                    }
                }
                getObjectContext().rollbackChangesLocally();
                getObjectContext().invalidateObjects(this);
                refreshResults();
                return false;
            } else {
                // Other failures are only printed. The uncommitted changes stay in the context.
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Undoes any changes made to the Activity or its results since the last
     * commit.
     */
    public void rollbackChanges() {
        getObjectContext().rollbackChangesLocally();
    }

    /**
     * The method called after a new Activity has been added to an object
     * context. Auditing fields are set by FDataSetter.
     */
    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }

    /**
     * The method called in preparation for the saving of a new Activity. Auditing
     * fields are set by FDataSetter.
     */
    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    /**
     * The method called in preparation for the updating of an existing Activity.
     * Auditing fields are set by FDataSetter.
     */
    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    /**
     * The method called after the saving of an Activity. We use this place to
     * notify all other computers that this Activity has changed (though not who
     * made the change, as that does not matter.)
     */
    @Override
    protected void onPostUpdate() {
        // Other machines are told only which Activity changed and a signature, not who changed it.
        VisionsMap.notifyOthers(getTopicID(), getTopicSignature());
    }

    @Override
    public String getTopicID() {
        // e.g. "Activity:42" for primary key 42.
        return "Activity:" + Cayenne.pkForObject(this);
    }

    @Override
    public String getTopicSignature() {
        Timestamp lastUpdate = null;

        try {
            lastUpdate = getFdate();
        } catch (FaultFailureException e) {
            // If the audit date cannot be fetched, the current time stands in, so a signature is
            // still produced.
            lastUpdate = new Timestamp(System.currentTimeMillis());
        }
        // Combines this object's hashCode with the last update time, so a later update gives a
        // different signature.
        return hashCode() + "@" + lastUpdate;
    }

    /**
     * Re-inserts this Activity into the database with the same Object ID, in
     * case the previous commit deleted it. Failures are ignored.
     */
    private void recreateActivityIfDeletedByOwner() {
        Activity recreate = getObjectContext().newObject(Activity.class);
        recreate.setAppointmentDate(getAppointmentDate());
        recreate.setAppointment(getAppointment());
        recreate.setExamType(getExamType());
        // Reusing the object ID makes the re-inserted row take the same primary key.
        recreate.setObjectId(getObjectId());
        try {
            getObjectContext().commitChanges();
        } catch (Exception e) {
            getObjectContext().rollbackChangesLocally();
        }
    }

    /**
     * Assign the Appointment to which this Activity is related. We keep all
     * Cayenne objects within the same object context, so the localized
     * representation of the supplied appointment within this Activity's context
     * is assigned.
     */
    @Override
    public void setAppointment(Appointment appointment) {
        // Keeps the appointment in this Activity's own context, so one commit covers both.
        super.setAppointment(getObjectContext().localObject(appointment));
    }

    /**
     * Called right before this Activity is removed from all lists, this method
     * discards all changes in memory and clears the resultMap. A new activity
     * without results is deleted.
     */
    public void close() {
        // A detached Activity has nothing to roll back or delete.
        if (getObjectContext() == null)
            return;

        getObjectContext().rollbackChangesLocally();
        // Forces the emptiness check below to read the database, not results just rolled back.
        if (resultQry != null)
            resultQry.setCacheStrategy(QueryCacheStrategy.LOCAL_CACHE_REFRESH);
        // If this is a brand-new activity with no results, delete this activity
        // otherwise just clear the in-memory results that might exists as
        // a result of single-clicking an empty appointment on the agenda
        if (isNew() && getResults().isEmpty()) {
            getObjectContext().deleteObjects(this);
            // Committed at once, so the deletion does not wait for a later save.
            getObjectContext().commitChanges();
        } else if (resultMap != null) {
            resultMap.clear();
        }
        // Reset so the next getResults queries the database again.
        if (resultQry != null)
            resultQry.setCacheStrategy(QueryCacheStrategy.LOCAL_CACHE_REFRESH);
    }

    /**
     * @return true if the results were empty the last time they were fetched
     */
    public boolean isEmpty() {
        return resultMapWasEmpty;
    }

    /**
     * An activity counts as deleted when it is detached from any object
     * context.
     */
    public boolean isDeleted() {
        if (getObjectContext() == null)
            return true;
        return false;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean b) {
        isNew = b;
    }
}
