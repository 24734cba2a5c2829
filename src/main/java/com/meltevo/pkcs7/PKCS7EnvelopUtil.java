package com.meltevo.pkcs7;

import com.meltevo.cert.PfxStore;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;

/**
 * CMS (PKCS#7) EnvelopedData to and from an RSA certificate.
 */
public class PKCS7EnvelopUtil {

	public static byte[] createEnvelop(X509Certificate cert, byte data[]) throws PKCS7Exception {
		try {
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addKeyTransRecipient(cert);
			return gen.generate(new CMSProcessableByteArray(data), CMSEnvelopedDataGenerator.AES128_CBC,
					PKCS7SignUtil.provider()).getEncoded();
		} catch (Exception e) {
			throw new PKCS7Exception(e);
		}
	}

	/**
	 * Opens the envelope with the store's private key; an envelope not made for the store's
	 * certificate is a PKCS7Exception.
	 */
	public static byte[] parseEnvelop(PfxStore store, byte envelop[]) throws PKCS7Exception {
		try {
			for (Object o : new CMSEnvelopedData(envelop).getRecipientInfos().getRecipients()) {
				RecipientInformation recipient = (RecipientInformation) o;
				if (recipient.getRID().match(store.getCertificate())) {
					return recipient.getContent(store.getPrivateKey(), PKCS7SignUtil.provider());
				}
			}
		} catch (Exception e) {
			throw new PKCS7Exception(e);
		}
		throw new PKCS7Exception("envelope is not for this key");
	}
}
