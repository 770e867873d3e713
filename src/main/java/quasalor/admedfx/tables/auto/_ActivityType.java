/*
 * Base for an activity type entity that is also a ProcedureAbstract. It holds a name, actProc, the
 * fdate, fstatus and fuser values, and a to-many list of ActivityResultField objects. Scalar
 * values go through Cayenne's property reads and writes. The list changes through the add and
 * remove methods, which also link or unlink the reverse side. Subclasses implement three lifecycle
 * callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.util.Date;
import java.util.List;

import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ProcedureAbstract;

public abstract class _ActivityType extends ProcedureAbstract {

    public static final String ACT_PROC_PROPERTY = "actProc";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String NAME_PROPERTY = "name";

    public static final String RESULT_FIELDS_PROPERTY = "resultFields";

    public static final String EXAM_TYPE_PK_COLUMN = "EXAM_TYPE";

    public void setActProc(String actProc) {
        writeProperty("actProc", actProc);
    }
    public String getActProc() {
        return (String)readProperty("actProc");
    }

    /**
     * Unlike the other fdate properties in this package, this one is a java.util.Date, not a
     * Timestamp.
     */
    public void setFdate(Date fdate) {
        writeProperty("fdate", fdate);
    }
    public Date getFdate() {
        return (Date)readProperty("fdate");
    }

    public void setFstatus(String fstatus) {
        writeProperty("fstatus", fstatus);
    }
    public String getFstatus() {
        return (String)readProperty("fstatus");
    }

    public void setFuser(String fuser) {
        writeProperty("fuser", fuser);
    }
    public String getFuser() {
        return (String)readProperty("fuser");
    }

    @Override
    public void setName(String name) {
        writeProperty("name", name);
    }
    @Override
    public String getName() {
        return (String)readProperty("name");
    }

    /**
     * true makes Cayenne also set the reverse relationship on obj, if one is mapped;
     * removeFromResultFields undoes the link in the same way.
     */
    public void addToResultFields(ActivityResultField obj) {
        addToManyTarget("resultFields", obj, true);
    }
    public void removeFromResultFields(ActivityResultField obj) {
        removeToManyTarget("resultFields", obj, true);
    }
    /**
     * The cast is unchecked because readProperty returns Object; the first access may load the
     * related rows from the database.
     */
    @SuppressWarnings("unchecked")
    public List<ActivityResultField> getResultFields() {
        return (List<ActivityResultField>)readProperty("resultFields");
    }


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
