package quasalor.admedfx.tables;

import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import quasalor.admedfx.tables.auto._ActivityType;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

/**
 * The ActivityType class holds the top level Type for a particular Form, along
 * with its result fields and the location of the FXML package used to display
 * it.
 * 
 *
 */
public class ActivityType extends _ActivityType implements ActivityTypeOrField {
    /**
     * A pending FXML location, written only by save. Null means no change.
     */
    private transient String newFxmlModule;
    private transient List<FormControl> flatControlList;
    private static final String SYSTEM = "Ivory Plugin Package";
    private static final String PLUGINS_INI = System.getProperty("user.dir") + "/plugins.ini";
    /**
     * Shared by all activity types and filled lazily by the first getFxmlPackage call or save.
     */
    private static final Properties pluginModules = new Properties();

    public static List<ActivityType> getTypes() {
        final SelectQuery actQry = new SelectQuery(ActivityType.class);

        actQry.addOrdering("name", SortOrder.ASCENDING);
        actQry.addPrefetch("resultFields");
        return VisionsMap.getContext().performQuery(actQry);
    }

    private static void loadPluginModules() {
        // Order sets precedence: built-ins first, then plugins.ini overrides them, then the
        // database overrides both.
        pluginModules.clear();
        // Add some built-in modules to this list
        pluginModules.setProperty("Clinical", "/quasalor/admedfx/activities/eye/");
        pluginModules.setProperty("Preparation", "/quasalor/admedfx/activities/eye/");
        pluginModules.setProperty("Surgery", "/quasalor/admedfx/activities/eye/");
        pluginModules.setProperty("History", "/quasalor/admedfx/activities/");

        try (FileReader propReader = new FileReader(PLUGINS_INI)) {
            pluginModules.load(propReader);
        } catch (Exception e) {
            // A missing or unreadable plugins.ini is ignored.
        }

        // Definitions in the DB are added if novel, or replace the values
        // loaded from the .ini file.
        SelectQuery pluginQry = new SelectQuery(DefaultValue.class);
        pluginQry.setQualifier(ExpressionFactory.matchExp("user", SYSTEM));
        // Rows with an empty value are skipped, so they cannot blank out a built-in or ini entry.
        pluginQry.andQualifier(ExpressionFactory.notLikeExp("value", ""));
        pluginQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        List<DefaultValue> pluginList = VisionsMap.getContext().performQuery(pluginQry);
        for (DefaultValue plugin : pluginList) {
            // Keyed by the first word of the name, e.g. "Clinical Exam" becomes "Clinical". When
            // two rows share a first word, the later one wins.
            pluginModules.setProperty(plugin.getName().split(" ")[0], plugin.getValue());
        }
    }

    /**
     * Given an activity name, this returns the FXML package used to display the
     * activity. The first word of the name is looked up among the built-in
     * modules, the plugins.ini file and the DefaultValues table.
     *
     * @param actName The Activity type name whose FXML package we want.
     * @return The location of the FXML for this activity, or an empty Optional.
     */
    public static Optional<String> getFxmlPackage(String actName) {
        if (actName != null) {
            // our activity naming convention is that the first word is unique to all activities
            // and is used to fetch our package; if a particular type is not there, return empty.
            if (pluginModules.isEmpty()) {
                loadPluginModules();
            }
            // e.g. "Surgery Notes" looks up "Surgery", giving
            // "/quasalor/admedfx/activities/eye/".
            return Optional.ofNullable(pluginModules.getProperty(actName.split(" ")[0]));
        }
        return Optional.empty();
    }

    /**
     * Extract the fxml package for this activity type respective to the
     * current activity name.
     * @return The location of the FXML for this activity or an empty Optional if none exists
     */
    public Optional<String> getFxmlPackage() {
        return getFxmlPackage(getName());
    }

    /**
     * Set a new FXML document location for this Activity Type; it is stored on save.
     * @param location The location of the FXML for use by this type.
     */
    public void setFxmlPackage(String location) {
        newFxmlModule = location;
    }

