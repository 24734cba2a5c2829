package com.meltevo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts dates to and from the 29-character GMT form, for example
 * "Thu, 17 Dec 2026 21:04:38 GMT".
 */
public class TimeUtil {

	private static SimpleDateFormat gmtFormat() {
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df;
	}

	public static String dateToGMTString(Date date) {
		return gmtFormat().format(date);
	}

	public static Date gmtStringToDate(String gmt) throws ParseException {
		return gmtFormat().parse(gmt);
	}
}
