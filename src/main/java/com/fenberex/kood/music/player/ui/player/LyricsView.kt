/*
 * Renders a lyrics panel in Compose. It shows a placeholder when lyrics are null, only the first
 * line when they are unsynced, and a scrolling, tappable list with the active line highlighted
 * when they are synced. Playback position flows down, and LyricsTiming turns it into the active
 * index. Taps send the line's time plus the current offset to onSeek. The offset buttons send a
 * ±500 ms delta to onAdjustOffset. The view keeps no offset state, so the caller must apply the
 * delta and pass back a new lyrics.offsetMs for the label and timing to change.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.data.lyrics.LyricLine
import com.fenberex.kood.music.player.data.lyrics.Lyrics
import com.fenberex.kood.music.player.data.lyrics.LyricsTiming
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import java.util.Locale

/**
 * The delta, in milliseconds, that each offset button passes to onAdjustOffset; it is a relative
 * step, not a new absolute offset.
 */
private const val LYRICS_OFFSET_STEP_MS = 500L

@Composable
fun LyricsView(
    lyrics: Lyrics?,
    positionMs: Long,
    onSeek: (Long) -> Unit,
    onAdjustOffset: (Long) -> Unit,
    modifier: Modifier = Modifier,
    fontScale: Float = 1f,
) {
    val colors = LocalKoodColors.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the lyrics area all height left over, keeping the offset row pinned at
        // the bottom of the column.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            if (lyrics == null) {
                Text(
                    text = "暂无歌词",
                    color = colors.text.copy(alpha = 0.7f),
                    fontSize = 15.sp,
                    modifier = Modifier.testTag("lyrics_empty"),
                )
            } else if (!lyrics.isSynced) {
                // For unsynced lyrics only the first line's text is shown; an empty list or an
                // empty first line falls back to the same placeholder as null lyrics.
                Text(
                    text = lyrics.lines.firstOrNull()?.text.orEmpty().ifEmpty { "暂无歌词" },
                    color = colors.text.copy(alpha = 0.85f),
                    fontSize = (15 * fontScale).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (24 * fontScale).sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .testTag("lyrics_static"),
                )
            } else {
                SyncedLyrics(
                    lyrics = lyrics,
                    positionMs = positionMs,
                    onSeek = onSeek,
                    fontScale = fontScale,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // The offset controls appear only for synced lyrics, where the offset actually shifts line
        // timing.
        if (lyrics?.isSynced == true) {
            LyricsOffsetRow(offsetMs = lyrics.offsetMs, onAdjustOffset = onAdjustOffset)
        }
    }
}

@Composable
private fun SyncedLyrics(
    lyrics: Lyrics,
    positionMs: Long,
    onSeek: (Long) -> Unit,
    fontScale: Float,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // A negative index means no line is active, so there is no auto-scroll and no item matches for
    // highlighting.
    val activeIndex = LyricsTiming.activeLineIndex(lyrics.lines, positionMs, lyrics.offsetMs)

    // Scroll so the active line sits about a third of the viewport below the top.
    LaunchedEffect(lyrics, activeIndex) {
        // Keyed on lyrics and activeIndex, so the effect reruns only when the active line changes,
        // not on every position tick.
        if (activeIndex >= 0 && lyrics.lines.isNotEmpty()) {
            val viewportHeight = listState.layoutInfo.viewportSize.height
            // A negative scroll offset places the item below the top: with a 900 px viewport the
            // offset is -300, so the line starts 300 px down. Before the first layout the height
            // is 0, and the item is scrolled flush to the top.
            listState.animateScrollToItem(activeIndex, scrollOffset = if (viewportHeight > 0) -viewportHeight / 3 else 0)
        }
    }

    LazyColumn(
        state = listState,
        modifier = modifier.testTag("lyrics_list"),
        contentPadding = PaddingValues(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        itemsIndexed(lyrics.lines) { index, line ->
            LyricLineText(
                line = line,
                isActive = index == activeIndex,
                offsetMs = lyrics.offsetMs,
                fontScale = fontScale,
                onSeek = onSeek,
            )
        }
    }
}

@Composable
private fun LyricLineText(
    line: LyricLine,
    isActive: Boolean,
    offsetMs: Long,
    fontScale: Float,
    onSeek: (Long) -> Unit,
) {
    val colors = LocalKoodColors.current
    // Remembered per onSeek, line and offset so the lambda stays stable across position-driven
    // recompositions, yet is rebuilt when the offset changes and the seek target moves.
    val onClick = remember(onSeek, line, offsetMs) {
        {
            // The seek target is clamped at zero: timeMs 300 with offset -500 gives -200, which
            // becomes 0.
            onSeek((line.timeMs + offsetMs).coerceAtLeast(0L))
        }
    }
    Text(
        text = line.text,
        color = if (isActive) colors.accent else colors.text.copy(alpha = 0.5f),
        fontSize = ((if (isActive) 18 else 14) * fontScale).sp,
        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("lyrics_line")
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

@Composable
private fun LyricsOffsetRow(
    offsetMs: Long,
    onAdjustOffset: (Long) -> Unit,
) {
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = { onAdjustOffset(-LYRICS_OFFSET_STEP_MS) },
            modifier = Modifier.testTag("lyrics_offset_minus"),
        ) {
            Text("-0.5s", color = colors.accent, fontSize = 13.sp)
        }
        // The label reflects the offsetMs passed in, so it changes only after the caller applies
        // the adjustment.
        Text(
            text = "歌词偏移 ${formatLyricOffset(offsetMs)}",
            color = colors.text.copy(alpha = 0.65f),
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        TextButton(
            onClick = { onAdjustOffset(LYRICS_OFFSET_STEP_MS) },
            modifier = Modifier.testTag("lyrics_offset_plus"),
        ) {
            Text("+0.5s", color = colors.accent, fontSize = 13.sp)
        }
    }
}

private fun formatLyricOffset(offsetMs: Long): String {
    // Dividing by 1000.0 keeps fractional seconds, so -1500 becomes -1.5 rather than -1.
    val seconds = offsetMs / 1000.0
    // Always prints a sign and one decimal, with Locale.US forcing a dot separator: -1500 gives
    // "-1.5s", 2000 gives "+2.0s" and 0 gives "+0.0s".
    return String.format(Locale.US, "%+.1fs", seconds)
}
