/*
 * Tests StampParser.parsePkcs7 on stamps signed with the sample user key. It checks that the mode,
 * text, date and certificates read back, and how a mode value maps to detached or attached. It
 * also checks that each kind of bad stamp is rejected with a StampParserException whose message
 * holds a given phrase.
 */
package com.meltevo.eseal;

import static com.meltevo.eseal.TestData.content;
import static com.meltevo.eseal.TestData.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltevo.cert.PfxStore;
import com.meltevo.pkcs7.PKCS7EnvelopUtil;
import com.meltevo.pkcs7.PKCS7SignUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Test;

public class StampParserTest {

	/**
	 * The test passes only when parsing throws and the message contains the phrase; a stamp that
	 * is accepted fails it.
	 */
	private static void assertRejected(String message, byte der[]) {
		try {
			StampParser.parsePkcs7(der);
			fail("accepted: " + message);
		} catch (StampParserException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void parsePkcs7ReadsBackTheStampContent() throws Exception {
		// Whole seconds are used, since the stamp date must compare equal to this value.
		Date date = TestData.now();
		StampInfo info = StampParser.parsePkcs7(TestData.stamp("form 1104", date));
		byte cert[] = user().getCertificate().getEncoded();
		assertEquals(StampInfo.AttachMode, info.getOriMode());
		assertEquals("form 1104", new String(info.getOriData()));
		assertEquals(date, info.getStampDate());
		assertArrayEquals(cert, info.getDerEseal());
		assertArrayEquals(cert, info.getDerSignCert());
		assertEquals(256, info.getSignedData().length);
	}

	@Test
	public void modeZeroIsDetachedAndAnyOtherAttached() throws Exception {
		PfxStore store = user();
		byte detached[] = PKCS7SignUtil.createSign(store, content(StampInfo.DetachMode, "form", new Date()));
		// -1 is neither mode constant; it parses as attached, as for every value other than zero.
		byte unset[] = PKCS7SignUtil.createSign(store, content(-1, "form", new Date()));
		assertEquals(StampInfo.DetachMode, StampParser.parsePkcs7(detached).getOriMode());
		assertEquals(StampInfo.AttachMode, StampParser.parsePkcs7(unset).getOriMode());
	}

	@Test
	public void parsePkcs7RejectsBadStamps() throws Exception {
		PfxStore store = user();
		byte good[] = content(StampInfo.AttachMode, "form 1104", new Date());
		// An EnvelopedData rather than a SignedData, so the content type is rejected.
		assertRejected("illegal content type",
				PKCS7EnvelopUtil.createEnvelop(store.getCertificate(), good));
		// Signed by the other key, which TestData describes as outside the configured CA and
		// without the eseal OU.
		assertRejected("no legal eseal cert",
				PKCS7SignUtil.createSign(new PfxStore(TestData.OTHER_PFX, TestData.PASS), good));

		StampInfo info = new StampInfo();
		info.setOriData("form 1104".getBytes());
		info.setStampDate(new Date());
		// The eseal certificate inside the content is the CA certificate, not the certificate of
		// the signing user key.
		info.setDerEseal(Files.readAllBytes(Paths.get("data/ca.cer")));
		assertRejected("hashed eseal", PKCS7SignUtil.createSign(store, info.createStampOriData()));

		byte mode[] = good.clone();
		mode[1] = '2';
		assertRejected("mode", PKCS7SignUtil.createSign(store, mode));
		// Inserts a space before the '~' that follows the date, so the date field no longer
		// parses; ISO-8859-1 keeps every other byte unchanged.
		byte time[] = new String(good, StandardCharsets.ISO_8859_1).replace(" GMT~", " GMT ~")
				.getBytes(StandardCharsets.ISO_8859_1);
		assertRejected("Unparseable date", PKCS7SignUtil.createSign(store, time));
		// Empty text leaves the stamp content with no data.
		assertRejected("illegal encap content data",
				PKCS7SignUtil.createSign(store, content(StampInfo.AttachMode, "", new Date())));
	}
}
