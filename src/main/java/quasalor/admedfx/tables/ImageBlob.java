/*
 * Looks up an image record by its key in the shared context and returns its bytes, or null when no
 * record has that key.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ImageBlob;

import org.apache.cayenne.Cayenne;

public class ImageBlob extends _ImageBlob {

	public static byte[] getImage(String IMG_KEY) {
		
		ImageBlob blob = Cayenne.objectForPK(VisionsMap.getContext(),ImageBlob.class, IMG_KEY);
		if( blob != null )
			return blob.getImage();

		return null;
	}

}
