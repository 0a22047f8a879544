package com.fenberex.kood.music.player.data.tag

import com.fenberex.kood.music.player.data.db.TrackEntity

// Blank strings and non-positive numbers are turned into explicit clears.
fun normalizeUpdate(raw: TagUpdate): TagUpdate {
    // Copy so the caller's set is left untouched; the helpers below still test the original set.
    val clear = raw.clearFields.toMutableSet()
    return TagUpdate(
        title = normalizeStringValue(raw, clear, TagField.TITLE, raw.title),
        artist = normalizeStringValue(raw, clear, TagField.ARTIST, raw.artist),
        album = normalizeStringValue(raw, clear, TagField.ALBUM, raw.album),
        albumArtist = normalizeStringValue(raw, clear, TagField.ALBUM_ARTIST, raw.albumArtist),
        trackNo = normalizeNumberValue(raw, clear, TagField.TRACK_NO, raw.trackNo),
        discNo = normalizeNumberValue(raw, clear, TagField.DISC_NO, raw.discNo),
        year = normalizeNumberValue(raw, clear, TagField.YEAR, raw.year),
        genre = normalizeStringValue(raw, clear, TagField.GENRE, raw.genre),
        coverJpeg = if (raw.removeCover) null else raw.coverJpeg,
        removeCover = raw.removeCover,
        clearFields = clear,
    )
}

private fun normalizeStringValue(
    update: TagUpdate,
    clear: MutableSet<TagField>,
    field: TagField,
    value: String?,
): String? = when {
    // An explicit clear wins over any value given for the same field.
    update.clearFields.contains(field) -> null
    value == null -> null
    // A whitespace-only value such as "  " becomes a clear of that field.
    value.trim().isEmpty() -> {
        clear.add(field)
        null
    }
    else -> value.trim()
}

private fun normalizeNumberValue(
    update: TagUpdate,
    clear: MutableSet<TagField>,
    field: TagField,
    value: Int?,
): Int? = when {
    update.clearFields.contains(field) -> null
    value == null -> null
    // Zero or negative, e.g. trackNo = 0, becomes a clear.
    value <= 0 -> {
        clear.add(field)
        null
    }
    else -> value
}

fun batchUpdateFor(
    update: TagUpdate,
    index: Int,
    autoNumber: Boolean,
): TagUpdate = if (autoNumber) {
    // Index is zero-based, so index 0 gets track 1. TRACK_NO is dropped from the clears, because a
    // clear would override this number.
    update.copy(trackNo = index + 1, clearFields = update.clearFields - TagField.TRACK_NO)
} else {
    update
}

/**
 * A new cover, a cover removal or any clear counts as a change, not only set values.
 */
val TagUpdate.hasChanges: Boolean
    get() = title != null ||
        artist != null ||
        album != null ||
        albumArtist != null ||
        trackNo != null ||
        discNo != null ||
        year != null ||
        genre != null ||
        clearFields.isNotEmpty() ||
        coverJpeg != null ||
        removeCover

fun currentTagData(track: TrackEntity): TagData = TagData(
    title = track.title,
    artist = track.artist,
    album = track.album,
    albumArtist = track.albumArtist,
    trackNo = track.trackNo,
    discNo = track.discNo,
    year = track.year,
    genre = track.genre,
    hasArtwork = track.artHash != null,
)

fun displayFallbackTitle(relPath: String): String {
    // "music/a b.flac" gives "a b". If that is empty, the whole trimmed path is used.
    val name = relPath.substringAfterLast('/').substringBeforeLast('.').trim().ifEmpty { relPath.trim() }
    // Fixed placeholder when the path itself is blank.
    return name.ifEmpty { "未知歌曲" }
}

fun dbTagValues(track: TrackEntity, update: TagUpdate): DbTagValues = DbTagValues(
    title = when {
        // Title is never null here. A cleared or blank title falls back to the file name.
        update.clearFields.contains(TagField.TITLE) -> displayFallbackTitle(track.relPath)
        update.title != null -> update.title
        track.title.isNotBlank() -> track.title
        else -> displayFallbackTitle(track.relPath)
    },
    artist = dbStringValue(update.clearFields, TagField.ARTIST, update.artist, track.artist),
    album = dbStringValue(update.clearFields, TagField.ALBUM, update.album, track.album),
    albumArtist = dbStringValue(update.clearFields, TagField.ALBUM_ARTIST, update.albumArtist, track.albumArtist),
    trackNo = dbNumberValue(update.clearFields, TagField.TRACK_NO, update.trackNo, track.trackNo),
    discNo = dbNumberValue(update.clearFields, TagField.DISC_NO, update.discNo, track.discNo),
    year = dbNumberValue(update.clearFields, TagField.YEAR, update.year, track.year),
    genre = dbStringValue(update.clearFields, TagField.GENRE, update.genre, track.genre),
)

private fun dbStringValue(
    clearFields: Set<TagField>,
    field: TagField,
    update: String?,
    track: String?,
): String? = when {
    clearFields.contains(field) -> null
    // Update values were already trimmed by normalizeUpdate. Stored values are trimmed, and blank
    // ones become null.
    update != null -> update
    else -> track?.trim()?.takeIf { it.isNotEmpty() }
}

private fun dbNumberValue(
    clearFields: Set<TagField>,
    field: TagField,
    update: Int?,
    track: Int?,
): Int? = when {
    clearFields.contains(field) -> null
    else -> update ?: track
}

/**
 * True when the tags already show the update. Fields left null are ignored, and strings are
 * compared trimmed.
 */
fun tagDataMatches(tags: TagData, update: TagUpdate): Boolean {
    if (update.title != null && tags.title?.trim() != update.title.trim()) return false
    if (update.artist != null && tags.artist?.trim() != update.artist.trim()) return false
    if (update.album != null && tags.album?.trim() != update.album.trim()) return false
    if (update.albumArtist != null && tags.albumArtist?.trim() != update.albumArtist.trim()) return false
    if (update.trackNo != null && tags.trackNo != update.trackNo) return false
    if (update.discNo != null && tags.discNo != update.discNo) return false
    if (update.year != null && tags.year != update.year) return false
    if (update.genre != null && tags.genre?.trim() != update.genre.trim()) return false
    // A cleared field must be absent. A blank string counts as absent.
    update.clearFields.forEach { field ->
        val present = when (field) {
            TagField.TITLE -> !tags.title.isNullOrBlank()
            TagField.ARTIST -> !tags.artist.isNullOrBlank()
            TagField.ALBUM -> !tags.album.isNullOrBlank()
            TagField.ALBUM_ARTIST -> !tags.albumArtist.isNullOrBlank()
            TagField.TRACK_NO -> tags.trackNo != null
            TagField.DISC_NO -> tags.discNo != null
            TagField.YEAR -> tags.year != null
            TagField.GENRE -> !tags.genre.isNullOrBlank()
        }
        if (present) return false
    }
    // Only the presence of artwork is checked, not its bytes.
    if (update.coverJpeg != null && !tags.hasArtwork) return false
    if (update.removeCover && tags.hasArtwork) return false
    return true
}
