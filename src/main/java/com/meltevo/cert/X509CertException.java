/*
 * Checked exception for certificate reading, carrying a message or a wrapped cause.
 */
package com.meltevo.cert;

public class X509CertException extends Exception {

	public X509CertException(String message) {
		super(message);
	}

	public X509CertException(Throwable cause) {
		super(cause);
	}
}
