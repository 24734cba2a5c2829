/*
 * Contract for stamp verification: takes PKCS#7 text and the original bytes and returns an int
 * result code.
 */
package com.meltevo.eseal;

public abstract class StampVerifier {

	public StampVerifier()
	{
	}

	public abstract int verify(String p7data, byte oriData[]);
}
