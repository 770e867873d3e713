/*
 * Document data row whose close invalidates it in its context, dropping cached content.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._DocumentBlob;

public class DocumentBlob extends _DocumentBlob implements PdfBlobInterface {
	
	@Override
	public void close() {
		getObjectContext().invalidateObjects( new DocumentBlob[] {this});
	}

}
