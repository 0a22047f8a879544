/*
 * Maps between TagField values, AI suggestions and the editor form, builds the request input for a
 * track, and turns error kinds into messages. suggestedFields and AiSuggestion.valueFor both leave
 * out DISC_NO, so a session never offers or adopts it. The form accessors cover every field.
 */
package com.fenberex.kood.music.player.ui.editor

import com.fenberex.kood.music.player.ai.AiErrorKind
import com.fenberex.kood.music.player.ai.AiSuggestion
import com.fenberex.kood.music.player.ai.AiTrackInput
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.tag.TagField

/**
 * This order sets the order in which adoptAll applies fields; null values are skipped, so a
 * suggestion with no values yields an empty list.
 */
fun suggestedFields(suggestion: AiSuggestion): List<AiSuggestedField> = buildList {
    suggestion.title?.let { add(AiSuggestedField(TagField.TITLE, it)) }
    suggestion.artist?.let { add(AiSuggestedField(TagField.ARTIST, it)) }
    suggestion.album?.let { add(AiSuggestedField(TagField.ALBUM, it)) }
    suggestion.albumArtist?.let { add(AiSuggestedField(TagField.ALBUM_ARTIST, it)) }
    suggestion.trackNo?.let { add(AiSuggestedField(TagField.TRACK_NO, it)) }
    suggestion.year?.let { add(AiSuggestedField(TagField.YEAR, it)) }
    suggestion.genre?.let { add(AiSuggestedField(TagField.GENRE, it)) }
}

fun AiSuggestion.valueFor(field: TagField): String? = when (field) {
    TagField.TITLE -> title
    TagField.ARTIST -> artist
    TagField.ALBUM -> album
    TagField.ALBUM_ARTIST -> albumArtist
    TagField.TRACK_NO -> trackNo
    TagField.YEAR -> year
    TagField.GENRE -> genre
    TagField.DISC_NO -> null
}

/**
 * This gives a snake-case key for every field, including disc_no, even though valueFor never
 * returns a suggestion for it.
 */
fun aiFieldName(field: TagField): String = when (field) {
    TagField.TITLE -> "title"
    TagField.ARTIST -> "artist"
    TagField.ALBUM -> "album"
    TagField.ALBUM_ARTIST -> "album_artist"
    TagField.TRACK_NO -> "track_no"
    TagField.YEAR -> "year"
    TagField.GENRE -> "genre"
    TagField.DISC_NO -> "disc_no"
}

fun aiFieldLabel(field: TagField): String = when (field) {
    TagField.TITLE -> "标题"
    TagField.ARTIST -> "歌手"
    TagField.ALBUM -> "专辑"
    TagField.ALBUM_ARTIST -> "专辑歌手"
    TagField.TRACK_NO -> "音轨号"
    TagField.YEAR -> "年份"
    TagField.GENRE -> "流派"
    TagField.DISC_NO -> "碟号"
}

/**
 * This covers every field and never returns null; adopt stores its result as the value that revert
 * restores.
 */
fun TagEditorFormState.valueFor(field: TagField): String = when (field) {
    TagField.TITLE -> title
    TagField.ARTIST -> artist
    TagField.ALBUM -> album
    TagField.ALBUM_ARTIST -> albumArtist
    TagField.TRACK_NO -> trackNo
    TagField.YEAR -> year
    TagField.GENRE -> genre
    TagField.DISC_NO -> discNo
}

fun TagEditorFormState.withValue(field: TagField, value: String): TagEditorFormState = when (field) {
    TagField.TITLE -> copy(title = value)
    TagField.ARTIST -> copy(artist = value)
    TagField.ALBUM -> copy(album = value)
    TagField.ALBUM_ARTIST -> copy(albumArtist = value)
    TagField.TRACK_NO -> copy(trackNo = value)
    TagField.YEAR -> copy(year = value)
    TagField.GENRE -> copy(genre = value)
    TagField.DISC_NO -> copy(discNo = value)
}

fun buildAiTrackInput(track: TrackEntity, form: TagEditorFormState): AiTrackInput {
    // If relPath has no slash, the whole path becomes the file name.
    val fileName = track.relPath.substringAfterLast('/')
    // If format is null or blank, it falls back to the lowercased extension: relPath "a/Song.FLAC"
    // gives fileName "Song.FLAC" and format "flac". A name with no dot gives an empty format.
    return AiTrackInput(
        fileName = fileName,
        title = form.title.aiInputOrNull(),
        artist = form.artist.aiInputOrNull(),
        album = form.album.aiInputOrNull(),
        albumArtist = form.albumArtist.aiInputOrNull(),
        year = form.year.aiInputOrNull(),
        genre = form.genre.aiInputOrNull(),
        trackNo = form.trackNo.aiInputOrNull(),
        durationMs = track.durationMs,
        format = track.format?.trim()?.takeIf { it.isNotEmpty() }
            ?: fileName.substringAfterLast('.', "").lowercase(),
    )
}

/**
 * This trims first and then turns an empty result into null, so "  a " gives "a" and "   " gives
 * null.
 */
private fun String.aiInputOrNull(): String? = trim().takeIf { it.isNotEmpty() }

/**
 * The when covers every error kind, so adding a kind fails to compile until a message is added
 * here.
 */
fun aiErrorMessage(kind: AiErrorKind): String = when (kind) {
    AiErrorKind.OFFLINE -> "无法连接 AI 服务，请检查网络"
    AiErrorKind.TIMEOUT -> "AI 响应超时，请重试"
    AiErrorKind.AUTH -> "API Key 无效或无权限"
    AiErrorKind.RATE_LIMIT -> "AI 服务繁忙，请稍后再试"
    AiErrorKind.SERVER -> "AI 服务暂时不可用"
    AiErrorKind.BAD_RESPONSE -> "AI 返回内容无法识别"
}

/**
 * The view model keeps the suggestion and the adoption marks apart; these rebuild the session from
 * both and let it do the work.
 */
fun adoptAiField(
    form: TagEditorFormState,
    suggestion: AiSuggestion,
    adopted: Map<TagField, String>,
    field: TagField,
): AiAdoptionResult = AiSuggestionSession(suggestion, adopted).adopt(form, field)

/**
 * Each call builds a fresh session, so the caller must keep the returned session's adopted map and
 * pass it in on the next call, or revert loses its originals.
 */
fun adoptAllAiFields(
    form: TagEditorFormState,
    suggestion: AiSuggestion,
    adopted: Map<TagField, String>,
): AiAdoptionResult = AiSuggestionSession(suggestion, adopted).adoptAll(form)

fun revertAiField(
    form: TagEditorFormState,
    suggestion: AiSuggestion,
    adopted: Map<TagField, String>,
    field: TagField,
): AiAdoptionResult = AiSuggestionSession(suggestion, adopted).revert(form, field)
