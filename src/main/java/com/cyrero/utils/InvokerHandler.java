/*
 * Callback that consumes an HTTP response and then supplies the resulting MessageBody.
 */
package com.cyrero.utils;

import org.apache.http.HttpResponse;

public interface InvokerHandler {

	void handleResponse(HttpResponse response) throws Exception;

	MessageBody<?> getResult();
}
