package com.cyrero.utils;

/**
 * Typed result that an InvokerHandler parsed from an HTTP response.
 */
public class MessageBody<T> {
}
