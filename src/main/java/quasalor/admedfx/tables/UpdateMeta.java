/*
 * Persistent record describing where a reference data file was last obtained, holding a web
 * address, a file name and an update name. The two static lookups each find the record by its
 * fixed update name. When none exists or there is no shared context, they return a new one filled
 * with a default address and a placeholder file name, which is stored only when save commits it.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._UpdateMeta;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;

public class UpdateMeta extends _UpdateMeta {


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
        FDataSetter.onPreUpdate(this);
    }
    
    /**
     * Commits the whole object context, so any other pending changes in it are saved too.
     */
    public void save(){
        getObjectContext().commitChanges();
    }
    
    /**
     *
     * @return the UpdateMeta class containing web and file information
     */
    public static UpdateMeta getLastIcd10Update() {
            
            UpdateMeta icdLastUpdate=null;
            if (VisionsMap.getContext()!=null) {
                SelectQuery icdUpdateQuery = new SelectQuery(UpdateMeta.class);
                icdUpdateQuery.setQualifier(ExpressionFactory.matchExp(UpdateMeta.UPDATE_NAME_PROPERTY, "Last ICD Update"));
                icdLastUpdate = (UpdateMeta) Cayenne.objectForQuery(VisionsMap.getContext(), icdUpdateQuery);
            }
            if (icdLastUpdate == null) {
                // With a shared context the default record is registered as new and is inserted on
                // the next commit; without one it is a plain unattached object.
                icdLastUpdate = VisionsMap.getContext() != null ? VisionsMap.getContext().newObject(UpdateMeta.class) : new UpdateMeta();
                icdLastUpdate.setWebAddress("http://www.health.gov.za/icddoc.php");
                icdLastUpdate.setUpdateName("Last ICD Update");
                icdLastUpdate.setFileName("Unknown.csv");
            }
            return icdLastUpdate;
    }
    
    /**
     *
     * @return UpdateMeta class containing web and file information
     */
    public static UpdateMeta getLastNappiUpdate() {

        UpdateMeta lastUpdate = null;
        if (VisionsMap.getContext() != null) {
            SelectQuery lastUpdateQuery = new SelectQuery(UpdateMeta.class);
            lastUpdateQuery.setQualifier(ExpressionFactory.matchExp(UpdateMeta.UPDATE_NAME_PROPERTY, "Last Nappi Update"));
            lastUpdate = (UpdateMeta) Cayenne.objectForQuery(VisionsMap.getContext(), lastUpdateQuery);
        }
        if (lastUpdate == null) {
            lastUpdate = VisionsMap.getContext() != null ? VisionsMap.getContext().newObject(UpdateMeta.class) : new UpdateMeta();
            lastUpdate.setWebAddress("https://www.medikredit.co.za/index.php?option=com_content&view=article&id=93&Itemid=213");
            lastUpdate.setUpdateName("Last Nappi Update");
            // Same defaulting as the ICD lookup, differing only in name, address and a .zip
            // placeholder file.
            lastUpdate.setFileName("Unknown.zip");
        }
        return lastUpdate;
    }

}
