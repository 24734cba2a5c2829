/*
 * Loads a PKCS#12 file and keeps the private key and certificate of the first alias the KeyStore
 * enumerates as a key entry, which the getters then hand out. One password opens both the store
 * and the key. Any load failure, such as a missing file or a wrong password, is wrapped in
 * SecretStoreException.
 */
package com.meltevo.cert;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Private key and certificate of the first key entry in a PKCS#12 (pfx) file.
 */
public class PfxStore {

	private PrivateKey privateKey;

	private X509Certificate certificate;

	public PfxStore(String pfxPath, String password) throws SecretStoreException {
		try (FileInputStream in = new FileInputStream(pfxPath)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password.toCharArray());
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (ks.isKeyEntry(alias)) {
					this.privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
					this.certificate = (X509Certificate) ks.getCertificate(alias);
					return;
				}
			}
		} catch (Exception e) {
			throw new SecretStoreException(e);
		}
		// Reached only when the loop finds no key entry, an empty store included.
		throw new SecretStoreException("no key entry in " + pfxPath);
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}
}
