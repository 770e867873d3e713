package quasalor.javafx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import quasalor.admedfx.tables.CayenneInterface;

/**
 * A CayenneTree Item is an extension of the TreeItem Class. It is tied to the
 * Cayenne Model, and is structured to auto-generate children. You may pass in a
 * filter predicate for the sake of showing only certain hierarchies within the
 * tree.
 *
 * The structure is defined via a String[], containing the path of the getters
 * that are to be invoked to return the List of records for that level. The
 * String[] is zero-based - i.e. [0] is the top level children, [1] is the next
 * level.
 */
public class CayenneTreeItem<T extends CayenneInterface> extends TreeItem<T>
{

  private Predicate<T> filter;
  private final String[] levelPath;
  private boolean initialized = false;
  private int level = -1;

  public CayenneTreeItem(List<T> actList, String[] paths)
  {
    this(actList, paths, null);
  }

  /**
   * Creates a new top level object. You have to pass in the top level records
   * that should appear in the tree.
   *
   * You may pass in a Predicate "filter" to restrict the number of records that
   * get created. Note however that if a particular branch ends with
   * returning zero items, that branch will be deleted.
   */
  public CayenneTreeItem(List<T> actList, String[] paths, Predicate<T> filter)
  {
    // The root has no value and sits at level -1, so items from actList are level 0 and each
    // level-n item loads its children through paths[n].
    super(null);
    levelPath = paths;
    this.filter = filter;
    buildChildren(actList);
    this.setExpanded(true);
  }

  private void buildChildren(List<T> actList)
  {
    // Set first so later getChildren calls return this list rather than rebuilding it.
    initialized = true;
    List<TreeItem<T>> children = new ArrayList<>();
    int nextLevel = level + 1;

    for (T cdo : actList) {
      if (filter == null || filter.test(cdo)) {
        CayenneTreeItem<T> newItem = new CayenneTreeItem<>(cdo, nextLevel, levelPath, filter);

        // ONly add it if the Item is a leaf - otherwise
        // confirm that the child branch is not 0
        if (filter == null || newItem.isLeaf() || !newItem.getChildren().isEmpty()) {
          children.add(newItem);
        }
      }
    }

    super.getChildren().setAll(children);
  }

  // We turn off expansion unless it's passed with filters e.g
  // already initialized.
  @SuppressWarnings("unchecked")
  private CayenneTreeItem(T value, int levelNo, String[] paths, Predicate<T> filter)
  {
    super(value);
    this.filter = filter;
    levelPath = paths;
    level = levelNo;
    // Only filtered branches start expanded, because their children are already built. Unfiltered
    // ones start collapsed until opened.
    this.setExpanded(filter != null);
  }

  /**
   * This is where a lazy impl occurs.
   */
  @Override
  public ObservableList<TreeItem<T>> getChildren()
  {
    if (!initialized) {
      // The getter at this level must return a List of T, or the cast fails when the list is used.
      buildChildren((List<T>) getValue().readNestedProperty(levelPath[level]));
    }

    return super.getChildren();
  }

  @Override
  public boolean isLeaf()
  {
    // Level n reads paths[n], so only items at level paths.length have no getter and are leaves.
    if (level == levelPath.length) {
      return true;
    } else {
      return false;
    }
  }

}
