/*
 * XPath fragments. StampHttpVerifier joins SEPARATE_SYMBOL, ERORR_CODE and FUNCTION_TEXT into
 * //verify_response/body/stamps/stamp/code/text(). The others are paths under a root element.
 */
package com.meltevo.eseal;

public class Xml2XPathConstants {
	public static final String SEPARATE_SYMBOL = "//";
	public static final String FUNCTION_TEXT = "/text()";
	public static final String CA_PATH = "root/capath";
	public static final String PFX_PATH = "root/pfxpath";
	public static final String PFX_PASS = "root/pfxpass";
	public static final String REMOTE_CERTPATH = "root/remotecertpath";
	public static final String SERVER_URL = "root/serverurl";
	public static final String ERORR_CODE = "verify_response/body/stamps/stamp/code";
}
