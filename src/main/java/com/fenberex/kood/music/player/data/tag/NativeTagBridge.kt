package com.fenberex.kood.music.player.data.tag

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [TagBridge] over the native koodtag library ([TagLibBridge]); both sides speak [TagData]'s JSON.
 */
class NativeTagBridge(private val json: Json) : TagBridge {

    override fun readTags(path: String): TagData =
        json.decodeFromString(TagData.serializer(), TagLibBridge.readTagsPath(path))

    /**
     * Only the fields to change are sent: a value sets the field, null removes it, and a missing key
     * leaves the field as it is.
     */
    override fun writeTags(path: String, update: TagUpdate, coverPath: String?, removeCover: Boolean): Boolean {
        val tags = buildJsonObject {
            update.clearFields.forEach { put(jsonKey(it), JsonNull) }
            update.title?.let { put("title", it) }
            update.artist?.let { put("artist", it) }
            update.album?.let { put("album", it) }
            update.albumArtist?.let { put("albumArtist", it) }
            update.trackNo?.let { put("trackNo", it) }
            update.discNo?.let { put("discNo", it) }
            update.year?.let { put("year", it) }
            update.genre?.let { put("genre", it) }
        }
        return TagLibBridge.writeTagsPath(path, tags.toString(), coverPath, removeCover).isEmpty()
    }

    private fun jsonKey(field: TagField): String = when (field) {
        TagField.TITLE -> "title"
        TagField.ARTIST -> "artist"
        TagField.ALBUM -> "album"
        TagField.ALBUM_ARTIST -> "albumArtist"
        TagField.TRACK_NO -> "trackNo"
        TagField.DISC_NO -> "discNo"
        TagField.YEAR -> "year"
        TagField.GENRE -> "genre"
    }
}
