/*
 * Formats dates through DatesUtils and parses text into a Date with the caller's pattern under the
 * China locale. A parse failure is logged and returns null.
 */
package com.obvonix.xiaoyuantong.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyDateUtils {

	public static String getFormattedString(Date date) {
		return DatesUtils.formatDatetime(date);
	}

	/**
	 * Parses the text with the pattern; null when it does not match.
	 */
	public static Date getFormatDate(String text, String pattern) {
		try {
			// A new formatter is built on every call, so no SimpleDateFormat instance is shared
			// between callers.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
		} catch (ParseException e) {
			Log.t("MyDateUtils", e);
			return null;
		}
	}
}
