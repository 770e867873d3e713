/*
 * Row holding a document's bytes; close invalidates it so its context drops them.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._CorrespondenceBlob;

public class CorrespondenceBlob extends _CorrespondenceBlob implements PdfBlobInterface {

	@Override
	public void close() {
		getObjectContext().invalidateObjects(this);
	}

}
