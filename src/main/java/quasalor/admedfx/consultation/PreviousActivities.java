/*
 * Builds a categorised tree of a patient's previous activities from a tree of appointments and
 * their activities, and reports which activity the user selects. setData walks the source tree on
 * a background thread and files each activity under a category, and for grouped types under a
 * sub-category keyed by the first word of its label. The finished top-level list is put into the
 * tree on the FX thread, followed by a shared group of comparison views. categoriesMap links each
 * category key to its tree item's child list, so addActivity, updateActivity and removeActivity
 * can reach an activity's branch directly. Checked activities can be combined into one
 * multiple-selection item.
 */
package quasalor.admedfx.consultation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;

import quasalor.admedfx.tables.SummaryViewTitle;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.viewers.SelectionViewAbstract;

public class PreviousActivities extends SelectionViewAbstract<TreeView<ActivityWrapper<?>>, ActivityWrapper<?>> {

	private final TreeView<Object> tree;
	/**
	 * Keys are top-level category names such as Scripts, plus sub-category keys of the form
	 * name.firstWord. Values are the live child lists of the matching tree items.
	 */
	private final Map<String, ObservableList<TreeItem<?>>> categoriesMap =new HashMap<>();
	/**
	 * Maps each multiple-selection checkbox to its activity; rebuilt on each setData run.
	 */
	private Map<CheckBox, ActivityWrapper<?>> chkBoxMap;
	/**
	 * The Comparison Views group, which the comparator sorts after every other row.
	 */
	private TreeItem<Object> compViewItem;

	private boolean showComparisonView =true;
	private boolean showCheckBoxes =true;
	/**
	 * Top-level categories collected off the FX thread during setData, put into the tree in one
	 * step when the build succeeds.
	 */
	private List<TreeItem<Object>> buildList;
	/**
	 * Set while a setData build is in progress; a second call during that time is ignored.
	 */
	private final AtomicBoolean building=new AtomicBoolean();

	/**
	 * Comparison-view items, shared by all instances and loaded in the background. While the field
	 * is still null, setData adds no Comparison Views group.
	 */
	private static volatile ObservableList<TreeItem<Object>> compViewList;
	private static Tooltip tip;

	public PreviousActivities() {
		// The shared tooltip is created on the FX thread.
		Platform.runLater(()->tip=new Tooltip("Click to Compare"));
		tree=new TreeView<>();
		tree.setCellFactory(this::getActivityTreeCell);
			tree.setOnMouseClicked(event-> super.doubleClickHandler(event));
			tree.setOnKeyPressed(event->
				super.enterPressedHandler(event));
		tree.setRoot(new TreeItem<>("Empty"));
		tree.getStyleClass().add("no-border");
        // Only instances created while the shared list is still null start a loader thread.
        if(compViewList==null) {
            Thread loader = new Thread(()->{
                ObservableList<TreeItem<Object>> loaded = FXCollections.observableArrayList();
                for (SummaryViewTitle item : VisionsMap.getSummaryViewTitles()) {
                    ActivityWrapper<SummaryViewTitle> compViewAct = new ActivityWrapper<>(item, null, ActivityEnum.COMPARISON_VIEW);
                    loaded.add(new TreeItem<>(compViewAct));
                }
                // The volatile field publishes the list to the FX thread. An empty result is
                // stored as an immutable empty list.
                compViewList = loaded.size() == 0 ? FXCollections.emptyObservableList() : loaded;
            });
            loader.setName("PreviousActivities()");
            loader.setPriority(Thread.MIN_PRIORITY);
            loader.setDaemon(true);
            loader.start();
        }
	}

	/**
	 * Cells reuse the tree item's graphic, either an icon or a checkbox. Message activities wrap
	 * their text while hovered. Leaves and the root show date - label, or just the label for
	 * comparison views; categories show their label and child count, e.g. Scripts  (3).
	 */
	private TreeCell<Object> getActivityTreeCell(final TreeView<Object> treeView) {
		return new TreeCell<Object>() {
            @Override
			public void updateItem(final Object item, boolean empty) {
				super.updateItem(item, empty);
				final TreeItem<?> ti = getTreeItem();
				// Reused cells are cleared of handlers and content so they don't keep a previous
				// item's state.
				if (empty || ti == null) {
					setOnMouseEntered(null);
					setOnMouseExited(null);
					setGraphic(null);
					setText(null);
				} else {
					setGraphic(ti.getGraphic());
					if (item instanceof ActivityWrapper && ((ActivityWrapper<?>) item).getType() == ActivityEnum.MESSAGE) {
						setOnMouseEntered(mouseEvent -> setWrapText(true));
						setOnMouseExited(mouseEvent -> setWrapText(false));
						setPrefWidth(100);
					} else {
						setPrefWidth(-1);
						setOnMouseEntered(null);
						setOnMouseExited(null);
					}
					if (ti.isLeaf() || ti == getTreeView().getRoot()) {
						if (item instanceof ActivityWrapper) {
							final ActivityWrapper<?> actTmp = (ActivityWrapper<?>) item;
							if (actTmp.getType() != ActivityEnum.COMPARISON_VIEW)
								setText(actTmp.getFormattedDate() + " - " + actTmp.getLabel());
							else
								setText(actTmp.getLabel());
						} else
							setText(item.toString());
					} else
						setText(ti.toString() + "  (" + ti.getChildren().size() + ")");
				}
			}
		};
	}

