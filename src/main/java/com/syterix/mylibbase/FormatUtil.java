package com.syterix.mylibbase;

public class FormatUtil {
	private static final String DIGITS = "零一二三四五六七八九";
	private static final String NUMERALS = "零〇一二两三四五六七八九十百千万亿";

	/**
	 * Writes every run of Chinese numerals as Arabic digits and leaves the rest of the text as it
	 * is: "一分三十秒" gives "1分30秒", "一百零五" gives "105", and a run with no unit, read digit
	 * by digit, "二零二四年" gives "2024年". A null text is returned as is.
	 */
	public static String formatIntString(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int end = i;
			while (end < text.length() && NUMERALS.indexOf(text.charAt(end)) >= 0) {
				end++;
			}
			if (end == i) {
				sb.append(text.charAt(i++));
			} else {
				sb.append(toNumber(text.substring(i, end)));
				i = end;
			}
		}
		return sb.toString();
	}

	private static int digit(char c) {
		if (c == '〇') {
			return 0;
		}
		if (c == '两') {
			return 2;
		}
		return DIGITS.indexOf(c);
	}

	private static String toNumber(String run) {
		boolean hasUnit = false;
		for (char c : run.toCharArray()) {
			hasUnit |= digit(c) < 0;
		}
		if (!hasUnit) {
			StringBuilder sb = new StringBuilder();
			for (char c : run.toCharArray()) {
				sb.append(digit(c));
			}
			return sb.toString();
		}
		// yi holds the part up to the last 亿, wan the part up to the last 万 after it, section
		// the part below 万, number the digit waiting for its unit. A unit with no digit before
		// it counts once (十五 = 15).
		long yi = 0;
		long wan = 0;
		long section = 0;
		long number = 0;
		boolean pending = false;
		for (char c : run.toCharArray()) {
			int d = digit(c);
			if (d >= 0) {
				number = d;
				pending = true;
				continue;
			}
			long part = section + number;
			if (c == '亿') {
				yi = (yi + wan + (part == 0 && wan == 0 ? 1 : part)) * 100000000L;
				wan = 0;
				section = 0;
			} else if (c == '万') {
				wan = (part == 0 ? 1 : part) * 10000L;
				section = 0;
			} else {
				section += (pending ? number : 1) * (c == '十' ? 10 : c == '百' ? 100 : 1000);
			}
			number = 0;
			pending = false;
		}
		return String.valueOf(yi + wan + section + number);
	}
}
