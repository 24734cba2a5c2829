/*
 * Checked exception that StampParser raises for malformed or unexpected stamp data, with a
 * message, a wrapped cause, or both.
 */
package com.meltevo.eseal;

public class StampParserException extends Exception {

	public StampParserException() {
	}

	public StampParserException(String message) {
		super(message);
	}

	public StampParserException(Throwable cause) {
		super(cause);
	}

	public StampParserException(String message, Throwable cause) {
		super(message, cause);
	}

}
