/*
 * Converts Chinese text to pinyin strings, using the first reading that jpinyin's PinyinHelper
 * returns for each character. Each method walks the input one char at a time. Chars outside the
 * Unicode blocks tested by isChinese are copied through, and the rest become initials or full
 * syllables. The fuzzy variants rewrite syllables with the regex tables so that pairs such as zh/z
 * or n/l match each other. pinyin2chinese maps a match in getFullPinyin output back to the source
 * characters.
 */
package com.syterix.mylibpinyin;

import android.text.TextUtils;

import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.lang.Character.UnicodeBlock;

public class Pinyin4j {
	public enum Mode {
		INITIAL, FULL
	}
	
	/** 前后鼻音等模糊音处理 */
	private static String[] fuzzy_Syllables = { "(^wang|^huang)", "(^zh|^z)", "(^ch|^c)", "(^sh|^s)", "(^n|^l)", "(^l|^r)", "(ang|an)", "(eng|en)", "(ing|in)", "(^f|^h)" };
	
	private static String[] acronym_Fuzzy_Syllables = { "(^wang|^huang)", "(^n|^l)", "(^l|^r)", "(^f|^h)" };
	
	/**
	 * 获得汉字字符串的拼音 非汉字字符转为大写；含拼音时返回格式：拼音|原字符串
	 * 
	 * @param hanzi
	 *            字符串
	 * @param mode
	 *            获得拼音的模式（首字母或全拼）
	 * @return 字符串所对应的拼音
	 */
	public static String getPinyinEx(String hanzi, Mode mode) {
		String pinyin = "";
		boolean hasPinyin = false;
		if ((hanzi != null) && (hanzi.length() > 0)) {
			for (int i = 0; i < hanzi.length(); i++) {
				String tempString = hanzi.substring(i, i + 1);
				// 是否是字符
				if (!isChinese(tempString)) {
					// Unlike the other methods, this one uppercases non-Chinese chars.
					pinyin = pinyin + ((tempString.toUpperCase()));
					continue;
				}
				if (tempString.compareTo(" ") == 0)
					continue;
				String[] _pinyin = PinyinHelper.convertToPinyinArray(tempString.toCharArray()[0], PinyinFormat.WITHOUT_TONE);
				if (_pinyin == null) {
					pinyin = pinyin + ((tempString));
					continue;
				} else {
					if (mode.equals(Mode.INITIAL)) {
						pinyin = pinyin + ((_pinyin[0].substring(0, 1)).toUpperCase());
					} else if (mode.equals(Mode.FULL)) {
						pinyin = pinyin + ((_pinyin[0]).toUpperCase());
					}
					hasPinyin = true;
				}
			}
		}
		// The source text is appended after a bar only if some character produced pinyin: "a中" in
		// FULL mode, with first reading zhong, gives AZHONG|a中, while "ab" gives just AB.
		return hasPinyin ? pinyin + "|" + hanzi : pinyin;
	}
	
	/**
	 * 获得汉字字符串的拼音的首字母（缩写） 特殊字符不变；模糊音的首字母采用()包含，如：(w|h)
	 * 
	 * @param hanzi
	 *            字符串
	 * @param fuzzySearch
	 *            是否要处理模糊音
	 * @return 字符串所对应的拼音的首字母
	 */
	public static String getAcronymPinyin(String hanzi, boolean fuzzySearch) {
		String pinyin = "";
		if (!TextUtils.isEmpty(hanzi)) {
			for (int i = 0; i < hanzi.length(); i++) {
				String tempString = hanzi.substring(i, i + 1);
				// 是否是字符
				if (!isChinese(tempString)) {
					pinyin = pinyin + ((tempString));
					continue;
				}
				String[] _pinyin = PinyinHelper.convertToPinyinArray(tempString.toCharArray()[0], PinyinFormat.WITHOUT_TONE);
				if (_pinyin == null) {
					pinyin = pinyin + ((tempString));
					continue;
				} else {
					String pinyinTmp = _pinyin[0].toLowerCase();
					if (fuzzySearch == false) {
						pinyin = pinyin + pinyinTmp.substring(0, 1);
						continue;
					}
					for (String sy : acronym_Fuzzy_Syllables) {
						// The leading match is replaced by the whole group, so lan becomes
						// (n|l)an; once the string starts with a parenthesis, later caret rules
						// cannot match, so the first matching rule wins.
						pinyinTmp = pinyinTmp.replaceAll(sy, sy.replaceAll("[/^]", ""));
					}
					if (pinyinTmp.startsWith("(")) {
						// Keeps the first letter of each alternative, so wang, rewritten to
						// (wang|huang), yields (w|h).
						String[] pinyinArr = pinyinTmp.substring(1, pinyinTmp.indexOf(")")).split("[/|]");
						if (pinyinArr.length > 0) {
							pinyin = pinyin + "(";
							for (String str : pinyinArr) {
								pinyin = pinyin + ((str).substring(0, 1)) + "|";
							}
							pinyin = pinyin.substring(0, pinyin.length() - 1) + ")";
						}
					} else {
						pinyin = pinyin + pinyinTmp.substring(0, 1);
					}
				}
			}
		}
		return pinyin;
	}
	
