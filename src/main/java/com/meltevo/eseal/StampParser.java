/*
 * Decodes a DER PKCS#7 SignedData stamp into a StampInfo. It checks both content types, finds the
 * eseal certificate by an organizational-unit value and the signer certificate by issuer and
 * serial number, and splits the encapsulated content into mode, original data, time and eseal
 * digest. It keeps the first signer's signature bytes. parse replaces sinfo on each call, so after
 * an exception getStampInfo returns a partly filled object. The static parsePkcs7 methods use a
 * new parser per call.
 */
package com.meltevo.eseal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.util.encoders.Base64;
import com.meltevo.util.AlgorithmUtil;
import com.meltevo.util.TimeUtil;

import java.util.ArrayList;
import java.util.Vector;

public class StampParser {


	/**
	 * This is null until parse is first called.
	 */
	private StampInfo sinfo;


	public StampParser() {
	}

	public StampInfo getStampInfo() {
		return this.sinfo;
	}

	public void parse(byte[] derP7Stamp) throws StampParserException {

		this.sinfo = new StampInfo();


		ContentInfo cinfo = null;
		try {
			cinfo = ContentInfo.getInstance(new ASN1InputStream(derP7Stamp)
					.readObject());
		} catch (Exception exp) {
			// Any decoding failure, including truncated DER, is rethrown as StampParserException.
			throw new StampParserException(exp);
		}

		// Signed Data
		if (!(cinfo.getContentType()).equals(CMSObjectIdentifiers.signedData)) {
			throw new StampParserException(
					(new StringBuilder("illegal content type "))
							.append(cinfo.getContentType().getId()).toString());
		}


		SignedData sdata = SignedData.getInstance(cinfo.getContent());
		ContentInfo encapContent = sdata.getEncapContentInfo();

		if (!(encapContent.getContentType())
				.equals(CMSObjectIdentifiers.data)) {
			throw new StampParserException(
					(new StringBuilder(
							"illegal encapture content type "))
							.append(encapContent.getContentType().getId())
							.toString());
		}

		ASN1OctetString octets = ASN1OctetString.getInstance(encapContent
				.getContent());
		byte encapContentData[] = null;
		// Without an octet string, content parsing is skipped, and the mode, date and original
		// data keep their initial values.
		if (octets != null) {
			encapContentData = octets.getOctets();
		}


		// The eseal certificate must be found first, because its digest is checked against the
		// last field of the content.
		if (!findEsealCert(sdata.getCertificates())) {
			throw new StampParserException(
					"no legal eseal cert in stamp data");
		}


		if (encapContentData != null) {
			parseContentData(encapContentData, AlgorithmUtil.disestSHA1(this.sinfo
					.getDerEseal()));
		}


		// Only the first SignerInfo is used.
		SignerInfo signer = SignerInfo.getInstance(sdata
				.getSignerInfos().getObjectAt(0));
		if (!findSignCert(sdata.getCertificates(), signer)) {
			throw new StampParserException(
					"no legal sign cert in stamp data");
		}
		this.sinfo.setSignedData(signer.getEncryptedDigest().getOctets());

	}

	/**
	 * The signer ID is read as issuer plus serial number, and the DER of the first certificate
	 * matching both is stored.
	 */
	protected boolean findSignCert(ASN1Set certs, SignerInfo signer) {
		IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(signer
				.getSID().getDERObject());

		for (int i = 0; i < certs.size(); i++) {
			X509CertificateStructure cert = X509CertificateStructure
					.getInstance(certs.getObjectAt(i));
			if (cert.getIssuer().equals(isn.getName())
					&& cert.getSerialNumber().equals(isn.getSerialNumber())) {
				this.sinfo.setDerSignCert(cert.getDEREncoded());
				return true;
			}
		}
		return false;

	}

	/**
	 * The first certificate whose subject OU values contain the literal is taken, so with several
	 * matches the order of the set decides.
	 */
	protected boolean findEsealCert(ASN1Set certs) {

		for (int i = 0; i < certs.size(); i++) {
			X509CertificateStructure cert = X509CertificateStructure
					.getInstance(certs.getObjectAt(i));
			Vector ous = cert.getSubject().getValues(
					X509ObjectIdentifiers.organizationalUnitName);
			if (ous.contains("koaliieseal")) {
				this.sinfo.setDerEseal(cert.getDEREncoded());
				return true;
			}
		}
		return false;

	}

