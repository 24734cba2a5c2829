package com.meltevo.pkcs7;

import com.meltevo.cert.PfxStore;

import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * CMS (PKCS#7) SignedData: signing with a pfx store, reading and verifying.
 */
public class PKCS7SignUtil {

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** The BC provider's name, registered once when this class loads. */
	static String provider() {
		return "BC";
	}

	/**
	 * SignedData with data encapsulated and the signer certificate included; the signer is
	 * identified by issuer and serial number.
	 */
	public static byte[] createSign(PfxStore store, byte data[]) throws PKCS7Exception {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSigner(store.getPrivateKey(), store.getCertificate(), CMSSignedDataGenerator.DIGEST_SHA256);
			gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Collections.singletonList(store.getCertificate()))));
			return gen.generate(new CMSProcessableByteArray(data), true, provider()).getEncoded();
		} catch (Exception e) {
			throw new PKCS7Exception(e);
		}
	}

	/**
	 * The signers' certificates, in signer order, as the JDK's own X509Certificate objects so that
	 * they compare with certificates read by X509CertParser.
	 */
	public static X509Certificate[] getSignCerts(byte signed[]) throws PKCS7Exception {
		try {
			return signCerts(new CMSSignedData(signed));
		} catch (Exception e) {
			throw new PKCS7Exception(e);
		}
	}

	private static X509Certificate[] signCerts(CMSSignedData sdata) throws Exception {
		CertStore certs = sdata.getCertificatesAndCRLs("Collection", "SUN");
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		for (Object o : sdata.getSignerInfos().getSigners()) {
			SignerInformation signer = (SignerInformation) o;
			result.add((X509Certificate) certs.getCertificates(signer.getSID()).iterator().next());
		}
		return result.toArray(new X509Certificate[0]);
	}

	/**
	 * True when every signer's signature checks with its certificate. oriData null means the
	 * encapsulated content, else the detached content.
	 */
	public static boolean verifySign(byte signed[], byte oriData[]) throws PKCS7Exception {
		try {
			CMSSignedData sdata = oriData == null ? new CMSSignedData(signed)
					: new CMSSignedData(new CMSProcessableByteArray(oriData), signed);
			X509Certificate certs[] = signCerts(sdata);
			int i = 0;
			for (Object o : sdata.getSignerInfos().getSigners()) {
				if (!((SignerInformation) o).verify(certs[i++], provider())) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			throw new PKCS7Exception(e);
		}
	}

	/**
	 * The encapsulated content, or null when there is none.
	 */
	public static byte[] getOriData(byte signed[]) throws PKCS7Exception {
		try {
			CMSProcessable content = new CMSSignedData(signed).getSignedContent();
			return content == null ? null : (byte[]) content.getContent();
		} catch (Exception e) {
			throw new PKCS7Exception(e);
		}
	}
}
