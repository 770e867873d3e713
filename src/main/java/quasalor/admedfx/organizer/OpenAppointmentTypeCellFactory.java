package quasalor.admedfx.organizer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import quasalor.admedfx.tables.AppointmentOpenType;

/**
 * Creates the {@link ListCell}s of a {@link ListView} of
 * {@link AppointmentOpenType}, showing each item's description together
 * with its date and time.
 */
public class OpenAppointmentTypeCellFactory
implements Callback<ListView<AppointmentOpenType>, ListCell<AppointmentOpenType>> {
	
	/**
	 * One SimpleDateFormat is shared by all cells. It is not thread-safe, so format only on the FX
	 * thread. Output looks like "Mon 05 Mar 14:30" in the default locale.
	 */
	private static DateFormat dateTime 
			= new SimpleDateFormat("EEE dd MMM HH:mm");

	@Override
	public ListCell<AppointmentOpenType> call(
			final ListView<AppointmentOpenType> listView) {
		return new ListCell<AppointmentOpenType>() {
			@Override
			public void updateItem(
					final AppointmentOpenType item, final boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused, so empty cells must clear both text and graphic.
				if (!empty && item != null) {
					setText(item.getDescription() + " : " 
							+ dateTime.format(item.getDateTime()));
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		}; // :~ End anon class ListCell call override
	} // :~ End call override
}