    /**
     * Perform a fetch that returns the base controls for this Activity Type.
     *
     * @return The list of top-level FormControls at which to start the tree it contains
     */
    public List<FormControl> getFormHierarchy() {
        final SelectQuery formQry = new SelectQuery(FormControl.class);

        // Top-level controls have a parent ID of 0.
        formQry.setQualifier(ExpressionFactory.matchExp("examType", getName()));
        formQry.andQualifier(ExpressionFactory.matchExp("parentID", 0));
        formQry.addOrdering("index", SortOrder.ASCENDING);
        // The prefetches load subControls three levels deep and properties for the top two levels
        // and their children. Anything deeper is fetched one object at a time.
        formQry.addPrefetch("subControls");
        formQry.addPrefetch("subControls.subControls");
        formQry.addPrefetch("subControls.subControls.subControls");
        formQry.addPrefetch("subControls.subControls.properties");
        formQry.addPrefetch("subControls.properties");
        formQry.addPrefetch("properties");

        return getObjectContext().performQuery(formQry);
    }

    /**
     * Keeps a flat list of all the FormControls of this form alongside the
     * nested hierarchy, so contained controls can be found without walking
     * the tree.
     *
     * @param flatList The list of every FormControl of the form in a flat list.
     */
    public void setFormFlatList(List<FormControl> flatList) {
        flatControlList = flatList;
    }

    /**
     * @return The flat list of the controls on a form, or NULL if none was
     * defined.
     */
    public List<FormControl> getFormFlatList() {
        return flatControlList;
    }

    /**
     * Determine if this is an activity type that adds an activity.
     * @return true only if the value is "Y"; "N" or null mean no.
     */
    public boolean isAddActivity() {
        // Checked first because equals on a null value would throw.
        if (getActProc() == null)
            return false;
        return getActProc().equals("Y");
    }
    
