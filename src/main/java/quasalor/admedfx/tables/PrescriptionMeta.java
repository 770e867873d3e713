/*
 * Prescription header entity. toString prints the script date using a date-and-time format built
 * once from the configured date format, and getPrescription fetches the Prescription that shares
 * this row's primary key.
 */
package quasalor.admedfx.tables;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import quasalor.admedfx.tables.auto._PrescriptionMeta;

import org.apache.cayenne.Cayenne;

public class PrescriptionMeta extends _PrescriptionMeta implements ScriptInterface {

	private static SimpleDateFormat dateTime;

	static {
		var dateFormat = Settings.getValue( Settings.StrValue.DATE_FORMAT );
		// Adds a time when the format has no hour-minute part, so "dd/MM/yyyy" becomes "dd/MM/yyyy
		// HH:mm".
		if ( !Pattern.compile( "[hH]+.mm" ).matcher( dateFormat ).find() ) {
			dateFormat += "  HH:mm";
		}
		dateTime = new SimpleDateFormat( dateFormat );
	}

	@Override
	public String toString() {
		return dateTime.format( getScriptDate() );
	}

	public Prescription getPrescription() {
		return Cayenne.objectForPK( getObjectContext(),
				Prescription.class, Cayenne.longPKForObject( this ) );
	}

	@Override
	public String getDocStatus() {
		var status = super.getDocStatus();
		return (status == null) ? " " : status;
	}

}
