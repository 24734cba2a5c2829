package com.meltevo.eseal;

import com.meltevo.cert.PfxStore;
import com.meltevo.pkcs7.PKCS7SignUtil;

import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

/**
 * Test helper: the sample settings, the key stores, and stamps signed with them.
 */
public class TestData {

	public static final String CONFIG = "data/config.xml";

	public static final String PASS = "123456";

	/** A self-signed key outside the configured CA, without the eseal OU. */
	public static final String OTHER_PFX = "src/test/resources/other.pfx";

	public static PfxStore user() throws Exception {
		return new PfxStore("data/user.pfx", PASS);
	}

	/** Stamp content for text, dated date, with the user's certificate as eseal. */
	public static byte[] content(int mode, String text, Date date) throws Exception {
		StampInfo info = new StampInfo();
		info.setOriMode(mode);
		info.setOriData(text.getBytes());
		info.setStampDate(date);
		info.setDerEseal(user().getCertificate().getEncoded());
		return info.createStampOriData();
	}

	public static String base64(byte data[]) {
		return new String(Base64.encode(data));
	}

	/** A Base64 stamp: the content signed with the user's key. */
	public static String stamp(String text, Date date) throws Exception {
		return base64(PKCS7SignUtil.createSign(user(), content(StampInfo.AttachMode, text, date)));
	}

	/** Now, to the second, as stamps keep it. */
	public static Date now() {
		return new Date(System.currentTimeMillis() / 1000 * 1000);
	}
}
