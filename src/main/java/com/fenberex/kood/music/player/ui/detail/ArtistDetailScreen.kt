/*
 * Shows one artist's detail page. ArtistDetailScreen reads the library's artist list and the
 * playback snapshot from the application container, picks the artist by name and passes plain
 * values and lambdas to ArtistDetailContent, so the content can run without the container.
 * ArtistDetailContent picks a blank loading area, a not-found message or a lazy list built by
 * artistDetailItems. ArtistHeader and ArtistAlbumHeader are list pieces that report play, shuffle
 * and album taps through lambdas. PlayAllLabel and ShuffleAllLabel supply the button contents.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import com.fenberex.kood.music.player.data.repository.ArtistGroup
import com.fenberex.kood.music.player.ui.home.TrackArtwork
import com.fenberex.kood.music.player.ui.home.formatDuration
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import java.io.File

@Composable
fun ArtistDetailScreen(
    artistName: String,
    onBack: () -> Unit,
    onOpenAlbum: (AlbumGroup) -> Unit = {},
) {
    // The cast throws ClassCastException if the application object is not a KoodMusicApplication.
    val container = (LocalContext.current.applicationContext as KoodMusicApplication).container
    // remember keeps one flow across recompositions so collectAsState does not resubscribe each
    // time; the null initial value means "nothing emitted yet", which differs from an empty artist
    // list.
    val artists by remember { container.libraryRepository.observeArtists() }.collectAsState(initial = null)
    // Exact name match, first hit wins, so of two groups with the same name only the first is
    // shown; null both while loading and when no artist matches.
    val group = artists?.firstOrNull { it.name == artistName }
    // collectAsState without an initial value only compiles for a StateFlow, so a snapshot is
    // always available here.
    val snapshot by container.playbackConnection.snapshot.collectAsState()
    // The artist's picture is the first album's cover; it is null when there are no albums or that
    // album has no coverHash.
    val coverFile = group?.albums?.firstOrNull()?.coverHash?.let(container.coverCache::file)
    // A mediaId that is null or not numeric becomes null, so no track is marked as playing;
    // onPlayTrack does nothing while group is null, and its index counts into group.tracks.
    ArtistDetailContent(
        group = group,
        isLoading = artists == null,
        coverFile = coverFile,
        currentTrackId = snapshot.mediaId?.toLongOrNull(),
        onBack = onBack,
        onPlayAll = { tracks, index -> container.playbackConnection.playQueueLatest(tracks, index) },
        onShuffleAll = { tracks, index -> container.playbackConnection.playQueueLatest(tracks, index) },
        onPlayTrack = { index -> group?.let { container.playbackConnection.playQueueLatest(it.tracks, index) } },
        onOpenAlbum = onOpenAlbum,
        albumCoverFile = { album -> album.coverHash?.let(container.coverCache::file) },
    )
}

/**
 * Every parameter except group has a default, so a caller can render it from a bare ArtistGroup
 * with no playback wiring.
 */
@Composable
fun ArtistDetailContent(
    group: ArtistGroup?,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    coverFile: File? = null,
    currentTrackId: Long? = null,
    onBack: () -> Unit = {},
    onPlayAll: (List<TrackEntity>, Int) -> Unit = { _, _ -> },
    onShuffleAll: (List<TrackEntity>, Int) -> Unit = { _, _ -> },
    onPlayTrack: (Int) -> Unit = {},
    onOpenAlbum: (AlbumGroup) -> Unit = {},
    albumCoverFile: (AlbumGroup) -> File? = { null },
) {
    val colors = LocalKoodColors.current
    Surface(
        modifier = modifier.fillMaxSize(),
        color = colors.background,
    ) {
        Column(Modifier.fillMaxSize()) {
            // The title stays empty while loading or when the artist is missing.
            DetailTopBar(group?.name.orEmpty(), onBack)
            // isLoading is tested before group == null because group is also null while loading;
            // in the other order the not-found message would flash before the data arrives.
            when {
                isLoading -> Box(Modifier.fillMaxSize())
                group == null -> DetailEmptyMessage("歌手不存在")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    artistDetailItems(
                        group = group,
                        coverFile = coverFile,
                        onPlayAll = onPlayAll,
                        onShuffleAll = onShuffleAll,
                        albumCoverFile = albumCoverFile,
                        onOpenAlbum = onOpenAlbum,
                        currentTrackId = currentTrackId,
                        onPlayTrack = onPlayTrack,
                    )
                }
            }
        }
    }
}

/**
 * Circular artwork, name, summary line and the two play buttons at the top of the artist list.
 */
@Composable
internal fun ArtistHeader(
    group: ArtistGroup,
    coverFile: File?,
    onPlayAll: () -> Unit,
    onShuffleAll: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A corner radius of half the 130 dp size, 65 dp, turns the artwork into a circle.
        TrackArtwork(
            title = group.name,
            coverFile = coverFile,
            modifier = Modifier.size(130.dp),
            cornerRadius = 65.dp,
            glyphSize = 34.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = group.name,
            color = colors.text,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Spacer(Modifier.height(4.dp))
        // The total duration sums each track's durationMs: tracks of 180000 and 240000 ms pass
        // 420000 ms to formatDuration. The album count is the size of the albums list.
        Text(
            text = "${group.trackCount} 首 · ${group.albums.size} 张专辑 · 总时长 ${formatDuration(group.tracks.sumOf { it.durationMs })}",
            color = colors.text.copy(alpha = 0.55f),
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(14.dp))
        // The test tags on the two buttons let UI tests find them.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = onPlayAll,
                modifier = Modifier.testTag("artist_play_all"),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.background),
            ) {
                PlayAllLabel()
            }
            OutlinedButton(
                onClick = onShuffleAll,
                modifier = Modifier.testTag("artist_shuffle_all"),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
                border = BorderStroke(1.dp, colors.text.copy(alpha = 0.3f)),
            ) {
                ShuffleAllLabel()
            }
        }
    }
}

/**
 * One clickable album row inside the artist list, showing cover, name and track count.
 */
@Composable
internal fun ArtistAlbumHeader(
    album: AlbumGroup,
    coverFile: File?,
    onClick: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("artist_album_header")
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TrackArtwork(album.name, coverFile, Modifier.size(40.dp), cornerRadius = 6.dp, glyphSize = 15.sp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column only the width left over, so a long album name is cut
        // with an ellipsis instead of pushing the arrow off the row.
        Column(Modifier.weight(1f)) {
            Text(album.name, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${album.trackCount} 首", color = colors.text.copy(alpha = 0.55f), fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // No content description, so screen readers skip the arrow; the row's text carries the
        // meaning.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.text.copy(alpha = 0.35f))
    }
}

/** Content of the play-all button: icon and label, as in the album header. */
@Composable
fun RowScope.PlayAllLabel() {
    // The RowScope receiver means this can only be called in row content, such as a Button's slot,
    // where icon, spacer and text sit side by side.
    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("播放全部", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** Content of the shuffle button: icon and label, as in the album header. */
@Composable
fun RowScope.ShuffleAllLabel() {
    Icon(Icons.Default.Shuffle, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    // Unlike the play-all label this text keeps the default weight, so the play button reads as
    // the main action.
    Text("随机播放", fontSize = 13.sp)
}
