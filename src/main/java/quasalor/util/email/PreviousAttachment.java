/*
 * Supplies a stored attachment's name, data stream, source label, id, source object and size.
 */
package quasalor.util.email;

import java.io.IOException;
import java.io.InputStream;

public interface PreviousAttachment {

	String getDescription();

	InputStream getDataStream() throws IOException;

	Object getSourceId();

	String getSource();

	Object getSourceObject();

	Integer getSize();
}
