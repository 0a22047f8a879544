/*
 * Shows the home screen's songs as a lazy column of rows with artwork, title, artist, format badge
 * and duration, plus an A-Z jump rail under title sort. SongList owns the scroll state: it returns
 * to the top when a new sort's list arrives, centres a requested track with animateScrollToItem
 * followed by centerScrollDelta, and builds the rail's letters off the main thread through
 * buildSongIndex. Each SongRow sends a tap to play, to selection toggling or to a toast for
 * unplayable files, and draws its art through TrackArtwork, which falls back to a letter
 * placeholder. formatBadge, formatSampleRate and formatDuration turn track metadata into the short
 * strings shown.
 */
package com.fenberex.kood.music.player.ui.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.fenberex.kood.music.player.core.pinyin.PinyinIndex
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lossless.isLosslessConvertible
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import com.fenberex.kood.music.player.ui.theme.MonoColors
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-width song rows. Tap plays; long-press is reported through [onLongPress], and
 * [selectedIds] drives a visible selected/unselected indicator.
 */
@Composable
fun SongList(
    tracks: List<TrackEntity>,
    onPlay: (TrackEntity) -> Unit,
    modifier: Modifier = Modifier,
    sort: SongSort = SongSort.TITLE,
    onLongPress: (TrackEntity) -> Unit = {},
    coverFileFor: (TrackEntity) -> File? = { null },
    /** Ids of the selected rows; selected rows show a check. */
    selectedIds: Set<Long> = emptySet(),
    /** While [selectedIds] isn't empty, tapping a row toggles it instead of playing. */
    onToggleSelection: (TrackEntity) -> Unit = {},
    /**
     * When set, this track is scrolled to the vertical centre once, then handed back
     * through [onCenterHandled]. A track outside [tracks] leaves the list where it is.
     */
    centerTrackId: Long? = null,
    onCenterHandled: () -> Unit = {},
) {
    val koodColors = LocalKoodColors.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Starts as the sort of the first composition, so the first list to arrive is not scrolled;
    // only a later change of sort counts as new.
    val sortShown = remember { mutableStateOf(sort) }

    // A new sort is shown from its top once its list arrives; keyed rows would keep the old first row in view.
    LaunchedEffect(tracks) {
        // Keyed on tracks alone, so after a sort change nothing happens until the re-sorted list
        // arrives; a list refresh under the same sort keeps the scroll position.
        if (sort != sortShown.value) {
            sortShown.value = sort
            listState.scrollToItem(0)
        }
    }

    // Scroll the focus track to the vertical centre once, then hand it back.
    LaunchedEffect(centerTrackId, tracks) {
        // With no focus track, the effect ends without calling onCenterHandled.
        val focusId = centerTrackId ?: return@LaunchedEffect
        val index = tracks.indexOfFirst { it.id == focusId }
        // A missing id is still handed back, so the caller's request is always cleared once the
        // list holding it has been seen.
        if (index < 0) {
            onCenterHandled()
            return@LaunchedEffect
        }
        listState.animateScrollToItem(index)
        // scrollToItem aligns the item to the top edge; chase the measured row to centre it.
        listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.let { item ->
            val viewport = listState.layoutInfo
            // Example: after the jump the row sits at offset 0 with size 120 in a 0..1600
            // viewport, so the delta is 0 + 60 - 800 = -740. That pans back up by 740 px, which
            // puts the row mid-screen; the pan cannot go past the start of the list, so rows near
            // the top stay higher up.
            listState.animateScrollBy(
                centerScrollDelta(
                    itemOffset = item.offset,
                    itemSize = item.size,
                    viewportStart = viewport.viewportStartOffset,
                    viewportEnd = viewport.viewportEndOffset,
                ).toFloat(),
            )
        }
        onCenterHandled()
    }

    // First-letter buckets for the A-Z rail, built off the main thread.
    val index by produceState(SongIndex.EMPTY, tracks, sort) {
        // Other sorts, and an empty list, get the empty index, which hides the rail below.
        value = if (sort != SongSort.TITLE || tracks.isEmpty()) {
            SongIndex.EMPTY
        } else {
            withContext(Dispatchers.Default) { buildSongIndex(tracks) }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(end = 20.dp, bottom = 12.dp),
            reverseLayout = false,
        ) {
            // Stable keys let rows keep their state when the list is re-sorted or filtered; row i
            // is also item i, which the rail's jumps depend on.
            items(count = tracks.size, key = { tracks[it].id }) { i ->
                val t = tracks[i]
                // Selection mode holds while any id is selected, so deselecting the last row
                // switches taps back to playing.
                val selectionMode = selectedIds.isNotEmpty()
                SongRow(
                    entity = t,
                    file = coverFileFor(t),
                    selected = t.id in selectedIds,
                    selectionMode = selectionMode,
                    onPlay = {
                        if (selectionMode) onToggleSelection(t) else onPlay(t)
                    },
                    onLongPress = { onLongPress(t) },
                )
            }
        }

        // A-Z jump rail — only shown for TITLE sort.
        if (sort == SongSort.TITLE && index.letters.isNotEmpty()) {
            Column(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                for (letter in index.letters) {
                    Box(
                        modifier = Modifier
                            .width(20.dp)
                            .heightIn(min = 15.dp)
                            .clickable {
                                // The first track whose title letter matches gives the item to
                                // jump to. Since every row is one item, a track position is also a
                                // list position.
                                val pos = index.firstLetterByTrack.indexOf(letter)
                                if (pos >= 0) scope.launch { listState.animateScrollToItem(pos) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            letter.toString(),
                            fontSize = 9.sp,
                            style = MaterialTheme.typography.labelSmall,
                            color = koodColors.text.copy(alpha = 0.55f),
                        )
                    }
                }
            }
        }
    }
}

/** Pixels to pan so a row lands on the viewport's vertical centre; 0 when visibly centred already. */
fun centerScrollDelta(
    itemOffset: Int,
    itemSize: Int,
    viewportStart: Int,
    viewportEnd: Int,
): Int = itemOffset + itemSize / 2 - (viewportStart + viewportEnd) / 2

/** First letter of every track, plus the distinct letters in rail order. */
fun buildSongIndex(tracks: List<TrackEntity>): SongIndex {
    // firstLetterByTrack stays in the same order as tracks, one letter per track.
    val first = tracks.map { PinyinIndex.firstLetter(it.title) }
    // The first key sorts false before true, so '#' goes last and the rest go in character order;
    // for example B, A, #, B gives A, B, #.
    val letters = first.distinct().sortedWith(compareBy<Char>({ it == '#' }, { it }))
    return SongIndex(first, letters)
}

/**
 * One song row. A tap toggles selection in selection mode, plays a usable file, or shows a toast
 * for an unusable one; a long press is always passed on. Unusable rows are drawn at 0.45 alpha,
 * and a check indicator is added only in selection mode.
 */
@Composable
internal fun SongRow(
    entity: TrackEntity,
    file: File?,
    selected: Boolean,
    selectionMode: Boolean,
    onPlay: () -> Unit,
    onLongPress: () -> Unit,
) {
    val colors = LocalKoodColors.current
    val context = LocalContext.current
    // Only treat a file as unavailable when it's neither playable directly nor convertible.
    val unavailable = !entity.isPlayable && !isLosslessConvertible(entity)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("song_row")
            .combinedClickable(
                onClick = {
                    if (selectionMode) {
                        // In selection mode the tap toggles even unusable rows, so they can still
                        // be selected.
                        onPlay()
                    } else if (unavailable) {
                        // No playback is attempted; tell the user instead.
                        Toast.makeText(context, "文件已损坏，无法播放", Toast.LENGTH_SHORT).show()
                    } else {
                        onPlay()
                    }
                },
                onLongClick = onLongPress,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // 96 px are decoded for a 48 dp box, so the bitmap stays small while covering screens up
        // to 2x density.
        TrackArtwork(
            title = entity.title,
            coverFile = file,
            modifier = Modifier.size(48.dp),
            sampleSizePx = 96,
        )

        Spacer(Modifier.width(12.dp))

        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = entity.title,
                color = colors.text.copy(alpha = if (unavailable) 0.45f else 1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A null or blank artist shows the fixed fallback text; the non-filling weight
                // lets the badge sit right after a short name and still be shown when the name is
                // long.
                Text(
                    text = entity.artist?.takeIf { it.isNotBlank() } ?: "未知歌手",
                    color = colors.text.copy(alpha = if (unavailable) 0.45f else 0.65f),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Without any format, depth or rate metadata, no badge is shown.
                formatBadge(entity)?.let { badge ->
                    FormatBadge(badge)
                }
            }
        }

        // A duration of zero or less shows no time column and no spacer.
        if (entity.durationMs > 0) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = formatDuration(entity.durationMs),
                color = colors.text.copy(alpha = if (unavailable) 0.45f else 0.55f),
                fontSize = 12.sp,
            )
        }

        if (selectionMode) {
            Spacer(Modifier.width(10.dp))
            SelectionIndicator(selected)
        }
    }
}

