/*
 * Contract for row objects that expose their row style as a bindable string property.
 */
package quasalor.admedfx.tables;

import javafx.beans.property.StringProperty;

public interface TableRowStyleInterface {
    StringProperty rowStyleProperty();
}
