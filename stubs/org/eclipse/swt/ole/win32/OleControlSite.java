package org.eclipse.swt.ole.win32;

import org.eclipse.swt.SWTException;

/**
 * Stand-in for SWT's OleControlSite, which exists only on Windows. It knows one control,
 * EsealForm.MainForm.1, answered by the stand-in OleAutomation; any other ProgID fails as an
 * unregistered class does.
 */
public class OleControlSite {

	public OleControlSite(OleFrame frame, int style, String progId) {
		if (!"EsealForm.MainForm.1".equals(progId)) {
			throw new SWTException("Class ID not found in registry: " + progId);
		}
	}
}
