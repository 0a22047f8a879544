/*
 * Reads a document's tags by passing a read descriptor to TagLibBridge, then decodes the returned
 * JSON text into TagData.
 */
package com.fenberex.kood.music.player.data.tag

import android.net.Uri
import com.fenberex.kood.music.player.data.documents.DocumentAccess
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class TagReader(
    private val access: DocumentAccess,
    private val json: Json,
) {
    suspend fun read(uri: Uri): TagData {
        val payload = access.withReadFd(uri) { fd -> TagLibBridge.readTagsFd(fd) }
        return try {
            json.decodeFromString(TagData.serializer(), payload)
        } catch (_: SerializationException) {
            // A payload that fails with SerializationException yields a default TagData instead of
            // an error.
            TagData()
        }
    }
}