	/**
	 * Splits at fixed offsets counted from both ends. For length 60: the mode is [1,2), the data
	 * is [3,8), the time is [9,38) and the digest is [39,59). At the minimum length of 55 the data
	 * slice is empty and is not added, so only three entries result and parseContentData rejects
	 * them.
	 */
	protected static ArrayList toByteArrayList(byte data[]) {
		int start = 0;
		int end = 0;

		ArrayList blist = new ArrayList();
		if (data == null || data.length == 0) {
			return blist;
		}
		// Only the length and the first and last bytes are checked; the inner separator positions
		// are assumed.
		if (data.length < 55 || 126 != data[0] || 126 != data[data.length - 1]) {
			return blist;
		}


		start = 1;
		end = 2;
		if (end > start) {
			int len = end - start;
			byte cont[] = new byte[len];
			for (int j = 0; j < len; j++) {
				cont[j] = data[start + j];
			}
			blist.add(cont);
		}


		start = 3;
		end = data.length - 52;
		if (end > start) {
			int len = end - start;
			byte cont[] = new byte[len];
			for (int j = 0; j < len; j++) {
				cont[j] = data[start + j];
			}
			blist.add(cont);
		}


		start = data.length - 51;
		end = data.length - 22;
		if (end > start) {
			int len = end - start;
			byte cont[] = new byte[len];
			for (int j = 0; j < len; j++) {
				cont[j] = data[start + j];
			}
			blist.add(cont);
		}


		start = data.length - 21;
		end = data.length - 1;
		if (end > start) {
			int len = end - start;
			byte cont[] = new byte[len];
			for (int j = 0; j < len; j++) {
				cont[j] = data[start + j];
			}
			blist.add(cont);
		}

		return blist;
	}

	protected void parseContentData(byte encapdata[], byte hashedEseal[]) throws StampParserException {
		ArrayList blist = toByteArrayList(encapdata);
		// A valid input yields exactly four entries, so size-3 below is the original-data entry at
		// index 1.
		if (blist.size() < 4) {
			throw new StampParserException(
					"illegal encap content data");
		}


		byte b[] = (byte[]) blist.get(0);
		if (1 != b.length) {
			throw new StampParserException(
					"illegal encap content data - mode");
		}
		if (48 == b[0]) {
			this.sinfo.setOriMode(StampInfo.DetachMode);
		} else if (49 == b[0]) {
			this.sinfo.setOriMode(StampInfo.AttachMode);
		} else {
			throw new StampParserException(
					"illegal encap content data - mode");
		}

		int size = blist.size();


		b = (byte[]) blist.get(size - 1);
		// Both the length and every byte must match the digest of the eseal certificate.
		if (hashedEseal.length != b.length) {
			throw new StampParserException(
					"illegal encap content data - hashed eseal");
		}
		for (int i = 0; i < b.length; i++) {
			if (b[i] != hashedEseal[i]) {
				throw new StampParserException(
						"illegal encap content data - hashed eseal");
			}
		}


		b = (byte[]) blist.get(size - 2);
		if (29 != b.length) {
			throw new StampParserException(
					"illegal encap content data - time");
		}
		try {
			this.sinfo.setStampDate(TimeUtil
					.gmtStringToDate(new String(b)));
		} catch (Exception exp) {
			throw new StampParserException(exp);
		}


		b = (byte[]) blist.get(size - 3);
		this.sinfo.setOriData(b);

	}

	public static StampInfo parsePkcs7(String b64P7Stamp) throws StampParserException {
		// The string's bytes come from the platform default charset and are base64-decoded before
		// DER parsing.
		return parsePkcs7(Base64.decode(b64P7Stamp.getBytes()));
	}

	public static StampInfo parsePkcs7(byte derP7Stamp[]) throws StampParserException {
		StampParser parser = new StampParser();
		parser.parse(derP7Stamp);
		return parser.getStampInfo();
	}
}
