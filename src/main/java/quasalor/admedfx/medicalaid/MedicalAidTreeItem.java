/*
 * Builds a lazily filled tree of schemes, plans and options for a TreeView. A scheme item's
 * children are its plans, a plan item's children are its options, and option items are leaves.
 * Children are created only on the first getChildren call, from the value's getPlans or getOptions
 * list. With a filter, a child that passes is added whole and unfiltered. A child that fails is
 * kept only if one of its own children passes, checked by building a filtered item for it.
 */
package quasalor.admedfx.medicalaid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import quasalor.admedfx.tables.MedOption;
import quasalor.admedfx.tables.MedPlan;
import quasalor.admedfx.tables.MedScheme;
import quasalor.admedfx.tables.MedicalAidInterface;

public class MedicalAidTreeItem extends TreeItem<MedicalAidInterface> {
	/**
	 * initialized turns true on the first build, so later getChildren calls return the stored
	 * list; isLeaf is fixed by the constructor.
	 */
	private boolean initialized = false, isLeaf = false;
	private final Predicate<MedicalAidInterface> filter;
	public MedicalAidTreeItem (final MedicalAidInterface schemePlanOrOption) {
		this( schemePlanOrOption, null );
	}
	public MedicalAidTreeItem (final MedicalAidInterface schemePlanOrOption, final Predicate<MedicalAidInterface> filterValue) {
		super( schemePlanOrOption );
		isLeaf = schemePlanOrOption instanceof MedOption;
		filter = filterValue;
		// Filtered trees and scheme items open expanded, so matching plans and options show
		// without clicks.
		setExpanded( this.filter != null || schemePlanOrOption instanceof MedScheme );
	}
	@Override
	public ObservableList<TreeItem<MedicalAidInterface>> getChildren() {
		if( !initialized ) {
			MedicalAidInterface data = getValue();
			if( data instanceof MedScheme )
				buildChildren( ((MedScheme)data).getPlans() );
			else if ( data instanceof MedPlan )
				buildChildren( ((MedPlan)data).getOptions() );
		}
		return super.getChildren();
	}

	private void buildChildren(final List<? extends MedicalAidInterface> plansOrOptions) {
		initialized = true;
		List<TreeItem<MedicalAidInterface>> children = new ArrayList<>();
		for( MedicalAidInterface child:plansOrOptions)
			if( filter == null || filter.test( child ))   //create the tree item child
				children.add( new MedicalAidTreeItem(child));
			else                            // check if any of the grand children match the filter
				if( !isLeaf() ) {
					MedicalAidTreeItem matches = new MedicalAidTreeItem(child, filter);
					// Calling getChildren here runs the child's own filtered build; an option
					// child never gets children, so a failing option is dropped.
					if( matches.getChildren().size() > 0 )
						children.add(matches);
				}
		// Writes through super so the overridden getChildren is not entered again.
		super.getChildren().setAll( children);
	}
	@Override
	public boolean isLeaf() {
		return isLeaf;
	}
	/**
	 * Searches direct children (building them first if needed) for an exact name match and returns
	 * the first one, or null; the cast holds for children built in this class.
	 */
	public MedicalAidTreeItem findTreeItem(final String name) {
		for( TreeItem<MedicalAidInterface> item:getChildren())
			if( item.getValue().getName().equals(name))
				return (MedicalAidTreeItem)item;
		return null;
	}
}
