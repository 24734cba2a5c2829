/*
 * Tests stamp verification over HTTP against a server started in-process. A good stamp gives 0
 * through StampHelper and through StampHttpVerifier, and an altered stamp gives 4200. A server
 * that can't be reached gives 4000, and an HTTP error gives 4000 plus its status. The last test
 * runs the example in its own process.
 */
package com.meltevo.eseal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltevo.eseal.helper.StampHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stampserver.StampVerifyServer;

public class StampHttpVerifierTest {

	private static HttpServer server;

	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and the URL is built from the port actually
		// bound.
		server = StampVerifyServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void goodStampVerifiesAtTheServer() throws Exception {
		String stamp = TestData.stamp("form 1104", new Date());
		assertEquals(0, new StampHelper().verifyStamp(stamp, url, "form 1104".getBytes()));
		StampInfo info = StampParser.parsePkcs7(stamp);
		info.setP7data(stamp);
		assertEquals(0, new StampHttpVerifier("127.0.0.1", server.getAddress().getPort()).verify(info));
	}

	@Test
	public void tamperedStampFailsAtTheServer() throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so the DER can be edited as text and
		// rebuilt byte for byte.
		String der = new String(Base64.decode(TestData.stamp("form 1104", new Date())), StandardCharsets.ISO_8859_1);
		// "1104" and "1105" have the same length, so the DER length fields still hold; the signed
		// text changes while the signature does not, so verification returns 4200.
		String tampered = TestData.base64(der.replace("form 1104", "form 1105").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(4200, new StampHelper().verifyStamp(tampered, url, "form 1105".getBytes()));
	}

	@Test
	public void unreachableServerAndHttpErrorsAreShiftedBy4000() throws Exception {
		String stamp = TestData.stamp("form 1104", new Date());
		int free;
		// Binding port 0 and then closing the socket leaves a port with no listener, so the
		// connection is refused and 4000 comes back.
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		assertEquals(4000, new StampHelper().verifyStamp(stamp, "http://127.0.0.1:" + free, null));

		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			// Length -1 sends no body, and status 503 comes back from the helper as 4000 + 503 =
			// 4503.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		failing.start();
		try {
			assertEquals(4503, new StampHelper().verifyStamp(stamp, "http://127.0.0.1:" + failing.getAddress().getPort(), null));
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void examplePrintsEachStep() throws Exception {
		// The example takes its server URL from data/config.xml, so this server must listen on
		// that URL's port.
		HttpServer configured = StampVerifyServer.start(new URL(new FormParser(TestData.CONFIG).getTextByXpath("//root/serverurl")).getPort());
		try {
			// Runs the source file with this JVM's java launcher and the test class path; stderr
			// is merged so that any failure output appears in the assertion messages.
			Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "example/StampExample.java").redirectErrorStream(true).start();
			String out = new String(run.getInputStream().readAllBytes());
			assertEquals(out, 0, run.waitFor());
			assertTrue(out, out.contains("verifySign: hello e-seal"));
			assertTrue(out, out.contains("parseEnvelop: secret text"));
			assertTrue(out, out.contains("verifyStamp: 0"));
		} finally {
			configured.stop(0);
		}
	}
}
