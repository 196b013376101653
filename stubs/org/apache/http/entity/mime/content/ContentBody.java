/*
 * Stand-in for httpmime's org.apache.http.entity.mime.content.ContentBody (the app bundled a patched
 * httpmime; none is on the class path). Written from the app's use: the body of one
 * multipart/form-data part.
 */
package org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {

	/** The part's file name, or null for a part that is not a file. */
	String getFilename();

	String getMimeType();

	/** The body's length in bytes, or -1 if it is not known. */
	long getContentLength();

	void writeTo(OutputStream out) throws IOException;
}
