package com.elvoria.messenger.util;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsActions {
	/**
	 * \w also covers digits and x, so named, decimal and hex entities all match.
	 */
	private static final Pattern ENTITY = Pattern.compile("&#?\\w+;");

	/**
	 * Converts density-independent pixels to pixels for the dpi in Info, e.g. 10 at 240 dpi is 15.
	 */
	public static int getDip(int dip) {
		// Float division keeps fractions until rounding: 5 at 120 dpi is 3.75, which becomes 4.
		return Math.round(dip * Info.getDpi() / 160f);
	}

	/**
	 * Turns the API's "<br>" into line breaks and decodes HTML entities such as &amp;quot;; the rest
	 * of the text stays as it is.
	 */
	public static String prepareMessageBody(String body) {
		if (body == null)
			return "";
		// Only the exact lowercase "<br>" becomes a line break.
		Matcher m = ENTITY.matcher(body.replace("<br>", "\n"));
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(Html.fromHtml(m.group()).toString()));
		m.appendTail(sb);
		return sb.toString();
	}
}
