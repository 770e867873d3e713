package quasalor.javafx;

import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import quasalor.admedfx.tables.CayenneInterface;

/**
 * Class that wraps the logic to extract a cell's value for a Cayenne Data
 * Object
 */
public class CayenneCellValueFactory<
    S extends CayenneInterface
    > implements Callback<TableColumn.CellDataFeatures<S, String>, ObservableValue<String>>
{

  private final String key;

  /**
   * Constructor - creates a CayenneCellValuefactory for the given attribute of
   * a row object within a table.
   *
   * @param cayenneDataObjectAttributeName May use dot notation to look for
   * properties in nested Cayenne Data Objects
   */
  public CayenneCellValueFactory(String cayenneDataObjectAttributeName)
  {
    // Fails at construction on a null name, so call() never sees a null key.
    this.key = Objects.requireNonNull(cayenneDataObjectAttributeName);
  }

  @Override
  public ObservableValue<String> call(TableColumn.CellDataFeatures<S, String> rowData)
  {
    // A blank key or a missing row gives no value, which leaves the cell empty instead of
    // throwing.
    if (this.key.isBlank() || rowData == null) {
      return null;
    }

    // The whole key, dots included, goes to readNestedProperty; a null result also leaves the cell
    // empty.
    Object value = rowData.getValue().readNestedProperty(key);

    if (value == null) {
      return null;
    } else {
      // It is the caller's responsibility to make sure the .toString method
      // returns something sensible.
      return new ReadOnlyObjectWrapper<>(value.toString());
    }

  }

}
