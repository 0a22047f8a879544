/*
 * Renders an album's detail page and starts playback from it. AlbumDetailScreen observes the album
 * list from the application container's library repository, picks the matching AlbumGroup,
 * resolves its cover file and reads the current playback snapshot. It then hands plain values and
 * callbacks to AlbumDetailContent. AlbumDetailContent shows a blank box while loading, a "album
 * does not exist" message when nothing matched, or a lazy list with a header followed by one row
 * per track. Every play action goes back out as a (track list, start index) pair to
 * playbackConnection.playQueueLatest. The now-playing row is found by comparing the snapshot's
 * media id with each track's id.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import com.fenberex.kood.music.player.ui.home.TrackArtwork
import com.fenberex.kood.music.player.ui.home.formatDuration
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import java.io.File

/**
 * Entry composable for the route; only albumName and albumArtist identify the album, and all data
 * comes from the application container.
 */
@Composable
fun AlbumDetailScreen(
    albumName: String,
    albumArtist: String?,
    onBack: () -> Unit,
) {
    val context      = LocalContext.current
    // The cast needs the application object to be KoodMusicApplication; any other Application
    // subclass throws ClassCastException here.
    val app          = context.applicationContext as KoodMusicApplication
    val container    = app.container
    // remember keeps one Flow instance across recompositions, so collectAsState does not restart
    // collection each time. The initial null stays until the first emission, and it is what drives
    // isLoading below.
    val albums       by remember { container.libraryRepository.observeAlbums() }.collectAsState(initial = null)
    // 精确匹配（name + albumArtist），fallback 到仅按名字
    val group        = albums?.find { it.name == albumName && it.albumArtist == albumArtist }
        ?: albums?.find { it.name == albumName }
    // mediaId is a string; toLongOrNull turns a null or non-numeric id into null, so no row is
    // highlighted in that case.
    val snapshot     by container.playbackConnection.snapshot.collectAsState()
    // The cover file is null when the group is missing or has no coverHash.
    val coverFile    = group?.coverHash?.let(container.coverCache::file)

    // onPlayAll and onShuffleAll forward their list and index unchanged; the shuffled order is
    // produced inside AlbumDetailContent. onPlayTrack does nothing while group is null. Its index
    // is a position in group.tracks, which is the same list the rows are built from.
    AlbumDetailContent(
        album          = group,
        isLoading      = albums == null,
        coverFile      = coverFile,
        currentTrackId = snapshot.mediaId?.toLongOrNull(),
        onBack         = onBack,
        onPlayAll      = { tracks, index -> container.playbackConnection.playQueueLatest(tracks, index) },
        onShuffleAll   = { tracks, index -> container.playbackConnection.playQueueLatest(tracks, index) },
        onPlayTrack    = { index -> group?.let { container.playbackConnection.playQueueLatest(it.tracks, index) } },
    )
}

/**
 * Stateless body: every parameter except album has a default, so it can be composed without the
 * application container. All playback goes through the three lambdas.
 */
