/*
 * Tests ActiveXHelper's form stamp calls on signature data that holds one stamp, at sheet0/eseal0
 * with id ESEAL-7. It covers the time window in verifyFormStamp and the list form, which stops at
 * the first failure. It also covers the per-place queries, the error code and message, malformed
 * settings, and main. The control answers from the stamp's attributes and gives 1026 when no stamp
 * sits at the sheet and place.
 */
package com.meltevo.eseal.helper;

import static com.meltevo.eseal.TestData.CONFIG;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the stand-in control in stubs/ and the real SWT for GTK (under xvfb-run).
 */
public class ActiveXHelperTest {

	/**
	 * The template argument; none of the expected results here depend on its content.
	 */
	private static final String MODEL = "<form id=\"1104\"/>";

	private static ActiveXHelper helper;

	@BeforeClass
	public static void createControl() {
		helper = new ActiveXHelper();
	}

	@Before
	public void init() {
		assertEquals(0, helper.initConfig(CONFIG));
	}

	/**
	 * The same layout as Date.toString, zone name included, which the time check must parse.
	 */
	private static String time(Date date) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(date);
	}

	private static String data(String time) {
		// Signature XML holding a single stamp at sheet0/eseal0 with the given time text.
		return "<signatures><stamp sheet=\"sheet0\" place=\"eseal0\" id=\"ESEAL-7\" time=\"" + time + "\"/></signatures>";
	}

	@Test
	public void verifyFormStampPassesARecentStamp() {
		assertEquals(0, helper.verifyFormStamp(data(time(new Date())), MODEL, "sheet0", "eseal0", 300));
	}

	@Test
	public void verifyFormStampChecksTheStampTime() {
		String recent = data(time(new Date()));
		// 1,000,000 ms is about 16.7 minutes, beyond the 300-second window, so 1018; an
		// unparseable time gives 1016; a place with no stamp gives 1020 while the time is checked.
		assertEquals(1018, helper.verifyFormStamp(data(time(new Date(System.currentTimeMillis() - 1000000))), MODEL, "sheet0", "eseal0", 300));
		assertEquals(1016, helper.verifyFormStamp(data("yesterday"), MODEL, "sheet0", "eseal0", 300));
		assertEquals(1020, helper.verifyFormStamp(recent, MODEL, "sheet0", "eseal9", 300));
		// compTime 0 skips the time check and leaves the answer to the control
		assertEquals(0, helper.verifyFormStamp(data("yesterday"), MODEL, "sheet0", "eseal0", 0));
		// With no time check, the missing stamp reaches the control, which answers 1026.
		assertEquals(1026, helper.verifyFormStamp(recent, MODEL, "sheet0", "eseal9", 0));
	}

	@Test
	public void stampAtNoonIsNotReadAsMidnight() {
		// Yesterday at 12:30 local time; the allowance is its exact age plus 60 s, so reading the
		// hour as 00:30 would make the stamp 12 hours older and fail.
		Calendar noon = Calendar.getInstance();
		noon.add(Calendar.DAY_OF_MONTH, -1);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 30);
		long age = (System.currentTimeMillis() - noon.getTimeInMillis()) / 1000;
		assertEquals(0, helper.verifyFormStamp(data(time(noon.getTime())), MODEL, "sheet0", "eseal0", age + 60));
	}

	@Test
	public void verifyFormStampListStopsAtTheFirstFailure() {
		String data = data(time(new Date()));
		// An empty list gives 1017, and so does an entry without a place.
		assertEquals(1017, helper.verifyFormStamp(data, MODEL, new ArrayList<String>(), 0));
		assertEquals(1017, helper.verifyFormStamp(data, MODEL, Arrays.asList("sheet0"), 0));
		// The first entry finds no stamp, so its 1026 is returned and the second entry is not
		// checked.
		assertEquals(1026, helper.verifyFormStamp(data, MODEL, Arrays.asList("sheet0,eseal9", "sheet0,eseal0"), 0));
		// A third comma-separated field, here the stamp's own id, is accepted too.
		assertEquals(0, helper.verifyFormStamp(data, MODEL, Arrays.asList("sheet0,eseal0,ESEAL-7", "sheet0,eseal0"), 300));
	}

	@Test
	public void formStampQueriesAnswerForTheSheetAndPlace() {
		String data = data("Thu Dec 17 09:30:00 GMT 2026");
		assertEquals("ESEAL-7", helper.getEsealID(data, MODEL, "sheet0", "eseal0"));
		assertEquals("Thu Dec 17 09:30:00 GMT 2026", helper.getStampTime(data, MODEL, "sheet0", "eseal0"));
		String cleaned = helper.cleanFormStamp(data, MODEL, "sheet0", "eseal0");
		// Once cleanFormStamp removes the stamp, its time reads back as empty.
		assertEquals("", helper.getStampTime(cleaned, MODEL, "sheet0", "eseal0"));
		// An unknown sheet gives an empty id.
		assertEquals("", helper.getEsealID(data, MODEL, "sheet1", "eseal0"));
		// getBase64String gives plain Base64 of the UTF-8 bytes.
		assertEquals(Base64.getEncoder().encodeToString(MODEL.getBytes(StandardCharsets.UTF_8)), helper.getBase64String(MODEL));
	}

	@Test
	public void errorCodeAndMessageComeFromTheControl() {
		// The control keeps the code of its last call: 1026 after a miss, 0 after the next
		// successful call.
		helper.getEsealID(data("now"), MODEL, "sheet1", "eseal0");
		assertEquals(1026, helper.getErrorCode());
		assertEquals("no stamp at this sheet and place", helper.getErrorMsg(1026));
		helper.getEsealID(data("now"), MODEL, "sheet0", "eseal0");
		assertEquals(0, helper.getErrorCode());
	}

	@Test
	public void initConfigRejectsMalformedSettings() {
		// A certificate file is not an XML settings file, so 1003.
		assertEquals(1003, helper.initConfig("data/ca.cer"));
	}

	@Test
	public void mainRunsOnTheSampleData() {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stderr is captured, and restored in finally, so the test can check that main prints
		// nothing to it.
		System.setErr(new PrintStream(printed));
		try {
			ActiveXHelper.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
	}
}
