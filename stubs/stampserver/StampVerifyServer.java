package stampserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the stamp verification server, which can't be had here. A small HTTP server on
 * this machine's loopback address, at the port given as its argument. It reads the posted
 * verify_request, Base64-decodes its stampdata, checks the CMS signature (the encapsulated
 * content, or the request's data text when the stamp is detached) and answers code 0 when the
 * signature holds, 100 when the request or its stamp data can't be read, 200 when the signature
 * fails.
 */
public class StampVerifyServer {

	private static final Provider BC = new BouncyCastleProvider();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("stamp verification stand-in listening on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] reply = ("<verify_response><body><stamps><stamp><code>" + verify(exchange.getRequestBody().readAllBytes())
					+ "</code></stamp></stamps></body></verify_response>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return server;
	}

	static int verify(byte[] request) {
		CMSSignedData signed;
		try {
			Element stamp = (Element) DocumentHelper.parseText(new String(request, StandardCharsets.UTF_8))
					.selectSingleNode("//stamp");
			byte[] der = Base64.decode(stamp.elementText("stampdata"));
			signed = new CMSSignedData(der);
			String data = stamp.elementText("data");
			if (signed.getSignedContent() == null && !data.isEmpty()) {
				signed = new CMSSignedData(new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), der);
			}
		} catch (Exception e) {
			return 100;
		}
		try {
			CertStore certs = signed.getCertificatesAndCRLs("Collection", BC);
			for (Object o : signed.getSignerInfos().getSigners()) {
				SignerInformation signer = (SignerInformation) o;
				X509Certificate cert = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();
				if (!signer.verify(cert, BC)) {
					return 200;
				}
			}
			return 0;
		} catch (Exception e) {
			return 200;
		}
	}
}