    /**
     * The method called after a new Activity Type has been added. Auditing
     * fields are set by FDataSetter.
     */
    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }
    
    /**
     * The method called in preparation for the saving of a new Activity Type.
     * Auditing fields are set by FDataSetter.
     */
    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    /**
     * The method called in preparation for the updating of an existing Activity Type.
     * Auditing fields are set by FDataSetter.
     */
    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    /**
     * Save the ActivityType to the database. References that would be broken
     * by a rename are updated to the new name, and a newly set FXML package
     * is stored.
     */
    @Override
    public SaveResult save() {
        // Name cannot be set to blank in both local and DB copy
        if (nameProp.get().isBlank()) {
            return SaveResult.FAILED;
        }

        String prevName = getName();
        int state = getPersistenceState();
        // Only a new type takes the edited name. For an existing type the edited value is replaced
        // by the stored name before the commit.
        if (state == PersistenceState.NEW) {
            super.setName(nameProp.get());
        } else {
            nameProp.set(prevName);
        }

        try {
            getObjectContext().commitChanges();
        } catch (OptimisticLockException e) {
            // Invalidating makes the next access refetch the row. Reading the user who made the
            // change faults it in; if that fetch fails, FAILED is returned. Unlike the other
            // failures, nothing is rolled back here.
            getObjectContext().invalidateObjects(this);
            try {
                System.err.println("Updated by: " + getFuser());
            } catch (FaultFailureException fx) {
                return SaveResult.FAILED;
            }
            return SaveResult.HAS_CHANGED;
        } catch (Exception ex) {
            nameProp.set(prevName);
            getObjectContext().rollbackChanges();
            ex.printStackTrace();
            if (VisionsMap.isDuplicateFailure(ex)) {
                return SaveResult.DUPLICATE_ERROR;
            } else {
                return SaveResult.FAILED;
            }
        }

        if (pluginModules.isEmpty()) {
            loadPluginModules();
        }
        // References are only updated if the record was not new and the
        // name has changed.
        if (state != PersistenceState.NEW && prevName.compareTo(nameProp.get()) != 0) {
            updateOtherReferences(prevName, nameProp.get());
            // The plugin entry is copied to the new name; the old key stays in the map.
            String source = pluginModules.getProperty(prevName);
            if (source != null) {
                pluginModules.setProperty(getName(), source);
            }
        }
        // The location goes into the in-memory map and into a DefaultValue row for SYSTEM named
        // after the type. An existing row is updated, otherwise a new one is created.
        if (this.newFxmlModule != null) {
            pluginModules.setProperty(getName().split(" ")[0], newFxmlModule);
            SelectQuery objectQry = new SelectQuery(DefaultValue.class);
            objectQry.setQualifier(ExpressionFactory.matchExp("user", SYSTEM));
            objectQry.andQualifier(ExpressionFactory.matchExp("name", nameProp.get()));
            Object objFound = Cayenne.objectForQuery(getObjectContext(), objectQry);
            if (objFound != null) {
                ((DefaultValue)objFound).setValue(newFxmlModule);
            } else {
                DefaultValue imageSourceObj = getObjectContext().newObject(DefaultValue.class);
                imageSourceObj.setValue(newFxmlModule);
                imageSourceObj.setName(nameProp.get());
                imageSourceObj.setUser(SYSTEM);
            }
            // This commit is outside the try above, so a failure here throws to the caller instead
            // of returning a SaveResult.
            getObjectContext().commitChanges();
            // An empty location drops the entry, so the type uses the generated form.
            if (newFxmlModule.isEmpty()) pluginModules.remove(getName().split(" ")[0]);
        }
        return SaveResult.SUCEEDED;
    }

    /**
     * Issue SQL commands that update other table references to this activity
     * from the old name to the new name.
     *
     * @param prevName The old name of the activity.
     * @param newName  The new name to which the old name has changed.
     */
    private void updateOtherReferences(String prevName, String newName) {
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("prefix", getPrefix());
        parameters.put("oldName", prevName);
        parameters.put("newName", newName);
        // The two link tables store prefixed names, e.g. "Activity_Clinical"; the other tables
        // store the bare name.
        parameters.put("prefixedOldName", getPrefix() + prevName);
        parameters.put("prefixedNewName", getPrefix() + newName);
        updateReferencesIn(Activity.class,
                "update MED_OBJ set EXAM_TYPE = #bind($newName) where EXAM_TYPE = #bind($oldName);",
                parameters);
        updateReferencesIn(Activity.class,
                "update ACTIVITY set EXAM_TYPE = #bind($newName) where EXAM_TYPE = #bind($oldName);",
                parameters);
        updateReferencesIn(ReportTemplate.class,
                "update RPT_TEMPLATE set RPT_TEMP_DESC = #bind($newName) where RPT_TEMP_DESC = #bind($oldName);",
                parameters);
        updateReferencesIn(ProcedureLink.class,
                "update L_SAMA_CODES_ACT_TYPE set ACTIVITY_TYPE = #bind($prefixedNewName) where ACTIVITY_TYPE = #bind($prefixedOldName);",
                parameters);
        updateReferencesIn(ProcedureLink.class,
                "update L_APP_TYPE_PRODUCT set ACTIVITY_TYPE = #bind($prefixedNewName) where ACTIVITY_TYPE = #bind($prefixedOldName);",
                parameters);
        updateReferencesIn(AgendaAppointment.class,
                "update CALENDAR_TEMPLATE set ACTIVITY_TYPE = #bind($newName) where ACTIVITY_TYPE = #bind($oldName);",
                parameters);
    }

    /**
     * The prefix used to separate the different categories of names that reference Activities.
     * @return "Activity_"
     */
    @Override
    public String getPrefix() {
        return "Activity_";
    }
    
    @Override
    public String toString() {
        return getName();
    }
    
    // Activity types have no result name, so an empty dummy property is returned.
    private static ReadOnlyStringProperty dummyProp = new SimpleStringProperty();
    public ReadOnlyStringProperty resultNameProperty() { return dummyProp; }
}