/**
 * The two selection states: filled check-disc vs hollow ring.
 */
@Composable
private fun SelectionIndicator(selected: Boolean) {
    // Selected shows an accent disc with a check drawn in the background colour; unselected shows
    // a faint ring with no fill.
    val colors = LocalKoodColors.current
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (selected) colors.accent else Color.Transparent)
            .border(
                width = 1.5.dp,
                color = if (selected) colors.accent else colors.text.copy(alpha = 0.35f),
                shape = CircleShape,
            )
            .testTag(if (selected) "song_row_selected" else "song_row_unselected"),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = colors.background,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

/**
 * Cover art clipped to rounded corners. A null file, a file still loading and a file that fails to
 * load all show PlaceholderArtwork, so the box is never empty.
 */
@Composable
fun TrackArtwork(
    title: String,
    coverFile: File?,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 6.dp,
    // Glyph size of the letter placeholder.
    glyphSize: TextUnit = 18.sp,
    // When set, decode the bitmap down to a square of this many pixels.
    sampleSizePx: Int? = null,
) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center,
    ) {
        if (coverFile != null) {
            val context = LocalContext.current
            // Keyed on context, file and size, so recomposition reuses the same request instead of
            // starting a new load.
            val request = remember(context, coverFile, sampleSizePx) {
                // With a sample size, Coil decodes to that square size; without one, the File
                // itself is the model and the size is left to Coil.
                sampleSizePx?.let {
                    ImageRequest.Builder(context)
                        .data(coverFile)
                        .size(it, it)
                        .build()
                } ?: coverFile
            }
            SubcomposeAsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                loading = { PlaceholderArtwork(this, title, glyphSize) },
                error = { PlaceholderArtwork(this, title, glyphSize) },
            )
        } else {
            PlaceholderArtwork(this, title, glyphSize)
        }
    }
}

