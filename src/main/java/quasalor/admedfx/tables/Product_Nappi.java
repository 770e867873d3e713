/*
 * Product entity whose dosage and volume getters return an empty string instead of null. Its
 * lifecycle callbacks delegate to FDataSetter, and save commits its whole object context.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._Product_Nappi;

import org.apache.cayenne.PersistenceState;

@SuppressWarnings("serial")
public class Product_Nappi extends _Product_Nappi {

	@Override
	public String getDosageQty() {
		// Callers can concatenate or compare these values without null checks.
		return notNull( super.getDosageQty() );
	}

	@Override
	public String getDosageUnits() {
		return notNull( super.getDosageUnits() );
	}

	@Override
	public String getVolumeQty() {
		return notNull( super.getVolumeQty() );
	}

	@Override
	public String getVolumeUnits() {
		return notNull( super.getVolumeUnits() );
	}

	private String notNull( String value ) {
		return value == null ? "" : value;
	}

	public boolean isNew() {
		// True only between creation and the first successful commit.
		return getPersistenceState() == PersistenceState.NEW;
	}

	@Override
	protected void onPostAdd() {
		FDataSetter.onPostAdd( this );
	}

	@Override
	protected void onPrePersist() {
		FDataSetter.onPrePersist( this );
	}

	@Override
	protected void onPreUpdate() {
		FDataSetter.onPreUpdate( this );
	}

	public void save() {
		getObjectContext().commitChanges();
	}

}