	/**
	 * 获得汉字字符串的拼音 特殊字符不变；每个汉字的拼音以#包围；模糊音采用(?:)包含，如：#(?:zh|z)ou#
	 * 
	 * @param hanzi
	 *            字符串
	 * @param fuzzySearch
	 *            是否要处理模糊音
	 * @return 字符串所对应的拼音
	 */
	public static String getFullPinyin(String hanzi, boolean fuzzySearch) {
		String pinyin = "";
		if ((hanzi != null) && (hanzi.length() > 0)) {
			for (int i = 0; i < hanzi.length(); i++) {
				String tempString = hanzi.substring(i, i + 1);
				// 是否是字符
				if (!isChinese(tempString)) {
					pinyin = pinyin + ((tempString));
					continue;
				}
				String[] _pinyin = PinyinHelper.convertToPinyinArray(tempString.toCharArray()[0], PinyinFormat.WITHOUT_TONE);
				if (_pinyin == null) {
					pinyin = pinyin + ((tempString));
					continue;
				} else {
					String pinyinTmp = _pinyin[0].toLowerCase();
					if (fuzzySearch == false) {
						pinyin = pinyin + ("#" + pinyinTmp + "#");
						continue;
					}
					// Caret rules stop after the first match, but the ending rules still apply, so
					// zhang becomes (zh|z)(ang|an).
					for (String sy : fuzzy_Syllables) {
						pinyinTmp = pinyinTmp.replaceAll(sy, sy.replaceAll("[/^]", ""));
					}
					// Each group becomes non-capturing so the result can be used as a regex: zhang
					// ends as #(?:zh|z)(?:ang|an)#.
					pinyin = pinyin + ("#" + pinyinTmp.replaceAll("[(]", "(?:") + "#");
				}
			}
		}
		return pinyin;
	}
	
	/**
	 * 拼音格式的字符串转化为汉字
	 * 
	 * @param hanzi
	 *            要转化的汉字字符串
	 * @param pinyin
	 *            getFullPinyin(String hanzi, boolean fuzzySearch)方法处理后的字符串
	 * @param subPinyin
	 *            匹配到的片段
	 * @return 匹配片段所对应的汉字，参数为空时返回null
	 */
	public static String pinyin2chinese(String hanzi, String pinyin, String subPinyin) {
		String result = null;
		if (!TextUtils.isEmpty(hanzi) && !TextUtils.isEmpty(pinyin) && !TextUtils.isEmpty(subPinyin)) {
			int idx = pinyin.indexOf(subPinyin);
			int prekey = 0;
			if (idx > 0) {
				// Each #...# block collapses to one char, so the collapsed prefix length is the
				// index in hanzi; e.g. hanzi a中国, pinyin a#zhong##guo#, subPinyin #guo#: idx 8,
				// prefix becomes aa, prekey 2, lastkey 3, result 国.
				prekey = pinyin.substring(0, idx).replaceAll("#[^#]{1,}#", "a").length();
			}
			int lastkey = (subPinyin.replaceAll("#[^#]{1,}#", "a").length() + prekey);
			result = hanzi.substring(prekey, lastkey);
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * 判断字符是否属于汉字或中文标点所在的Unicode区块
	 * 
	 * @param ch
	 *            字符
	 * @return 属于时返回true
	 */
	private static boolean isChinese(char ch) {
		UnicodeBlock ub = UnicodeBlock.of(ch);
		if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS //
				|| ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B //
				|| ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS //
				|| ub == UnicodeBlock.GENERAL_PUNCTUATION) {
			return true;
		}
		return false;
	}
	
	public static boolean isChinese(String hanzi) {
		// True if any char is in one of the blocks; an empty string gives false.
		char[] chars = hanzi.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (isChinese(chars[i])) {
				return true;
			}
		}
		return false;
	}
}
