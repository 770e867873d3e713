package quasalor.util.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;

/**
 * A read-only DataSource over bytes held in memory, with a name and a content type. Subclasses
 * may read and replace the bytes through the source field.
 */
public class ByteArrayDataSource implements DataSource {

	protected byte[] source;
	private final String type;
	private String name = "";

	public ByteArrayDataSource(byte[] data, String type) {
		this.source = data;
		this.type = type;
	}

	public ByteArrayDataSource(String data, String type) {
		this(data.getBytes(StandardCharsets.UTF_8), type);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(source);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("ByteArrayDataSource is read-only");
	}

	@Override
	public String getContentType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
