/*
 * Stores a report template and builds and reads its layout elements. New text and image elements
 * go into the template's first section, which is created when missing. Their vertical positions
 * come from a running counter that save() resets after committing. getElements collects the
 * elements of every section into a cached list sorted by section order, top and left. A static
 * per-id save count, shared by all instances, makes every instance's cache reload after any save
 * of that template.
 */
package quasalor.admedfx.tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Collectors;

import quasalor.admedfx.tables.auto._ReportTemplate;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.ObjectId;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.query.Ordering;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

public class ReportTemplate extends _ReportTemplate implements ProcedureInterface {

    /**
     * Running vertical position for elements added before the next save. A text element takes the
     * current value, while an image takes the next one and moves the counter on once more.
     * Starting from 0, a text gets top 0, an image then gets 1, and a following text gets 2.
     */
    private int fakeTop = 0;
    /**
     * Cached result of getElements; null makes the next call query the database again.
     */
    private List<ReportSectionElement> reportElements;
    /**
     * Saves through save() per template id. It is static, so it is shared by every instance; a
     * count above loadedSaveCount tells an instance to drop its cache on its next getElements().
     */
    private static final Map<ObjectId, Integer> saveCounts = new HashMap<>();
    /**
     * Save count for this id at the time reportElements was last built, compared with saveCounts
     * to spot a newer save.
     */
    private int loadedSaveCount = 0;
    /**
     * Sort keys applied in turn: section order first so each section's elements stay together,
     * then top, then left for ties within a row.
     */
    private static final List<Ordering> orderings = new LinkedList<>();

    static {
        Ordering firstOrder = new Ordering("order", SortOrder.ASCENDING);
        Ordering secondOrder = new Ordering("top", SortOrder.ASCENDING);
        Ordering thirdOrder = new Ordering("left", SortOrder.ASCENDING);
        orderings.add(firstOrder);
        orderings.add(secondOrder);
        orderings.add(thirdOrder);
    }

    /**
     * Adds a text element to the first section without advancing fakeTop, so consecutive text
     * elements share one top value.
     */
    public void addTextElement(String text, boolean deleteOnEmpty) {
        ReportSectionElement newElement = getSection().addElement("Text");
        newElement.setDeleteOnEmpty(deleteOnEmpty);
        newElement.setTop(fakeTop);
        newElement.setText(text);
    }

    public void addImageElement(String imageRef, int width, int height) {
        // imageRef may consist of two parts: Name:Value
        String[] refParts = imageRef.split(":");
        // Only the first two parts are used: "X:y" creates an "X" element with image ref "y",
        // while "X" alone leaves the ref unset.
        ReportSectionElement newElement = getSection().addElement(refParts[0]);
        if (refParts.length > 1) {
            newElement.setImageRef(refParts[1]);
        }
        // The pre-increment gives the image the next position and the second increment reserves
        // one more, so fakeTop rises by two per image.
        newElement.setTop(++fakeTop);
        ++fakeTop;
        newElement.setHeight(height);
        newElement.setWidth(width);
    }

    public List<ReportSectionElement> getElements() {
        // Every instance whose cache predates the latest save of this id reloads.
        int saveCount = saveCounts.getOrDefault(getObjectId(), 0);
        if (saveCount != loadedSaveCount) {
            reportElements = null;
            loadedSaveCount = saveCount;
        }
        if (reportElements == null) {
            reportElements = new ArrayList<>();
            // Sections are fetched with their elements prefetched and with NO_CACHE so rows
            // committed elsewhere are seen. Each element is given its section's order before being
            // collected, and the first sort key then uses that order.
            SelectQuery sectionQry = new SelectQuery(ReportTemplateSection.class);
            sectionQry.setQualifier(ExpressionFactory.matchExp("report", this));
            sectionQry.addPrefetch("elements");
            sectionQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
            List<ReportTemplateSection> sectionLst = (List<ReportTemplateSection>) getObjectContext().performQuery(sectionQry);
            for (ReportTemplateSection section : sectionLst) {
                for (ReportSectionElement line : section.getElements()) {
                    line.setOrderAndResetElement(section.getOrder());
                    reportElements.add(line);
                }
            }
            // Sorts the list in place; the double cast only lets the element list pass as
            // List<Object>.
            Ordering.orderList((List<Object>) (List<?>) reportElements, orderings);
        }
        return reportElements;
    }

