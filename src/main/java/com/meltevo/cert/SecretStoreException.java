/*
 * Checked exception for key store loading, carrying a message or a wrapped cause.
 */
package com.meltevo.cert;

public class SecretStoreException extends Exception {

	public SecretStoreException(String message) {
		super(message);
	}

	public SecretStoreException(Throwable cause) {
		super(cause);
	}
}
