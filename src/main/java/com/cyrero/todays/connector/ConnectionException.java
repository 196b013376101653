/*
 * Checked exception type that adds nothing but a fixed serialization version.
 */
package com.cyrero.todays.connector;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 7877214547259547473L;
}
