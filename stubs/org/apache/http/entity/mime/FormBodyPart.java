/*
 * Stand-in for httpmime's org.apache.http.entity.mime.FormBodyPart (the app bundled a patched
 * httpmime; none is on the class path): one named part of a multipart/form-data body.
 */
package org.apache.http.entity.mime;

import org.apache.http.entity.mime.content.ContentBody;

public class FormBodyPart {

	private final String name;

	private final ContentBody body;

	public FormBodyPart(String name, ContentBody body) {
		this.name = name;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public ContentBody getBody() {
		return body;
	}
}
