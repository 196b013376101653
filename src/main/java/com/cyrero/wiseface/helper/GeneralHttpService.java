/*
 * Posts a caller-built string body unchanged to a URL fixed at construction; the base class adds
 * the session token and paging query to that URL and handles headers, sending and JSON parsing.
 */
package com.cyrero.wiseface.helper;

import android.content.Context;

import org.apache.http.client.methods.HttpPost;

public class GeneralHttpService extends AbstractHttpService<String> {

	public GeneralHttpService(Context ctx, String url) {
		super(ctx);
		targetUrl = url;
	}

	@Override
	protected HttpPost createPostMethod() {
		return new HttpPost(getServerAddress(targetUrl));
	}

	@Override
	protected String toRequest(String t) {

		// Sent with the form content type unless setContentType changed it.
		return t;
	}

	private String targetUrl;

}