	/**
	 * Takes effect on the next setData.
	 */
	public void showComparisonViewItems(boolean val) {
		showComparisonView = val;
	}
	/**
	 * Takes effect for activities added afterwards.
	 */
	public void showCheckBoxes(boolean val) {
		showCheckBoxes = val;
	}

	@Override
	public void setData(TreeView<ActivityWrapper<?>> prevAppTree) {
		if(!building.compareAndSet(false,true))
			return; // already building
		// clear Before Processing
		clear();
		tree.setDisable(true);
		// Add a root node to the previous activities
		tree.setRoot(
			new ActivityTreeItem());

		// A null source leaves only the empty root. getAndSet clears the building flag, which was
		// set just above, so this path always returns.
		if (prevAppTree == null) {
			if(building.getAndSet(false))
				return;
		}
		Thread setDataThread = new Thread(new Task<Void>() {
			@Override
			protected Void call() {
				chkBoxMap = new HashMap<>();
				buildList = new ArrayList<>();

				// Waits until the source tree is enabled before reading its items.
				while (prevAppTree.isDisable())
					Thread.yield();
				// begin processing the tree
				for (TreeItem<ActivityWrapper<?>> aptNode : prevAppTree.getRoot().getChildren()) {
					for (TreeItem<ActivityWrapper<?>> actNode : aptNode.getChildren()) {
							addActivity(actNode.getValue());
					}
				}
				// Categories are ordered by label, e.g. Referrals before Scripts.
				if (buildList.size() > 1)
					Collections.sort(buildList,(first,second)-> treeCategoryComparator((TreeItem<?>) first, (TreeItem<?>)second));
				return null;
			}

			@Override
			protected void succeeded() {
				// succeeded runs on the FX thread, so the visible tree is changed only there.
				tree.getRoot().getChildren().setAll(buildList);
				if (showComparisonView && compViewList != null) {
					compViewItem = new ActivityTreeItem("Comparison Views");
					compViewItem.getChildren().setAll(compViewList);
					tree.getRoot().getChildren().add(compViewItem);
					compViewItem.setExpanded(true);
				}
				tree.setDisable(false);
				building.set(false);
			}

			@Override
			protected void failed() {
				// Clears the flag so a later setData can start again.
				building.set(false);
			}
		}, "PreviousActivities.setData");
		setDataThread.setPriority(Thread.MIN_PRIORITY);
		setDataThread.setDaemon(true);
		setDataThread.start();
	}

	/**
	 * Tree item for the root and category rows. These report themselves as branches even with no
	 * children, and toString gives the label used for display and sorting.
	 */
	private static class ActivityTreeItem extends TreeItem<Object> {

		private boolean isRoot;
		private boolean isCategory;
		private String label="Unknown";

		/**
		 * Root item: its value is Categories but its label is Previous.
		 */
		public ActivityTreeItem() {
			super("Categories", null);
			label = "Previous";
			setExpanded(true);
			isRoot=true;
		}
        public ActivityTreeItem(Object value) {
			this(value,null);
		}
		public ActivityTreeItem(Object value, Node graphic) {
			super(value, graphic);
			// String values mark category rows; activity values get no label.
			if (value instanceof String) {
                label = value.toString();
                isCategory = true;
            }
            else if(value instanceof ActivityWrapper)
				label=null;
		}

		@Override
		public boolean isLeaf() {
			return !(isRoot||isCategory);
		}
	    @Override
		public String toString() {
			return label;
		}
	}

