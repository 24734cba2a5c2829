package com.meltevo.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks certificates against a set of trusted CA certificates.
 */
public class X509CertVerifier {

	private final List<X509Certificate> chain = new ArrayList<X509Certificate>();

	public void addChain(X509Certificate certs[]) {
		this.chain.addAll(Arrays.asList(certs));
	}

	/**
	 * 0 when cert is one of the trusted certificates or is signed by one of them, 1 otherwise.
	 */
	public int verifyCertTrust(X509Certificate cert) {
		for (X509Certificate ca : this.chain) {
			if (ca.equals(cert)) {
				return 0;
			}
			if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				try {
					cert.verify(ca.getPublicKey());
					return 0;
				} catch (Exception e) {
					// not signed by this one
				}
			}
		}
		return 1;
	}

	/**
	 * 0 when now lies within the certificate's validity, 1 otherwise.
	 */
	public static int verifyCertValidity(X509Certificate cert) {
		try {
			cert.checkValidity();
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}
}