@Composable
fun AlbumDetailContent(
    album: AlbumGroup?,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    coverFile: File? = null,
    currentTrackId: Long? = null,
    onBack: () -> Unit = {},
    onPlayAll: (List<TrackEntity>, Int) -> Unit = { _, _ -> },
    onShuffleAll: (List<TrackEntity>, Int) -> Unit = { _, _ -> },
    onPlayTrack: (Int) -> Unit = {},
) {
    val colors = LocalKoodColors.current
    Surface(modifier.fillMaxSize(), color = colors.background) {
        Column(Modifier.fillMaxSize()) {
            // The title is the empty string while loading or when the album is missing, so the bar
            // then shows only the back button.
            DetailTopBar(album?.name.orEmpty(), onBack)
            // isLoading is checked before the null test, so a null album during loading gives a
            // blank box instead of the not-found message.
            when {
                isLoading  -> Box(Modifier.fillMaxSize())
                // The message text means "album does not exist".
                album == null -> DetailEmptyMessage("专辑不存在")
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // 头部：封面 + 专辑名 + 歌手 + 曲目信息 + 播放按钮
                        item {
                            // Both header buttons start the queue from index 0; shuffle
                            // first shuffles a copy of the album's track list.
                            AlbumHeader(
                                group        = album,
                                coverFile    = coverFile,
                                onPlayAll    = { onPlayAll(album.tracks, 0) },
                                onShuffleAll = { onShuffleAll(album.tracks.shuffled(), 0) },
                            )
                        }
                        // Keys use track ids so rows keep their identity when the list changes.
                        // Lazy lists reject duplicate keys, so two tracks sharing an id in one
                        // album would fail here.
                        itemsIndexed(album.tracks, key = { _, t -> t.id }) { index, track ->
                            DetailTrackRow(
                                track     = track,
                                index     = index,
                                isCurrent = track.id == currentTrackId,
                                onClick   = { onPlayTrack(index) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Back button plus a single-line title; the "detail_back" tag lets tests find the button.
 */
@Composable
fun DetailTopBar(title: String, onBack: () -> Unit) {
    val colors = LocalKoodColors.current
    Row(
        modifier          = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick  = onBack,
            modifier = Modifier.testTag("detail_back"),
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = colors.text,
            )
        }
        // weight(1f) gives the title whatever width the icon leaves, and a long name is cut with
        // an ellipsis on one line.
        Text(
            text       = title,
            modifier   = Modifier.weight(1f),
            color      = colors.text,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines   = 1,
            overflow   = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Centers a dimmed line of text in the remaining space; the 32dp side padding keeps long messages
 * off the screen edges.
 */
@Composable
fun DetailEmptyMessage(text: String) {
    val colors = LocalKoodColors.current
    Box(Modifier.fillMaxSize().padding(horizontal = 32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = colors.text.copy(alpha = 0.65f), fontSize = 13.sp)
    }
}

@Composable
internal fun AlbumHeader(
    group: AlbumGroup,
    coverFile: File?,
    onPlayAll: () -> Unit,
    onShuffleAll: () -> Unit,
) {
    val colors = LocalKoodColors.current
    // Sums the per-track durations; for example, tracks of 180000, 200000 and 0 ms give 380000 ms.
    // Tracks with zero duration add nothing.
    val totalMs = group.tracks.sumOf { it.durationMs }
    Column(
        modifier          = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The artwork is drawn at 150dp from the album name and the cover file, which may be null.
        TrackArtwork(group.name, coverFile, Modifier.size(150.dp), 14.dp, 38.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            text       = group.name,
            color      = colors.text,
            fontSize   = 19.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign  = TextAlign.Center,
            maxLines   = 2,
            overflow   = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // A null albumArtist shows "unknown artist"; an empty string is shown as is, unlike the
        // per-track fallback below.
        Text(
            text      = group.albumArtist ?: "未知歌手",
            color     = colors.text.copy(alpha = 0.65f),
            fontSize  = 13.sp,
            maxLines  = 1,
            overflow  = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // The count comes from group.trackCount, not from tracks.size. For example, a trackCount
        // of 12 gives "12 首 · 总时长 " followed by the formatted total.
        Text(
            text     = "${group.trackCount} 首 · 总时长 ${formatDuration(totalMs)}",
            color    = colors.text.copy(alpha = 0.55f),
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            // Filled accent button that runs onPlayAll; its label means "play all".
            Button(
                onClick  = onPlayAll,
                modifier = Modifier.testTag("album_play_all"),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor   = colors.background,
                ),
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("播放全部", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // Outlined button with a faint border that runs onShuffleAll; its label means "shuffle
            // play".
            OutlinedButton(
                onClick  = onShuffleAll,
                modifier = Modifier.testTag("album_shuffle_all"),
                colors   = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
                border   = BorderStroke(1.dp, colors.text.copy(alpha = 0.3f)),
            ) {
                Icon(Icons.Default.Shuffle, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("随机播放", fontSize = 13.sp)
            }
        }
    }
}

/**
 * One track line: number, title and artist, and duration when known; isCurrent only changes the
 * title color.
 */
@Composable
fun DetailTrackRow(
    track: TrackEntity,
    index: Int,
    isCurrent: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalKoodColors.current
    // clickable comes before padding, so the tap area and ripple cover the whole padded row, not
    // just the text.
    Row(
        modifier          = Modifier
            .fillMaxWidth()
            .testTag("detail_track_row")
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 序号：优先 trackNo，否则用列表位置
        Text(
            text     = track.trackNo?.toString() ?: (index + 1).toString(),
            modifier = Modifier.width(28.dp),
            color    = colors.text.copy(alpha = 0.45f),
            fontSize = 12.sp,
        )
        // The middle column takes all width left after the 28dp number column and the optional
        // duration.
        Column(Modifier.weight(1f)) {
            Text(
                text       = track.title,
                color      = if (isCurrent) colors.accent else colors.text,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines   = 1,
                overflow   = TextOverflow.Ellipsis,
            )
            // takeIf maps a blank artist as well as null to "unknown artist", so "  " never shows
            // as an empty line.
            Text(
                text     = track.artist?.takeIf(String::isNotBlank) ?: "未知歌手",
                color    = colors.text.copy(alpha = 0.6f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // A zero or negative duration hides both the spacer and the time, so unknown lengths leave
        // no gap.
        if (track.durationMs > 0L) {
            Spacer(Modifier.width(8.dp))
            Text(
                text     = formatDuration(track.durationMs),
                color    = colors.text.copy(alpha = 0.55f),
                fontSize = 12.sp,
            )
        }
    }
}
