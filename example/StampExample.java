import com.meltevo.cert.PfxStore;
import com.meltevo.eseal.FormParser;
import com.meltevo.eseal.StampInfo;
import com.meltevo.eseal.helper.StampHelper;
import com.meltevo.pkcs7.PKCS7SignUtil;

import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

/**
 * Example, run from the project's root with the verification server running (see README): signs
 * and verifies a text, envelopes and opens it, makes a stamp, reads its time and verifies it at the
 * server named in data/config.xml, printing what each step returned.
 */
public class StampExample {

	public static void main(String[] args) throws Exception {
		String config = "data/config.xml";
		StampHelper helper = new StampHelper();
		System.out.println("initConfig: " + helper.initConfig(config));

		String signed = helper.createSign("hello e-seal");
		System.out.println("createSign: " + signed);
		System.out.println("verifySign: " + helper.verifySign(signed));

		String envelope = helper.createEnvelope("secret text");
		System.out.println("createEnvelope: " + envelope);
		System.out.println("parseEnvelop: " + helper.parseEnvelop(envelope));

		FormParser settings = new FormParser(config);
		PfxStore store = new PfxStore(settings.getTextByXpath("//root/pfxpath"), settings.getTextByXpath("//root/pfxpass"));
		StampInfo info = new StampInfo();
		info.setOriMode(StampInfo.AttachMode);
		info.setOriData("form 1104".getBytes());
		info.setStampDate(new Date());
		info.setDerEseal(store.getCertificate().getEncoded());
		String stamp = new String(Base64.encode(PKCS7SignUtil.createSign(store, info.createStampOriData())));
		System.out.println("stamp: " + stamp);
		System.out.println("getStampTime: " + helper.getStampTime(stamp));
		System.out.println("verifyStamp: " + helper.verifyStamp(stamp, settings.getTextByXpath("//root/serverurl"), info.getOriData()));
	}
}
