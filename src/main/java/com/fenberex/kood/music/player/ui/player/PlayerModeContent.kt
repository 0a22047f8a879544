/*
 * Builds a composable that picks the player's main panel by view mode. It shows either the cover
 * panel or the lyrics view, using the values captured when this factory was called.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.data.lyrics.Lyrics
import com.fenberex.kood.music.player.playback.PlaybackSnapshot
import java.io.File

@Composable
internal fun PlayerModeContent(
    info: NowPlayingInfo,
    coverFile: File?,
    isDark: Boolean,
    onToggleViewMode: () -> Unit,
    lyrics: Lyrics?,
    snapshot: PlaybackSnapshot,
    onSeek: (Long) -> Unit,
    onAdjustLyricOffset: (Long) -> Unit,
    lyricsFontScale: Float
): @Composable (PlayerViewMode) -> Unit = { mode ->
    when (mode) {
        // The cover file may be null and is passed through unchanged; the toggle callback lets the
        // cover panel switch modes.
        PlayerViewMode.COVER -> CoverPanel(
            info.title,
            coverFile,
            isDark,
            onToggleViewMode
        )

        // Only the snapshot's position is passed, so lyric sync follows whichever snapshot the
        // caller last supplied to this factory.
        PlayerViewMode.LYRICS -> LyricsView(
            lyrics,
            snapshot.positionMs,
            onSeek,
            onAdjustLyricOffset,
            fontScale = lyricsFontScale
        )
    }
}