	@Override
	protected void handleSelectionEvent(Event event) {
		ActivityWrapper<?> item = null;
		TreeItem<?> ti = tree.getSelectionModel().getSelectedItem();
		if(ti==null) return; // nothing selected - nothing to show
		// A leaf holding an activity becomes the selection; any other row gives null.
		if(ti.isLeaf() && ti.getValue() instanceof ActivityWrapper){
			item = (ActivityWrapper<?>)ti.getValue();
		}
		// Clicking a checked box collects every checked activity. With two or more, they are
		// ordered by appointment and sent as a single multiple-selection item instead of the
		// clicked one.
		if(ti.getGraphic() instanceof CheckBox) {
			if(((CheckBox)ti.getGraphic()).isSelected()) {
                List<ActivityWrapper<?>> items = new ArrayList<>();
                for (Map.Entry<CheckBox, ActivityWrapper<?>> entry : chkBoxMap.entrySet())
                    if (entry.getKey().isSelected())
                        items.add(entry.getValue());

                if (items.size() > 1) {
                    Collections.sort(items, (a, b) -> a.getAppointment().get().compareTo(b.getAppointment().get()));
                    item = new ActivityWrapper<>(items, null, ActivityEnum.MULTIPLE_SELECTION_VIEW);
                }
            }
		}
		// Listeners also get null when a category row is selected.
		notifySelectionListeners(item);
	}

	// Uses the Type of Activity to be the first level of categorising
	// ... if the sub-type (actually Label) also make categories, then should create
	// ... a second level of Categorisation.
	public void addActivity(ActivityWrapper<?> actWrap) {

		ActivityEnum category = actWrap.getType();
		if(category == ActivityEnum.ADMIN && !actWrap.getLabel().endsWith(")"))
			return;	// Admin activities without a closing bracket in the label are not shown
		String refLabel = actWrap.getLabel();
		// Only the first word is kept when the label has a space after its second character, e.g.
		// Script Amoxil gives Script; a label with no space is kept whole.
		int spacePos = refLabel.indexOf(' ');
		if(spacePos>1)
			refLabel=refLabel.substring(0,spacePos);
		String categoryName = category.getCategory();
		// Referral labels go to Referrals and Script labels to Scripts, overriding the type's own
		// category.
		switch(refLabel) {
			case "Referral":
			case "verwysing":
			case "verwysingsbrief":
				category = ActivityEnum.CORRESPONDENCE_PDF;
				categoryName="Referrals";
				// Creating Referrals here gives it the referral icon; otherwise the general check
				// below would create it with the plain correspondence icon.
				if (!categoriesMap.containsKey(categoryName))
					createCategory(categoryName, ActivityIcons.getIconFor(category,"Referral"));
				break;
			case "Script":
				category = ActivityEnum.PRESCRIPTION;
				categoryName="Scripts";
				break;
		}
		if(!categoriesMap.containsKey(categoryName)) {
			createCategory(categoryName, ActivityIcons.getIconFor(category));
		}
		//
		// This following is merely making fine granularity and sub categories of an existing category
		//
		if(category.hasGroups() && ( spacePos > 1 || category==ActivityEnum.ACTIVITY_EDITOR)) {
			// The sub-category key combines the category name and the first word of the label
			String subCategory = categoryName + "." + refLabel;
			if (!categoriesMap.containsKey(subCategory)) {
                ActivityTreeItem newSubCategory= new ActivityTreeItem(refLabel);
                // The raw cast lets the typed child list serve as a map value.
                categoriesMap.put(subCategory, (ObservableList) newSubCategory.getChildren());
                ObservableList<TreeItem<?>> subCategoryList = categoriesMap.get(categoryName);
                try {
                    subCategoryList.add(newSubCategory);
                } catch(ConcurrentModificationException e) {
                    System.err.println("ConcurrentModificationException in PreviousActivities.addActivity -> adding newSubCategory" );
                }
            }
			categoryName = subCategory;
		}
		try {
            // With checkboxes, the box becomes the row's graphic and is recorded in chkBoxMap for
            // handleSelectionEvent.
            if (category.multipleSelectionView() && showCheckBoxes) {
                CheckBox chkBox = new CheckBox();
                	categoriesMap.get(categoryName).add(new TreeItem<>(actWrap, chkBox));
                chkBoxMap.put(chkBox, actWrap);
                chkBox.setTooltip(tip);
            }
            else
                categoriesMap.get(categoryName).add(new TreeItem<>(actWrap));
        }
        catch(ConcurrentModificationException e) {
            System.err.println("ConcurrentModificationException in PreviousActivities.addActivity -> adding newTreeItem" );
        }
	}

