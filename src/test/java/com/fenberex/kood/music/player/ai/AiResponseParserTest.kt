/*
 * Checks that AiResponseParser.parse turns a model reply into an AiSuggestion: a JSON object, bare
 * or inside a code fence, is read field by field, and any reply that is not one complete JSON
 * object gives null.
 */
package com.fenberex.kood.music.player.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AiResponseParserTest {

    @Test
    fun readsTheObjectTheSystemPromptAsksFor() {
        val s = AiResponseParser.parse(
            """{"title":" 晴天 ","artist":"周杰伦","album":null,"albumArtist":"周杰伦","year":2003,""" +
                """"genre":"Pop","trackNo":3,"confidence":0.92,"note":"按文件名识别"}""",
        )!!
        // The padded title comes back trimmed, and the numeric year and trackNo come back as the
        // strings "2003" and "3".
        assertEquals(AiSuggestion("晴天", "周杰伦", null, "周杰伦", "2003", "Pop", "3", 0.92, "按文件名识别"), s)
    }

    @Test
    fun toleratesACodeFence() {
        // The fence lines are stripped, and a trackNo already given as a string stays "7".
        val s = AiResponseParser.parse("```json\n{\"title\":\"A\",\"trackNo\":\"7\"}\n```")!!
        assertEquals("A", s.title)
        assertEquals("7", s.trackNo)
    }

    @Test
    fun valuesOfOtherShapesGiveNoSuggestion() {
        // An empty string, a boolean, an array, a nested object and a string confidence each turn
        // only their own field into null; the parse as a whole still succeeds.
        val s = AiResponseParser.parse("""{"title":"","artist":true,"album":["x"],"year":{"v":1},"confidence":"high"}""")!!
        assertEquals(AiSuggestion(null, null, null, null, null, null, null, null, null), s)
    }

    @Test
    fun anythingButAnObjectIsNull() {
        assertNull(AiResponseParser.parse("这首歌是晴天"))
        assertNull(AiResponseParser.parse("""[{"title":"A"}]"""))
        // A cut-off object and a bare JSON string are refused just like prose or an array.
        assertNull(AiResponseParser.parse("""{"title":"A","""))
        assertNull(AiResponseParser.parse("\"A\""))
    }
}
