package com.cyrero.utils;

/**
 * Typed result that an InvokerHandler parsed from an HTTP response.
 */
public class MessageBody<T> {

	private T body;

	public T getBody() {
		return body;
	}

	public void setBody(T body) {
		this.body = body;
	}
}
