package com.syterix.mylibbase;

import java.nio.charset.StandardCharsets;

public class UrlDeal {
	private static final String UNRESERVED = "-_.!~*'()";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Encodes like JavaScript's encodeURIComponent: letters, digits and -_.!~*'() stay, every
	 * other character becomes the %XX escapes of its UTF-8 bytes. A null text gives "".
	 */
	public static String encodeURIComponent(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| UNRESERVED.indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
			}
		}
		return sb.toString();
	}
}
