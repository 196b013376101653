/*
 * Stand-in for httpmime's org.apache.http.entity.mime.content.FileBody as patched in the httpmime the
 * app bundled (none is on the class path): a file as a multipart part, plus setUploadProgress, which
 * reports the share of the file written so far and stops the upload once the user cancels it.
 */
package org.apache.http.entity.mime.content;

import org.apache.http.entity.mime.UpdateProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileBody implements ContentBody {

	private final File file;

	private UpdateProgress uploadProgress;

	public FileBody(File file) {
		this.file = file;
	}

	/** Receives the percent of the file written; may be null. */
	public void setUploadProgress(UpdateProgress uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	@Override
	public String getFilename() {
		return file.getName();
	}

	@Override
	public String getMimeType() {
		return "application/octet-stream";
	}

	@Override
	public long getContentLength() {
		return file.length();
	}

	/**
	 * Writes the file. Throws an IOException, which aborts the request, when the progress reports
	 * that the user cancelled.
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		long total = file.length();
		long written = 0;
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (uploadProgress != null && uploadProgress.progressCancelled()) {
					throw new IOException("Upload cancelled");
				}
				out.write(buffer, 0, n);
				written += n;
				if (uploadProgress != null && total > 0) {
					uploadProgress.updateProgress(written * 100f / total);
				}
			}
			out.flush();
		} finally {
			in.close();
		}
	}
}
