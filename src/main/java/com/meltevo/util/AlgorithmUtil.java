/*
 * Returns the SHA-1 digest of a byte array.
 */
package com.meltevo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public class AlgorithmUtil {

	/**
	 * SHA-1 digest of data, 20 bytes.
	 */
	public static byte[] disestSHA1(byte data[]) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must support SHA-1, so the failed lookup is rethrown unchecked rather
			// than declared.
			throw new IllegalStateException(e);
		}
	}
}