    /**
     * Returns the section behind the first template-section link. When there is none, a new
     * section is named after the template, given its language and saved. A link with order 1 is
     * then registered in the context and left uncommitted here.
     */
    private ReportSection getSection() {
        List<ReportTemplateSection> sections = super.getSections();
        if (!sections.isEmpty()) {
            return sections.get(0).getSection();
        }
        ReportSection repSection = getObjectContext().newObject(ReportSection.class);
        repSection.setName(getName() + " Section");
        repSection.setLanguage(getLanguage());
        repSection.save();
        //Now with section...make TemplateSection
        ReportTemplateSection tmplSection = getObjectContext().newObject(ReportTemplateSection.class);
        tmplSection.setSection(repSection);
        tmplSection.setReport(this);
        tmplSection.setOrder(1);
        return repSection;
    }

    /**
     * Primary key as text, read through Cayenne from this object's id.
     */
    public String getId() {
        return Cayenne.pkForObject(this).toString();
    }

    /**
     * Reads the maximum length mapped for the name attribute. A transient template has no context
     * through which to reach the mapping, so a throwaway instance of the same class is created in
     * the shared context and its entity is read instead.
     */
    public int getNameMaxLength() {
        SortedMap<String, ObjAttribute> attribMap;
        if (getPersistenceState() == PersistenceState.TRANSIENT) {
            ReportTemplate tmp = (ReportTemplate) VisionsMap.getContext().newObject(getClass());
            attribMap = Cayenne.getObjEntity(tmp).getAttributeMap();
        } else {
            attribMap = Cayenne.getObjEntity(this).getAttributeMap();
        }
        final ObjAttribute fldAttrib = attribMap.get("name");
        return fldAttrib.getMaxLength();
    }

    /**
     * These three lifecycle callbacks all hand this object to FDataSetter.
     */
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
     * Commits every pending change in this object's context. When the context holds new objects,
     * elements of the first section that were already stored are deleted first, leaving only the
     * newly added ones. A successful commit bumps this id's save count so every instance reloads
     * its elements. Any exception is printed and reported as FAILED, and fakeTop returns to 0
     * either way.
     */
    public SaveResult save() {
        try {
            if (!getObjectContext().newObjects().isEmpty()) {
                getSection().getElements().stream().filter((ele) -> (ele.getPersistenceState() != PersistenceState.NEW)).forEach((ele) -> {
                    ele.delete();
                });
            }
            getObjectContext().commitChanges();
            saveCounts.merge(getObjectId(), 1, Integer::sum);
        } catch (Exception EX) {
            EX.printStackTrace();
            return SaveResult.FAILED;
        } finally {
            fakeTop = 0;
        }
        return SaveResult.SUCEEDED;
    }

    /**
     * The sections are collected before the template is deleted and committed, then each one is
     * deleted through its own delete().
     */
    public void delete() {
        List<ReportSection> secList = getSections().stream().map(tmpSec -> tmpSec.getSection()).collect(Collectors.toList());
        getObjectContext().deleteObjects(this);
        getObjectContext().commitChanges();
        secList.forEach((sec) -> {
            sec.delete();
        });
    }

    @Override
    public String toString() {
        return getName() + "  (" + getLanguage() + ")";
    }

    /**
     * Finds templates whose name contains the report's keyword, ignoring case. Report.toString
     * gives the keyword, so PRESCRIPTION matches names containing "script". Returns an empty list
     * when no shared context exists.
     */
    public static List<ReportTemplate> getReportsLike(Settings.Report repType) {
        if (VisionsMap.getContext() == null) {
            return Collections.emptyList();
        }

        final SelectQuery reportQuery = new SelectQuery(ReportTemplate.class);
        reportQuery.setQualifier(ExpressionFactory.likeIgnoreCaseExp("name", "%" + repType + "%"));

        reportQuery.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        return (List<ReportTemplate>) VisionsMap.getContext().performQuery(reportQuery);
    }

}
