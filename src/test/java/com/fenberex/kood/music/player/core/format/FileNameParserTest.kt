/*
 * Checks how FileNameParser.parse splits a file name on " - " into a title and an optional artist.
 */
package com.fenberex.kood.music.player.core.format

import org.junit.Assert.assertEquals
import org.junit.Test

class FileNameParserTest {
    @Test
    fun splitsArtistAndTitleAfterTrackNumber() {
        assertEquals(ParsedName("晴天", "周杰伦"), FileNameParser.parse("03 - 周杰伦 - 晴天"))
        // Only the first separator splits, so the rest stays together as the title.
        assertEquals(ParsedName("B - C", "A"), FileNameParser.parse("A - B - C"))
    }

    @Test
    fun keepsNamesThatDoNotSplit() {
        assertEquals(ParsedName("Jay-Z", null), FileNameParser.parse("Jay-Z"))
        // With only two parts the leading number is kept as the artist, unlike the three-part name
        // above, where "03" is dropped.
        assertEquals(ParsedName("Song", "2024"), FileNameParser.parse("2024 - Song"))
        assertEquals(ParsedName("07", null), FileNameParser.parse(" 07 "))
    }
}