/**
 * Takes the caller's BoxScope because matchParentSize only exists there; it fills the parent box
 * and then draws the letter centred on top.
 */
@Composable
private fun PlaceholderArtwork(scope: BoxScope, title: String, glyphSize: TextUnit) {
    val colors = LocalKoodColors.current
    // Only the exact MonoColors palette gets the flat surface background. Every other palette gets
    // the per-title gradient.
    val mono = colors == MonoColors
    Box(
        modifier = with(scope) { Modifier.matchParentSize() }
            .then(if (mono) Modifier.background(colors.surface) else Modifier.background(placeholderBrush(title))),
    )
    // Uses the first non-space character, upper-cased without locale rules; a blank title falls
    // back to a note sign.
    Text(
        text = title.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "♪",
        color = if (mono) colors.text else Color.White.copy(alpha = 0.9f),
        fontSize = glyphSize,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * The same title always gets the same two-colour gradient.
 */
private fun placeholderBrush(title: String): Brush {
    // hashCode may be negative, so 360 is added before the second modulo; for example -7 gives (-7
    // + 360) % 360 = 353.
    val hue = (title.hashCode() % 360 + 360) % 360
    // The second colour's hue is 42 degrees on, wrapping at 360: 353 gives 35.
    val hue2 = (hue + 42) % 360
    return Brush.linearGradient(
        listOf(
            Color.hsv(hue.toFloat(), 0.30f, 0.46f),
            Color.hsv(hue2.toFloat(), 0.34f, 0.30f),
        ),
    )
}

/**
 * Small rounded chip on the surface colour for the text made by formatBadge.
 */
@Composable
private fun FormatBadge(text: String) {
    val colors = LocalKoodColors.current
    Text(
        text = text,
        color = colors.text.copy(alpha = 0.7f),
        fontSize = 10.sp,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(colors.surface)
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/** Compact badge from the track's metadata: "FLAC 16/44.1", "FLAC 24/96". */
fun formatBadge(track: TrackEntity): String? {
    val parts = buildList {
        track.format?.takeIf { it.isNotBlank() }?.let { add(it.uppercase(Locale.US)) }
        val depth = track.bitDepth
        val rate = track.sampleRate
        when {
            // Example: format "flac", depth 24 and rate 96000 give "FLAC 24/96"; depth 16 alone
            // gives "16bit".
            depth != null && rate != null -> add("$depth/${formatSampleRate(rate)}")
            depth != null -> add("${depth}bit")
            rate != null -> add(formatSampleRate(rate))
        }
    }
    // Parts are joined by single spaces; with no parts at all the result is null rather than an
    // empty string.
    return parts.joinToString(" ").ifEmpty { null }
}

/**
 * Whole kilohertz lose the fraction: 96000 gives "96" and 44100 gives "44.1".
 */
private fun formatSampleRate(hz: Int): String =
    if (hz % 1000 == 0) "${hz / 1000}" else "${hz / 1000.0}".removeSuffix(".0")

fun formatDuration(durationMs: Long): String {
    // Truncates to whole seconds and clamps negatives to 0; for example 125999 ms gives 125 s and
    // "2:05".
    val totalSec = (durationMs / 1000).coerceAtLeast(0)
    // Minutes are never rolled into hours, so 3725000 ms shows "62:05".
    val m = totalSec / 60
    val s = totalSec % 60
    return String.format(Locale.US, "%d:%02d", m, s)
}
