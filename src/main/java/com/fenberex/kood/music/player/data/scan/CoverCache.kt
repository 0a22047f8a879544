package com.fenberex.kood.music.player.data.scan

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cover images stored by content: each file is named by the SHA-256 of its bytes, so the same
 * image is stored once and a hash always maps to the same path. The "coil" subfolder belongs to
 * Coil's disk cache.
 */
class CoverCache(private val dir: File) {

    /** Stores [bytes] and returns their hash. */
    suspend fun put(bytes: ByteArray): String = withContext(Dispatchers.IO) {
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val target = file(hash)
        if (!target.isFile) {
            dir.mkdirs()
            // Written aside first, so a reader never sees half an image.
            val temporary = File.createTempFile("put-", TEMP_SUFFIX, dir)
            try {
                temporary.writeBytes(bytes)
                if (!temporary.renameTo(target) && !target.isFile) {
                    throw IOException("Cannot store cover $hash")
                }
            } finally {
                temporary.delete()
            }
        }
        hash
    }

    /** Where the cover with [hash] is stored; the file may not exist. */
    fun file(hash: String): File = File(dir, hash)

    /** Drops what an interrupted [put] left behind. */
    suspend fun prune() {
        withContext(Dispatchers.IO) {
            dir.listFiles()?.forEach { entry ->
                if (entry.isFile && entry.name.endsWith(TEMP_SUFFIX)) entry.delete()
            }
        }
    }

    private companion object {
        const val TEMP_SUFFIX = ".tmp"
    }
}
