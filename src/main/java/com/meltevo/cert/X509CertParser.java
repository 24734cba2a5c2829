package com.meltevo.cert;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Reads X.509 certificates from a file.
 */
public class X509CertParser {

	/**
	 * Every certificate in the file, DER or PEM. A file that can't be read is an IOException,
	 * content that holds no certificate an X509CertException.
	 */
	public static X509Certificate[] parseDerCertFile(String path) throws IOException, X509CertException {
		try (FileInputStream in = new FileInputStream(path)) {
			Collection<? extends java.security.cert.Certificate> certs = CertificateFactory
					.getInstance("X.509").generateCertificates(in);
			if (certs.isEmpty()) {
				throw new X509CertException("no certificate in " + path);
			}
			return certs.toArray(new X509Certificate[0]);
		} catch (CertificateException e) {
			throw new X509CertException(e);
		}
	}
}
