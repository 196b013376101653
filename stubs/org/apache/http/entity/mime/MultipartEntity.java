/*
 * Stand-in for httpmime's org.apache.http.entity.mime.MultipartEntity (the app bundled a patched
 * httpmime; none is on the class path): a multipart/form-data request body on httpcore, with a
 * random boundary. Part headers are written in UTF-8.
 */
package org.apache.http.entity.mime;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartEntity extends AbstractHttpEntity {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static final String CRLF = "\r\n";

	private final String boundary;

	private final List<FormBodyPart> parts = new ArrayList<FormBodyPart>();

	public MultipartEntity() {
		boundary = "WiseFace" + UUID.randomUUID().toString().replace("-", "");
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addPart(FormBodyPart part) {
		parts.add(part);
	}

	/** The boundary line and headers that open a part, up to and including the blank line. */
	private byte[] partHead(FormBodyPart part) {
		ContentBody body = part.getBody();
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary).append(CRLF);
		sb.append("Content-Disposition: form-data; name=\"").append(part.getName()).append('"');
		if (body.getFilename() != null) {
			sb.append("; filename=\"").append(body.getFilename()).append('"');
		}
		sb.append(CRLF);
		sb.append("Content-Type: ").append(body.getMimeType()).append(CRLF);
		sb.append(CRLF);
		return sb.toString().getBytes(UTF_8);
	}

	private byte[] tail() {
		return ("--" + boundary + "--" + CRLF).getBytes(UTF_8);
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	/** The body's length, or -1 when a part does not know its own. */
	@Override
	public long getContentLength() {
		long length = 0;
		for (FormBodyPart part : parts) {
			long bodyLength = part.getBody().getContentLength();
			if (bodyLength < 0) {
				return -1;
			}
			length += partHead(part).length + bodyLength + CRLF.length();
		}
		return length + tail().length;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		for (FormBodyPart part : parts) {
			out.write(partHead(part));
			part.getBody().writeTo(out);
			out.write(CRLF.getBytes(UTF_8));
		}
		out.write(tail());
		out.flush();
	}

	/** The whole body, written into memory. */
	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}
}
