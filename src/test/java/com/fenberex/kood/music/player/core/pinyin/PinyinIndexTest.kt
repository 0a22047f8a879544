/*
 * Checks PinyinIndex: Chinese text sorts and groups by its pinyin among Latin names, and search
 * matches plain text, full pinyin or initials.
 */
package com.fenberex.kood.music.player.core.pinyin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinyinIndexTest {
    @Test
    fun sortKeysAndGroupLetters() {
        assertEquals("qingtian", PinyinIndex.sortKey("晴天"))
        assertEquals(listOf("Apple", "晴天", "zoo"), listOf("zoo", "晴天", "Apple").sortedBy { PinyinIndex.sortKey(it) })
        assertEquals('Q', PinyinIndex.firstLetter("晴天"))
        // Digits and blank text both fall into the '#' group.
        assertEquals('#', PinyinIndex.firstLetter("1999"))
        assertEquals('#', PinyinIndex.firstLetter("  "))
    }

    @Test
    fun matchesTextFullPinyinAndInitials() {
        // The space inside the name is skipped when taking initials.
        assertEquals("zjl", PinyinIndex.initials("周 杰伦"))
        assertTrue(PinyinIndex.matches("zjl", null, "周杰伦"))
        // The space in the query does not stop a match, and only part of the name needs to match.
        assertTrue(PinyinIndex.matches("jie lun", "周杰伦"))
        // Matching ignores case.
        assertTrue(PinyinIndex.matches("HELLO", "Hello World"))
        // A blank query matches nothing.
        assertFalse(PinyinIndex.matches(" ", "周杰伦"))
        assertFalse(PinyinIndex.matches("xyz", "周杰伦"))
    }
}
