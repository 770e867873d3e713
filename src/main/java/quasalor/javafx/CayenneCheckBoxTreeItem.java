package quasalor.javafx;

import java.util.List;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;

import quasalor.admedfx.tables.CayenneInterface;

/**
 * This class represents a CheckBoxes corresponding to a Cayenne DataObjects and
 * to auto generate checkboxes for child Data objects.
 *
 */
public class CayenneCheckBoxTreeItem extends CheckBoxTreeItem<CayenneInterface>
{

  /**
   * @param values Top level
   * @param paths String[n][x]{{attribute, indeterminate, children getter},..}
   * Path[n][0] attribute – property/method call which informs when the checkbox is
   * checked. Property must be of Boolean (or boolean) type.
   * <p>
   * Path[n][1] indeterminateProperty – An optional property to control whether
   * the check box is in the indeterminate state.
   * <p>
   * Path[n][2] children getter.
   *
   */
  public CayenneCheckBoxTreeItem(List<CayenneInterface> values, String[][] paths)
  {
    // The root holds no value and stays at level -1, so items built from values are level 0 and
    // level n reads paths[n].
    super(null);
    levelPath = paths;
    buildChildren(values);
    setExpanded(true);
  }

  private void buildChildren(List<CayenneInterface> childList)
  {
    // Set before building so later getChildren calls keep this list instead of reading the
    // children getter again.
    initialized = true;
    ObservableList<TreeItem<CayenneInterface>> children = FXCollections.observableArrayList();
    int nextLevel = level + 1;

    for (CayenneInterface cdo : childList) {
      children.add(new CayenneCheckBoxTreeItem(cdo, nextLevel, levelPath));
    }

    super.getChildren().setAll(children);
  }

  private final String[][] levelPath;
  private boolean initialized = false;
  private int level = -1;

  private CayenneCheckBoxTreeItem(CayenneInterface value, int levelNo, String[][] paths)
  {
    super(value);
    levelPath = paths;
    level = levelNo;
    // Independent mode keeps selection changes pulled in by the bindings from spreading to parent
    // or child items. It is switched back off once both bindings are in place.
    independentProperty().set(true);
    if (paths[level][0] != null) {
      // A null attribute at a level leaves the check box unbound. Otherwise the value read must be
      // a Property holding a Boolean, or the cast throws.
      selectedProperty().bindBidirectional((Property<Boolean>) value.readNestedProperty(paths[level][0]));
    }
    if (paths[level][1] != null) {
      indeterminateProperty().bindBidirectional((Property<Boolean>) value.readNestedProperty(paths[level][1]));
    }
    independentProperty().set(false);
  }

  /**
   * This is where a lazy impl occurs.
   */
  @Override
  public ObservableList<TreeItem<CayenneInterface>> getChildren()
  {
    if (!initialized) {
      // Children load on first access through this level's getter, which must return a List.
      buildChildren((List<CayenneInterface>) getValue().readNestedProperty(levelPath[level][2]));
    }

    return super.getChildren();
  }

  @Override
  public boolean isLeaf()
  {
    // Items at the last row of paths are leaves, so the tree never asks for a level beyond the
    // array.
    if (level == levelPath.length - 1) {
      return true;
    } else {
      return false;
    }
  }

}
