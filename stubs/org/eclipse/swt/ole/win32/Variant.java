package org.eclipse.swt.ole.win32;

/**
 * Stand-in for SWT's OLE Variant, which exists only on Windows: a value passed to and returned by
 * the stand-in control (see OleAutomation), kept as text.
 */
public final class Variant {

	private final String value;

	public Variant(String value) {
		this.value = value;
	}

	public Variant(int value) {
		this.value = String.valueOf(value);
	}

	public String getString() {
		return this.value;
	}
}
