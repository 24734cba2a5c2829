/*
 * Checked exception for CMS signing, enveloping and parsing, with a message or a cause.
 */
package com.meltevo.pkcs7;

public class PKCS7Exception extends Exception {

	public PKCS7Exception(String message) {
		super(message);
	}

	public PKCS7Exception(Throwable cause) {
		super(cause);
	}
}
