package org.eclipse.swt.ole.win32;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Stand-in for SWT's OleAutomation on the ActiveX control EsealForm.MainForm.1, a Windows control
 * that can't be had here. It answers the control's RHZK_ methods from their arguments: the
 * signature data (Base64 of XML holding <stamp sheet=".." place=".." id=".." time=".."/>
 * elements), the template (Base64, not read), then the sheet id and the place id.
 */
public class OleAutomation {

	private static final List<String> METHODS = Arrays.asList("RHZK_base64Encode", "RHZK_getStampTime",
			"RHZK_getEsealID", "RHZK_deleteStamp", "RHZK_verifyFormStamp", "RHZK_getErrorCode",
			"RHZK_getErrorMsg");

	/** The last call's error code, 0 after success. */
	private int errorCode = 0;

	public OleAutomation(OleControlSite site) {
	}

	/**
	 * The dispatch id of the first name, or null when the control has no such method.
	 */
	public int[] getIDsOfNames(String[] names) {
		int id = METHODS.indexOf(names[0]);
		return id < 0 ? null : new int[] { id };
	}

	public Variant invoke(int id, Variant[] args) {
		// Like the OLE bridge, every argument is read before the call, so a null one fails here.
		for (Variant arg : args) {
			arg.getString();
		}
		String method = METHODS.get(id);
		if ("RHZK_getErrorCode".equals(method)) {
			return new Variant(this.errorCode);
		}
		if ("RHZK_getErrorMsg".equals(method)) {
			return new Variant(message(Integer.parseInt(args[0].getString())));
		}
		this.errorCode = 0;
		if ("RHZK_base64Encode".equals(method)) {
			return new Variant(Base64.getEncoder().encodeToString(args[0].getString().getBytes(StandardCharsets.UTF_8)));
		}
		Document doc;
		try {
			doc = DocumentHelper.parseText(new String(Base64.getDecoder().decode(args[0].getString()), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return fail(method, 1027);
		} catch (DocumentException e) {
			return fail(method, 1003);
		}
		for (Node node : doc.selectNodes("//stamp")) {
			Element stamp = (Element) node;
			if (args[2].getString().equals(stamp.attributeValue("sheet"))
					&& args[3].getString().equals(stamp.attributeValue("place"))) {
				if ("RHZK_getStampTime".equals(method)) {
					return new Variant(stamp.attributeValue("time", ""));
				}
				if ("RHZK_getEsealID".equals(method)) {
					return new Variant(stamp.attributeValue("id", ""));
				}
				if ("RHZK_deleteStamp".equals(method)) {
					stamp.detach();
					return new Variant(doc.asXML());
				}
				return new Variant("0");
			}
		}
		return fail(method, 1026);
	}

	/** Sets the error code; verify answers it as text, the other methods "". */
	private Variant fail(String method, int code) {
		this.errorCode = code;
		return new Variant("RHZK_verifyFormStamp".equals(method) ? String.valueOf(code) : "");
	}

	private static String message(int code) {
		switch (code) {
		case 0:
			return "success";
		case 1003:
			return "signature data is not XML";
		case 1026:
			return "no stamp at this sheet and place";
		case 1027:
			return "signature data is not Base64";
		default:
			return "";
		}
	}
}
