/*
 * Saves an account group's edited name and keeps other records in step with a rename. save checks
 * the name in nameProp, copies it into the stored name, and commits; a failed commit restores the
 * property and maps the error to a SaveResult. Only when an existing group's name actually changed
 * does it rewrite procedure links that hold the old name with the "Account_" prefix.
 */
package quasalor.admedfx.tables;

import java.util.HashMap;
import java.util.Map;

import quasalor.admedfx.tables.auto._AccountGroup;

import org.apache.cayenne.PersistenceState;

public class AccountGroup extends _AccountGroup {
    @Override
    public SaveResult save() {
        String prevName;
        int state;

        // A blank name is refused before the entity is touched, so nothing needs rolling back.
        if (nameProp.get().isBlank()) {
            return SaveResult.FAILED;
        }

        // The state and old name are read before commit, because a commit would change the state
        // and hide whether this was an insert.
        state = getPersistenceState();
        prevName = getName();
        super.setName(nameProp.get());
        try {
            getObjectContext().commitChanges();
        } catch (Exception ex) {
            nameProp.set(prevName);
            getObjectContext().rollbackChanges();
            if (VisionsMap.isDuplicateFailure(ex)) {
                return SaveResult.DUPLICATE_ERROR;
            } else {
                ex.printStackTrace();
                return SaveResult.FAILED;
            }
        }
        // Renaming a stored group "Retail" to "Wholesale" turns link rows holding "Account_Retail"
        // into "Account_Wholesale"; a newly inserted group has no links to rewrite.
        if (state != PersistenceState.NEW && prevName.compareTo(nameProp.get()) != 0) {
            // Update other places referencing this group name.
            updateOtherReferences(prevName, nameProp.get());
        }

        return SaveResult.SUCEEDED;
    }

    private void updateOtherReferences(String prevName, String newName) {
        Map<String, String> parameters = new HashMap<>();

        parameters.put("prefix", getPrefix());
        parameters.put("oldName", prevName);
        parameters.put("newName", newName);
        parameters.put("prefixedOldName", getPrefix() + prevName);
        parameters.put("prefixedNewName", getPrefix() + newName);
        updateReferencesIn(ProcedureLink.class,
                "update L_SAMA_CODES_ACT_TYPE set ACTIVITY_TYPE = #bind($prefixedNewName) where ACTIVITY_TYPE = #bind($prefixedOldName);",
                parameters);
    }

    @Override
    public String getPrefix() {
        return "Account_";
    }

    @Override
    public String toString() {
        return getName();
    }
}
