/*
 * Links a report template to a report section, bringing the section's elements along and tying the
 * link's lifecycle callbacks to FDataSetter.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ReportTemplateSection;

import org.apache.cayenne.PersistenceState;

public class ReportTemplateSection extends _ReportTemplateSection {

    /**
     * Moves the section into this object's context before linking and adds each of its elements to
     * this link. The id is read from the section as passed in.
     */
    @Override
    public void setSection(ReportSection section) {
        ReportSection localSection = getObjectContext().localObject(section);
        localSection.getElements().forEach(this::addToElements);
        super.setSection(localSection);
        this.setSectionID(section.getID());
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
     * A link not yet persisted is only deleted from its context; otherwise it is first removed
     * from its report's sections.
     */
    public void delete() {
        if (getPersistenceState() != PersistenceState.NEW) {
            this.getReport().removeFromSections(this);
        }
        getObjectContext().deleteObjects(this);
    }
}
