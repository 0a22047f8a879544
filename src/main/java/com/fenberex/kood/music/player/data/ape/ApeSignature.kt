package com.fenberex.kood.music.player.data.ape

/** Detects the APE container by its "MAC " magic at the given offset. */
object ApeSignature {
    const val HEADER_SIZE = 4
    private val MAGIC = "MAC ".toByteArray(Charsets.US_ASCII)

    fun matches(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): Boolean =
        offset >= 0 &&
            length - offset >= MAGIC.size &&
            MAGIC.indices.all { i -> bytes[offset + i] == MAGIC[i] }
}
