/*
 * Prescription line entity. A missing product name is read from the Product_Medprax row keyed by
 * the product code, and toString shows the name or the code with the dosage.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PrescriptionMetaItem;

import org.apache.cayenne.Cayenne;

public class PrescriptionMetaItem extends _PrescriptionMetaItem implements
		ScriptItemInterface {

	@Override
	public String getProductName() {
		var name = super.getProductName();
		if ( name == null ) {
			// Only reached when no name is stored. If no product is found, the result stays null.
			var item = Cayenne.objectForPK( getObjectContext(),
					Product_Medprax.class, getProductCode() );
			if ( item != null ) {
				return item.getProductName();
			}
		}
		return name;
	}

	@Override
	public String toString() {
		if ( getProductName() == null ) {
			return getProductCode() + "  :  " + getDosage();
		} else {
			return getProductName() + "  :  " + getDosage();
		}
	}

}
