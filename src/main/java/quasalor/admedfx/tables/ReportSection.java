/*
 * Persistent report section that creates its elements and template-section links in its own object
 * context, passes lifecycle callbacks to FDataSetter, and commits through that context. New
 * children stay uncommitted until save or another commit on the same context.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ReportSection;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DeleteDenyException;

public class ReportSection extends _ReportSection {

    public long getID() {
        return Cayenne.longPKForObject(this);
    }

    public ReportSectionElement addElement(String type) {
        // The type given here decides which default settings string the element uses until its
        // settings are first written.
        ReportSectionElement newElement = getObjectContext().newObject(ReportSectionElement.class);
        newElement.setType(type);
        addToElements(newElement);
        return newElement;
    }

    public ReportTemplateSection newTemplateSection() {
        ReportTemplateSection tmplSection = getObjectContext().newObject(ReportTemplateSection.class);
        tmplSection.setSection(this);
        return tmplSection;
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
        FDataSetter.onPreUpdate(this);
    }

    /**
     * If a delete rule refuses, the context's uncommitted changes are rolled back and the
     * DeleteDenyException is passed on to the caller.
     */
    public void delete() {
        try {
            getObjectContext().deleteObjects(this);
            getObjectContext().commitChanges();
        } catch (DeleteDenyException e) {
            getObjectContext().rollbackChanges();
            throw e;
        }
    }

    public void save() {
        // Commits every pending change in the context, not only this section's.
        getObjectContext().commitChanges();
    }
}
