/*
 * Tests FormParser's XPath text lookup on a settings file and on inline XML, where an index picks
 * among several matches.
 */
package com.meltevo.eseal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormParserTest {

	@Test
	public void readsTextByXpathFromAFileAndFromText() throws Exception {
		assertEquals("data/user.pfx", new FormParser(TestData.CONFIG).getTextByXpath("//root/pfxpath"));
		// The two-argument form takes the XML itself rather than a file path.
		FormParser parser = new FormParser("<a><b>one</b><b>two</b></a>", "");
		assertEquals("one", parser.getTextByXpath("//b"));
		assertEquals("two", parser.getTextByXpath("//b", 1));
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void indexPastTheLastMatchThrows() throws Exception {
		// There are two matches, at indexes 0 and 1, so index 2 is past the end.
		new FormParser("<a><b>one</b><b>two</b></a>", "").getTextByXpath("//b", 2);
	}
}
