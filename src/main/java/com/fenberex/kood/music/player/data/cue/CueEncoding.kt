package com.fenberex.kood.music.player.data.cue

import java.nio.charset.Charset

/** Text encodings a CUE sheet can be written in; [encode] prefixes the
 * encoded text with the variant's byte order mark, if it has one. */
enum class CueEncoding(val charset: Charset, private val bom: ByteArray = ByteArray(0)) {
    UTF8(Charsets.UTF_8),
    UTF8_BOM(Charsets.UTF_8, byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())),
    UTF16_LE(Charsets.UTF_16LE, byteArrayOf(0xFF.toByte(), 0xFE.toByte())),
    UTF16_BE(Charsets.UTF_16BE, byteArrayOf(0xFE.toByte(), 0xFF.toByte())),
    GB18030(Charset.forName("GB18030"));

    fun encode(text: String): ByteArray = bom + text.toByteArray(charset)
}
