/*
 * Wraps attachment bytes with a content type looked up from the file name, plus a source label, a
 * source id and a source object. Data comes either from bytes held in memory or from a
 * PreviousAttachment, which serves the stream and source object until convert() replaces them with
 * re-encoded JPEG bytes.
 */
package quasalor.util.email;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.activation.FileTypeMap;
import javax.imageio.ImageIO;

public class Attachment extends ByteArrayDataSource {

	/**
	 * Limit in kilobytes, compared with byteCount, so 4096 KB is the 4 MB in the error message.
	 */
	private final int BYTE_LIMIT = 4096;
	private static FileTypeMap typeMap = FileTypeMap.getDefaultFileTypeMap();
	private PreviousAttachment vsAttch;
	private Object sourceObject;
	private Object pk;
	private boolean isFile = false;
	private final String src;
	/**
	 * Size in whole kilobytes, truncated by integer division.
	 */
	private int byteCount;

	public Attachment(File f) throws IOException {
		this(Files.readAllBytes(f.toPath()), f.getName(), "CORRESPONDS", -1, f);

		isFile = true;
		// Checked only after the whole file has been read; 5,000,000 bytes gives 5,000,000 / 1024
		// = 4882 KB, above 4096, so it throws.
		if (byteCount > BYTE_LIMIT) {
			throw new IOException("File is larger than 4 MB !");
		}
	}

	public Attachment(byte[] im, String description, String dbSource, Object sourceID, Object imageSource) {
		super(im, typeMap.getContentType(description));

		byteCount = im.length / 1024;
		setName(description);
		sourceObject = imageSource;
		src = dbSource;
		pk = sourceID;
	}

	public Attachment(PreviousAttachment vs) throws IOException {
		super("", typeMap.getContentType(vs.getDescription()));

		setName(vs.getDescription());
		byteCount = vs.getSize();
		src = vs.getSource();
		pk = vs.getSourceId();
		vsAttch = vs;
	}

	public int getSize() {
		return byteCount;
	}

	public String getDbSource() {
		return src;
	}
	
	@SuppressWarnings("unused")
	public boolean isFileSource() {
		return isFile;
	}

	public Object getSourceID() {
		return pk;
	}
	
	@SuppressWarnings("unused")
	public void setSourceId(Object id) {
		pk = id;
	}
	
	public Object getSourceObject() {
		// Delegates while a previous attachment is held; convert() copies its source object and
		// then drops it.
		return vsAttch == null ? sourceObject : vsAttch.getSourceObject();
	}

	public InputStream getInputStream() throws IOException {
		return vsAttch == null ? super.getInputStream() : vsAttch.getDataStream();
	}

	public byte[] getBytes() {
		return source;
	}

	public void convert() throws Exception {
		// Case-sensitive, so a name ending in .JPG is rejected.
		if (getName().endsWith(".jpg")) {
			// Read source image
			BufferedImage image = ImageIO.read(getInputStream());
			// ImageIO.read returns null when no installed reader recognises the data.
			if (image == null)
				throw new Exception("Can only convert JPEG images.");
			// Redraw as plain RGB and write back as JPEG
			BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgbImage.createGraphics();
			g.drawImage(image, null, null);
			g.dispose();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(rgbImage, "jpeg", baos);
			source = baos.toByteArray();
			byteCount = source.length / 1024;
			// The source object is kept before the link is dropped, since getInputStream and
			// getSourceObject then switch to the new bytes.
			if (vsAttch != null) {
				sourceObject = vsAttch.getSourceObject();
				vsAttch = null;
			}
		} else
			throw new Exception("Can only convert JPEG images.");
	}
}
