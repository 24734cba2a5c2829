/*
 * Verifies a PKCS#7 stamp by POSTing an XML verify_request to an HTTP endpoint and reading an
 * integer code from the XML reply. Each verify call opens one connection to urlStr and writes the
 * request from createRequest. A status other than 200 is returned as the result; otherwise the
 * whole body goes to parseResponse, which reads the first stamp code element through FormParser.
 * Any exception during the exchange gives -1. The StampInfo variant puts the original data into
 * the request; the string variant leaves it empty.
 */
package com.meltevo.eseal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class StampHttpVerifier extends StampVerifier {

	/**
	 * This is the full endpoint URL; it is set once by a constructor and read by both verify
	 * methods.
	 */
	private String urlStr = null;

	public StampHttpVerifier(String url) {
		this.urlStr = url;
	}

	public StampHttpVerifier(String hostip, int port) {
		if (port > 0 && 80 != port) {
			this.urlStr = (new StringBuilder("http://")).append(hostip)
					.append(":").append(port).toString();
		} else {
			this.urlStr = (new StringBuilder("http://")).append(hostip)
					.toString();
		}
	}

	public int verify(StampInfo s) {
		int nret = 0;
		HttpURLConnection httpurlconnection = null;
		try {
			URL url = new URL(this.urlStr);
			httpurlconnection = (HttpURLConnection) url.openConnection();
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setRequestMethod("POST");
			httpurlconnection.getOutputStream().write(
					createRequest(s).getBytes("UTF-8"));
			httpurlconnection.getOutputStream().flush();
			httpurlconnection.getOutputStream().close();
			int code = httpurlconnection.getResponseCode();
			// An HTTP status such as 404 comes back in the same int as a parsed stamp code.
			if (200 != code) {
				httpurlconnection.disconnect();
				return code;
			}
			String result = "";
			// A read error is only printed, and whatever body was read, possibly "", still goes to
			// parseResponse. An empty body fails to parse, code stays null, and the
			// NumberFormatException that follows is caught below, giving -1.
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						httpurlconnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					result = (new StringBuilder(String.valueOf(result)))
							.append(line).append("\n").toString();
				}
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			nret = parseResponse(result);

		} catch (Exception e) {
			e.printStackTrace();
			nret = -1;
		} finally {
			// This runs on every path, including the early return of a non-200 status.
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
			}
		}

		return nret;

	}

	protected String createRequest(StampInfo s) {

		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element root = document.addElement("verify_request");
		root.addAttribute("version", "2");
		Element header = root.addElement("header");
		Element adapter = header.addElement("adapter");
		adapter.addText("");
		header.addElement("nonce");
		adapter.addText("");
		Element body = root.addElement("body");
		Element stamps = body.addElement("stamps");
		Element stamp = stamps.addElement("stamp");
		stamp.addAttribute("name", "");
		stamp.addAttribute("type", "pkcs7");
		Element stampid = stamp.addElement("stampid");
		stampid.addText("");
		Element data = stamp.addElement("data");
		data.addAttribute("type", "");
		try {
			// The original bytes are decoded as UTF-8 text into the data element. A null
			// getOriData throws here, inside verify's try, so verify returns -1.
			data.addText((new String(s.getOriData(), "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Element stampdata = stamp.addElement("stampdata");
		stampdata.addText(s.getP7data());

		// Every request is echoed to standard output.
		System.out.println(document.asXML());
		return document.asXML();

	}

	protected int parseResponse(String resp) {
		String code = null;
		try {
			Document docXml = FormParser.parseText(resp);
			// The parsed document is serialized and parsed again so that FormParser's XPath lookup
			// can run on it.
			FormParser formParser = new FormParser(docXml.asXML(), "");
			// The path resolves to //verify_response/body/stamps/stamp/code/text(), taking the
			// first match anywhere in the reply. If there is no match, a NullPointerException
			// propagates out to verify, which returns -1.
			code = formParser
					.getTextByXpath(Xml2XPathConstants.SEPARATE_SYMBOL
							+ Xml2XPathConstants.ERORR_CODE
							+ Xml2XPathConstants.FUNCTION_TEXT);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		// If parsing failed, code is null and parseInt throws NumberFormatException. Non-numeric
		// text throws the same way.
		return Integer.parseInt(code);

	}

	@Override
	public int verify(String p7data, byte[] oriData) {
		int nret = 0;
		HttpURLConnection httpurlconnection = null;
		try {
			URL url = new URL(this.urlStr);
			httpurlconnection = (HttpURLConnection) url.openConnection();
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setRequestMethod("POST");
			// getBytes() here uses the platform default charset, while the document declares
			// UTF-8.
			httpurlconnection.getOutputStream().write(
					createRequest(p7data, oriData).getBytes());
			httpurlconnection.getOutputStream().flush();
			httpurlconnection.getOutputStream().close();
			int code = httpurlconnection.getResponseCode();
			if (200 != code) {
				httpurlconnection.disconnect();
				return code;
			}
			String result = "";
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						httpurlconnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					result = (new StringBuilder(String.valueOf(result)))
							.append(line).append("\n").toString();
				}
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			nret = parseResponse(result);

		} catch (Exception e) {
			e.printStackTrace();
			nret = -1;
		} finally {
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
			}
		}

		return nret;

	}

	/**
	 * The structure is the same as the StampInfo variant, but the data element is left empty and
	 * only the PKCS#7 text is sent.
	 */
	protected String createRequest(String p7data, byte[] oriData) {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element root = document.addElement("verify_request");
		root.addAttribute("version", "2");
		Element header = root.addElement("header");
		Element adapter = header.addElement("adapter");
		adapter.addText("");
		header.addElement("nonce");
		adapter.addText("");
		Element body = root.addElement("body");
		Element stamps = body.addElement("stamps");
		Element stamp = stamps.addElement("stamp");
		stamp.addAttribute("name", "");
		stamp.addAttribute("type", "pkcs7");
		Element stampid = stamp.addElement("stampid");
		stampid.addText("");
		Element data = stamp.addElement("data");
		data.addAttribute("type", "");
		data.addText("");
		Element stampdata = stamp.addElement("stampdata");
		stampdata.addText(p7data);
		return document.asXML();
	}
}
