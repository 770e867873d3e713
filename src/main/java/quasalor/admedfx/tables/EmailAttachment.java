/*
 * E-mail attachment that holds only a source type and source id, not its bytes. The content and
 * the source metadata object are looked up on demand in the matching document, correspondence or
 * image table through the shared context from VisionsMap.
 */
package quasalor.admedfx.tables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import quasalor.admedfx.tables.auto._EmailAttachment;
import quasalor.util.email.PreviousAttachment;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataObject;

public class EmailAttachment extends _EmailAttachment implements PreviousAttachment {
	
	/**
	 * Wraps the bytes in an in-memory stream, and returns null when no bytes are found.
	 */
	@Override
	public InputStream getDataStream() throws IOException {
		byte[] attachmentBytes = getDataBytes();
		if (attachmentBytes != null) return new ByteArrayInputStream(attachmentBytes);
		else return null;
	}

	private byte[] getDataBytes() throws IOException {
		byte[] bites = null;
		// Source picks the table holding the content. An unrecognised source leaves the bytes
		// null, so getDataStream returns null.
		switch (getSource()) {
		case "DOCUMENT" :
			DocumentBlob pdfBlob = Cayenne.objectForPK(VisionsMap.getContext(), DocumentBlob.class, getSourceId());
			bites = pdfBlob.getData();
			break;
		case "CORRESPONDS" :
			CorrespondenceBlob docBlob = Cayenne.objectForPK(VisionsMap.getContext(), CorrespondenceBlob.class, getSourceId());
			bites =  docBlob.getData();
			break;
		case "MED_IMAGE" :
			ImageBlob imgBlob = Cayenne.objectForPK(VisionsMap.getContext(), ImageBlob.class, getSourceId());
			// A missing image row is reported as an IOException naming the attachment's
			// description.
			if (imgBlob == null) throw new IOException(getDescription() + " is no longer available !");
			bites =  imgBlob.getImage();
			break;
		}

		return bites;
	}

	@Override
	public Object getSourceObject() {
		DataObject dataObject = null;
		// The same three source codes map to the metadata entities, and any other source returns
		// null.
		switch (getSource()) {
		case "DOCUMENT":
			dataObject = Cayenne.objectForPK(VisionsMap.getContext(), DocumentMeta.class, getSourceId());
			break;
		case "CORRESPONDS":
			dataObject = Cayenne.objectForPK(VisionsMap.getContext(), CorrespondenceMeta.class, getSourceId());
			break;
		case "MED_IMAGE":
			dataObject =  Cayenne.objectForPK(VisionsMap.getContext(), ImageMeta.class, getSourceId());
			break;
		}
		return dataObject;
	}

}
