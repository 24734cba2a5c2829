/*
 * Tests StampHelper end to end with the sample settings. It covers signing and verifying text,
 * initConfig failures with settings files written to a temporary folder, and signing with a given
 * key. It also covers signer certificates, envelopes, stamp time and error messages. Failing calls
 * return null and leave their code in getErrorCode, which assertFails checks.
 */
package com.meltevo.eseal.helper;

import static com.meltevo.eseal.TestData.CONFIG;
import static com.meltevo.eseal.TestData.OTHER_PFX;
import static com.meltevo.eseal.TestData.PASS;
import static com.meltevo.eseal.TestData.base64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.meltevo.cert.PfxStore;
import com.meltevo.eseal.TestData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StampHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test gets a new helper, because JUnit creates a fresh instance for each test method.
	 */
	private final StampHelper helper = new StampHelper();

	/**
	 * Writes a settings file that names the CA, the pfx, the password and the remote certificate;
	 * the server URL is fixed to port 1 and is not used by these tests.
	 */
	private String config(String ca, String pfx, String pass, String remote) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<root><capath>" + ca + "</capath><pfxpath>" + pfx + "</pfxpath><pfxpass>" + pass
				+ "</pfxpass><remotecertpath>" + remote + "</remotecertpath><serverurl>http://127.0.0.1:1</serverurl></root>")
				.getBytes());
		return f.getPath();
	}

	private void assertFails(int code, Object result) {
		assertNull(result);
		assertEquals(code, helper.getErrorCode());
	}

	@Test
	public void signedTextVerifiesBackToItself() {
		assertEquals(0, helper.initConfig(CONFIG));
		assertEquals("form 1104", helper.verifySign(helper.createSign("form 1104")));
		assertEquals(0, helper.getErrorCode());
	}

	@Test
	public void initConfigAnswersEachFailure() throws Exception {
		// A null path and an empty path both return 0.
		assertEquals(0, helper.initConfig(null));
		assertEquals(0, helper.initConfig(""));
		// Each setting then fails in turn: a wrong pfx password gives 1004, a missing CA file
		// 1002, and the settings file given as the CA 1005; the last code also stays in
		// getErrorCode.
		assertEquals(1003, helper.initConfig("data/ca.cer"));
		assertEquals(1004, helper.initConfig(config("data/ca.cer", "data/user.pfx", "wrong", "data/user.cer")));
		assertEquals(1002, helper.initConfig(config("data/missing.cer", "data/user.pfx", PASS, "data/user.cer")));
		assertEquals(1005, helper.initConfig(config(CONFIG, "data/user.pfx", PASS, "data/user.cer")));
		assertEquals(1005, helper.getErrorCode());
	}

	@Test
	public void createSignRejectsEmptyText() {
		helper.initConfig(CONFIG);
		assertFails(1017, helper.createSign(""));
	}

	@Test
	public void createSignWithAGivenKeyKeepsThatKey() throws Exception {
		helper.initConfig(CONFIG);
		// A wrong password gives 1004; with the right one the helper keeps that key, so the next
		// createSign without a key still signs with it.
		assertFails(1004, helper.createSign(OTHER_PFX, "wrong", "text"));
		assertNotNull(helper.createSign(OTHER_PFX, PASS, "text"));
		String signed = helper.createSign("later text");
		assertEquals(base64(new PfxStore(OTHER_PFX, PASS).getCertificate().getEncoded()), helper.getSignCert(signed));
		// the other key is not under the configured CA
		assertFails(1007, helper.verifySign(signed));
	}

	@Test
	public void verifySignRejectsBadInput() throws Exception {
		helper.initConfig(CONFIG);
		String signed = helper.createSign("text");
		// Empty input gives 1017, "abc" is not Base64 so 1027, and Base64 that is not CMS gives
		// 1006.
		assertFails(1017, helper.verifySign(""));
		assertFails(1027, helper.verifySign("abc"));
		assertFails(1006, helper.verifySign(base64("not signed".getBytes())));
		// a signature that does not check: its last byte, before the closing zero octets, is changed
		byte der[] = Base64.decode(signed);
		int last = der.length - 1;
		while (0 == der[last])
			last--;
		// Flipping the low bit leaves the DER parseable, so the failure is the signature check
		// itself, 1029.
		der[last] ^= 1;
		assertFails(1029, helper.verifySign(base64(der)));
		// the signer is trusted but is not the remote certificate bound to the stamp
		helper.initConfig(config("data/ca.cer", "data/user.pfx", PASS, "data/ca.cer"));
		assertFails(1019, helper.verifySign(signed));
	}

	@Test
	public void getSignCertGivesTheSignerCertificate() throws Exception {
		helper.initConfig(CONFIG);
		// The signer certificate comes back as Base64 of the same DER bytes as data/user.cer.
		assertEquals(base64(Files.readAllBytes(Paths.get("data/user.cer"))), helper.getSignCert(helper.createSign("text")));
		assertFails(1006, helper.getSignCert(base64("not signed".getBytes())));
	}

	@Test
	public void envelopeOpensOnlyWithTheConfiguredKey() {
		helper.initConfig(CONFIG);
		String envelope = helper.createEnvelope("secret text");
		assertEquals("secret text", helper.parseEnvelop(envelope));
		assertFails(1017, helper.createEnvelope(""));
		// A SignedData is not an envelope, so 1006; after the switch to the other key, the old
		// envelope no longer opens, also 1006.
		assertFails(1006, helper.parseEnvelop(helper.createSign("not an envelope")));
		helper.createSign(OTHER_PFX, PASS, "switch to the other key");
		assertFails(1006, helper.parseEnvelop(envelope));
	}

	@Test
	public void getStampTimeReadsTheStampDate() throws Exception {
		helper.initConfig(CONFIG);
		Date date = TestData.now();
		assertEquals(date, helper.getStampTime(TestData.stamp("form 1104", date)));
		// A plain signature holds no stamp content, so 1012.
		assertFails(1012, helper.getStampTime(helper.createSign("a signature, not a stamp")));
	}

	@Test
	public void errorMessagesComeFromTheTableThenFromRanges() {
		// Code 0 has no message, and 1017 and 1030 come from the table; 4203 falls in a range that
		// gives the VERIFYSIGN message, while 4050 and 9999 fall in none.
		assertNull(helper.getErrorMsg(0));
		assertEquals(StampHelperException.DATANULL, helper.getErrorMsg(1017));
		assertEquals(StampHelperException.CREATEENVELOPEERROR, helper.getErrorMsg(1030));
		assertEquals(StampHelperException.GETSIGNCERTERROR, helper.getErrorMsg(StampHelperException.ERROR_STAMP_CLIENT_GETSIGNCERT));
		assertEquals(StampHelperException.VERIFYSIGN, helper.getErrorMsg(4203));
		assertNull(helper.getErrorMsg(4050));
		assertNull(helper.getErrorMsg(9999));
	}
}