	/**
	 * During a background build the category goes into buildList. On the FX thread, as in
	 * updateActivity, it is added to the tree root straight away.
	 */
	private void createCategory(String name, ImageView icon) {
		ActivityTreeItem newCategoryItem = new ActivityTreeItem(name,icon);
		categoriesMap.put(name, (ObservableList) newCategoryItem.getChildren());
		if(!Platform.isFxApplicationThread())
			buildList.add(newCategoryItem);
		else
			tree.getRoot().getChildren().add(newCategoryItem);
	}


	// will put the compareView item at the end
	private int treeCategoryComparator(TreeItem<?> itemOne, TreeItem<?>itemTwo) {
		if(compViewItem!=null) {
			if (itemTwo == compViewItem)
				return -1;
			else if (itemOne == compViewItem)
				return 1;
		}
		// Other rows compare by their label text.
		return itemOne.toString().compareTo(itemTwo.toString());
	}



	public void updateActivity(ActivityWrapper<?> actWrap) {
		// Searched from the activity's top category, recursing into sub-categories. A found item gets
		// a valueChanged event so its cell redraws.
		ObservableList<TreeItem<?>> categoryList = categoriesMap.get(topCategoryName(actWrap));
		Optional<TreeItem<?>> foundItem = findItem(categoryList, actWrap);
		if(foundItem.isPresent()) {
            Event.fireEvent(foundItem.get(),
                new TreeItem.TreeModificationEvent<>(TreeItem.valueChangedEvent(), foundItem.get()));
        }
		else {
			// An unknown activity is added, then its category list is re-sorted, or the root list
			// when the category did not exist before.
			addActivity(actWrap);
			if(categoryList==null)
				categoryList=(ObservableList<TreeItem<?>>)(ObservableList<?>)tree.getRoot().getChildren();
			FXCollections.sort(categoryList, this::treeCategoryComparator);
		}
	}

	/**
	 * Depth-first search that matches by identity, not equals; a null list gives an empty result.
	 */
	private Optional<TreeItem<?>> findItem(ObservableList<TreeItem<?>> treeList, ActivityWrapper<?> actWrap) {
		if (treeList != null) {
			for (TreeItem<?> ti : treeList) {
				if(ti.isLeaf()) {
					if(ti.getValue()==actWrap)
						return Optional.of(ti);
				}
				else {
					ObservableList<?> branch = ti.getChildren();
					Optional<TreeItem<?>> found = findItem(
                            (ObservableList<TreeItem<?>>)branch, actWrap);
					if(found.isPresent())
						return found;
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Removes the first row holding this exact activity, searching its top category and that
	 * category's sub-categories; nothing happens if the activity is absent.
	 */
	public void removeActivity(ActivityWrapper<?> actWrap) {
		removeItem(categoriesMap.get(topCategoryName(actWrap)),actWrap);
	}

	/**
	 * Uses the same naming rules as addActivity, so lookups reach the category an activity was
	 * filed under.
	 */
	private String topCategoryName(ActivityWrapper<?> actWrap) {
		String refLabel = actWrap.getLabel();
		int spacePos = refLabel.indexOf(' ');
		if(spacePos>1)
			refLabel=refLabel.substring(0,spacePos);
		switch(refLabel) {
			case "Referral":
			case "verwysing":
			case "verwysingsbrief":
				return "Referrals";
			case "Script":
				return "Scripts";
		}
		return actWrap.getType().getCategory();
	}

	private boolean removeItem(ObservableList<TreeItem<?>> treeList, ActivityWrapper<?> actWrap) {
		boolean found=false;
		if (treeList != null) {
			for (TreeItem<?> ti : treeList) {
				if(ti.isLeaf()) {
					if(ti.getValue()==actWrap) {
						// Returns right after removing, so the loop never continues over the
						// changed list.
						treeList.remove(ti);
						return true;
					}
				}
				else {
					ObservableList<?> branch = ti.getChildren();
					found = removeItem((ObservableList<TreeItem<?>>)branch, actWrap);
					if(found)
						return found;
				}
			}
		}
		return found;
	}

	@Override
	public String getTitle() {
	    return "Activities";
	}

	@Override
	public Node getView() {
	    return tree;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Detaches the input handlers, then empties the tree and the maps.
		tree.setOnMouseClicked(null);
		tree.setOnKeyPressed(null);
		clear();
	}

	/**
	 * Keeps the root item; only its children and the lookup maps are emptied.
	 */
	private void clear() {
		tree.getRoot().getChildren().clear();
		if(chkBoxMap!=null)
			chkBoxMap.clear();
		categoriesMap.clear();
	}
}
