/*
 * Persistent chapter row at the top of a chapter, group and section diagnosis tree, exposing its
 * stored selected and indeterminate flags as JavaFX boolean properties that UI controls can bind
 * to. Static lookups query chapters through the shared context from VisionsMap. getChapter and
 * getGroup return an existing row, or create and initialise a new one in the context that is
 * stored only on commit. saveAll commits every pending change in that context, including rows
 * created this way.
 */
package quasalor.admedfx.tables;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

import quasalor.admedfx.tables.auto._DiagnosisChapter;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

public class DiagnosisChapter extends _DiagnosisChapter implements CayenneInterface
{
	public static final String SELECTED_PROPERTY = "selectedProperty";
	public static final String INDETERMINATE_PROPERTY = "someSelectedProperty";

	/**
	 * get calls super.get() only to mark the property valid again, so later changes fire
	 * invalidation events, then answers from the entity flag, which stays the source of truth; set
	 * writes the entity before listeners are notified.
	 */
	private final transient Property<Boolean> selected = new SimpleBooleanProperty()
	{ // wrap 'selected' into Property-type
		@Override
		public boolean get() { super.get(); return isSelected(); }
		@Override
		public void set(boolean value) { setSelected(value); super.set(value); }
	};
	public Property<Boolean> getSelectedProperty() { return selected; }

	private final transient Property<Boolean> someSelected = new SimpleBooleanProperty()
	{ // wrap 'indeterminate'->'someSelected' into Property-type
		@Override
		public boolean get() { return isIndeterminate(); }
		@Override
		public void set(boolean value) {
			// Marking a chapter partly selected clears a full selection first, so both flags are
			// never true together; e.g. selected=true, then set(true) leaves selected=false,
			// indeterminate=true.
			if (value == true && isSelected()) setSelected(false);
			setIndeterminate(value); super.set(value);
		}
	};
	public Property<Boolean> getSomeSelectedProperty() { return someSelected; }

	public static List<CayenneInterface> getChaptersAndGroups()
	{
		// With no context there is nothing to query, so an empty list is returned instead of an
		// exception.
		if (VisionsMap.getContext() == null) return Collections.emptyList();
		SelectQuery chapterQry = new SelectQuery(DiagnosisChapter.class);
		chapterQry.addOrdering("chapterName", SortOrder.ASCENDING);
		// Prefetching icdGroups loads each chapter's groups with the same fetch, and NO_CACHE
		// forces a fresh database read on every call.
		chapterQry.addPrefetch("icdGroups");
		chapterQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		// The double cast reinterprets the raw result list, which holds DiagnosisChapter objects
		// that implement CayenneInterface.
		return (List<CayenneInterface>) (List<?>) VisionsMap.getContext().performQuery(chapterQry);
	}

	public static DiagnosisChapter getChapter(String chapterNo)
	{
		SelectQuery chapterQry = new SelectQuery(DiagnosisChapter.class);
		chapterQry.setQualifier( ExpressionFactory.matchExp("chapter", chapterNo) );
		chapterQry.addPrefetch("icdGroups.icdSections");
		chapterQry.addPrefetch("icdGroups");
		chapterQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		DiagnosisChapter chapter = (DiagnosisChapter) Cayenne.objectForQuery(VisionsMap.getContext(), chapterQry);
		// With no matching chapter, a new one is registered with both flags false and only the
		// chapter number set; it stays uncommitted until saveAll.
		if (chapter == null)
		{
			chapter = VisionsMap.getContext().newObject(DiagnosisChapter.class);
			chapter.setIndeterminate(false);
			chapter.setChapter(chapterNo);
			chapter.setSelected(false);
		}
		return(chapter);
	}

	public DiagnosisGroup getGroup(String groupNo)
	{
		Expression groupFilter = ExpressionFactory.matchExp("groupNo", groupNo);
		DiagnosisGroup group = groupFilter.first(getIcdGroups());
		// A missing group is created in this chapter's context, linked back to this chapter and
		// carrying its chapter number, with both flags false.
		if (group == null)
		{
			group = this.getObjectContext().newObject(DiagnosisGroup.class);
			group.setChapter( getChapter() );
			group.setIcdChapter(this);
			group.setGroupNo(groupNo);
			group.setIndeterminate(false);
			group.setSelected(false);
		}
		return(group);
	}

	public boolean isNew()
	{
		if (getPersistenceState() == PersistenceState.NEW) return true;
		return false;
	}

	public void saveAll()
	{
		this.getObjectContext().commitChanges();
	}

	@Override
	public String toString()
	{
		return this.getChapterName();
	}
}
