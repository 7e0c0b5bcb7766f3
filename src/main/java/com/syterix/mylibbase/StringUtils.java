package com.syterix.mylibbase;

public class StringUtils {
	/** Joins the parts with sep between them; a null part is written as "". */
	public static String join(String[] parts, String sep) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				if (i > 0 && sep != null) {
					sb.append(sep);
				}
				if (parts[i] != null) {
					sb.append(parts[i]);
				}
			}
		}
		return sb.toString();
	}
}
