/*
 * Checks getPinyinEx: text with Chinese gives upper-case pinyin, full or initials, then a bar and
 * the input; plain Latin text is only upper-cased, with no bar.
 */
package com.syterix.mylibpinyin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Pinyin4jTest {
    @Test
    public void pinyinOfChineseKeepsTheOriginalBehindABar() {
        assertEquals("GUANGMINGAB|光明ab", Pinyin4j.getPinyinEx("光明ab", Pinyin4j.Mode.FULL));
        assertEquals("GM|光明", Pinyin4j.getPinyinEx("光明", Pinyin4j.Mode.INITIAL));
        assertEquals("AB", Pinyin4j.getPinyinEx("ab", Pinyin4j.Mode.FULL));
    }
}
