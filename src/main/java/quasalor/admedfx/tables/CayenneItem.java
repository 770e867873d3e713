/*
 * Extends CayenneInterface objects with rolling back unsaved changes and saving with a SaveResult.
 */
package quasalor.admedfx.tables;

public interface CayenneItem extends CayenneInterface {
    public void rollbackChanges();
    public SaveResult save();
}
