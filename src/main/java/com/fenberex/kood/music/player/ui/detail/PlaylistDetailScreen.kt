/*
 * Shows one playlist's tracks and lets the user play them, rename or delete the playlist, remove
 * selected tracks, and reorder rows by dragging. PlaylistDetailScreen takes the repository and
 * playback connection from the application container and turns the playlist and its track rows
 * into Compose state. It passes that state, along with callbacks that launch repository writes in
 * a main-thread scope, to PlaylistDetailContent. PlaylistDetailContent owns the selection state
 * and chooses between a loading, not-found, empty or list view. The top bar owns its own menu and
 * dialog state. Rows are keyed by track id and have the fixed height PlaylistRowHeight, which the
 * list also converts to pixels so a drag can move a row by whole rows.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.db.PlaylistEntity
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lossless.isLosslessConvertible
import com.fenberex.kood.music.player.data.repository.PlaylistRepository
import com.fenberex.kood.music.player.ui.home.formatDuration
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Composable
fun PlaylistDetailScreen(playlistId: Long?, onBack: () -> Unit) {
    // The cast throws ClassCastException when the application is any other class, so this entry
    // point needs the real app. Previews and tests can call PlaylistDetailContent, which takes
    // plain data.
    val application = LocalContext.current.applicationContext as KoodMusicApplication
    val container = application.container
    val repository = container.playlistRepository
    val playbackConnection = container.playbackConnection
    // Delete goes back after database work in this scope, so it names the main thread outright.
    val coroutineScope = rememberCoroutineScope { Dispatchers.Main.immediate }

    // Keyed on playlistId, so a new id builds a new flow. The initial value has loaded = false,
    // and every emission sets it to true, even a null playlist. That lets the UI tell "still
    // loading" apart from "loaded, but no such playlist".
    val playlistState by remember(playlistId) {
        playlistFlow(repository, playlistId)
            .map { PlaylistLoad(loaded = true, playlist = it) }
    }.collectAsState(
        initial = PlaylistLoad(loaded = false, playlist = null)
    )
    // Missing tracks are included so that rows for lost files still appear. A null id gives an
    // empty list. This full list, not the playable subset, is what onPlayTrack indexes into.
    val tracks by remember(playlistId) {
        playlistId?.let { repository.observePlaylistTracksIncludingMissing(it) }
            ?: flowOf(emptyList<TrackEntity>())
    }.collectAsState(initial = emptyList())

    // onPlayTrack passes the full track list and the tapped row's index, while play all and
    // shuffle all receive the filtered queue built in PlaylistDetailContent. Every write callback
    // below does nothing when playlistId is null.
    PlaylistDetailContent(
        playlist = playlistState.playlist,
        tracks = tracks,
        isLoading = !playlistState.loaded,
        onBack = onBack,
        onPlayAll = { queue -> playbackConnection.playQueueLatest(queue, 0) },
        onShuffleAll = { queue ->
            playbackConnection.playQueueLatest(queue, 0)
        },
        onPlayTrack = { index -> playbackConnection.playQueueLatest(tracks, index) },
        onRename = { name ->
            playlistId?.let {
                // Nothing waits for this launch, since the rename dialog has already closed on
                // confirm. The title changes only when observePlaylist emits the updated row.
                coroutineScope.launch {
                    renamePlaylist(repository, it, name)
                }
            }
        },
        onDelete = {
            playlistId?.let {
                // Launched in the screen's scope, so onBack runs only after the delete succeeds,
                // and only if the screen is still composed.
                coroutineScope.launch {
                    deletePlaylistAndGoBack(onBack, repository, it)
                }
            }
        },
        onRemoveTracks = { ids ->
            playlistId?.let {
                // ids is the selection as it stood at the tap. PlaylistDetailContent clears its
                // selection right after calling this, without waiting for the launch.
                coroutineScope.launch {
                    removeTracksFromPlaylist(ids, repository, it)
                }
            }
        },
        onMove = { from, to ->
            playlistId?.let {
                // from and to are track ids as reported by the row drag, not list positions.
                coroutineScope.launch {
                    moveTrackInPlaylist(repository, it, from, to)
                }
            }
        },
    )
}

/**
 * A null id becomes a one-value flow of null. The caller maps that to loaded-but-missing, so the
 * screen shows the not-found message instead of staying blank.
 */
private fun playlistFlow(
    repository: PlaylistRepository,
    id: Long?,
): Flow<PlaylistEntity?> =
    id?.let(repository::observePlaylist) ?: flowOf(null)

/**
 * Apart from selection, all data and actions come in through parameters, and every callback has a
 * no-op default, so this can be rendered from plain lists without a repository.
 */
@Composable
fun PlaylistDetailContent(
    playlist: PlaylistEntity?,
    tracks: List<TrackEntity>,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    onBack: () -> Unit = {},
    onPlayAll: (List<TrackEntity>) -> Unit = {},
    onShuffleAll: (List<TrackEntity>) -> Unit = {},
    onPlayTrack: (Int) -> Unit = {},
    onRename: (String) -> Unit = {},
    onDelete: () -> Unit = {},
    onRemoveTracks: (Set<Long>) -> Unit = {},
    onMove: (fromTrackId: Long, toTrackId: Long) -> Unit = { _, _ -> },
) {
    val colors = LocalKoodColors.current
    // Selection lives here, above the list, so it survives re-emissions of the track list. Leaving
    // select mode or removing tracks resets the ids to empty.
    var selectMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // The queue skips missing files and rows that are neither playable nor lossless-convertible.
    // For example, with A playable, B missing, and C unplayable but convertible, the queue is [A,
    // C]. It is recomputed on every recomposition.
    val playableTracks = tracks.filter { !it.isMissing && (it.isPlayable || isLosslessConvertible(it)) }

    Surface(modifier = modifier.fillMaxSize(), color = colors.background) {
        Column(Modifier.fillMaxSize()) {
            PlaylistTopBar(
                title = playlist?.name.orEmpty(),
                isFavorites = playlist?.isFavorites == true,
                menuEnabled = !isLoading && playlist != null,
                onBack = onBack,
                onRename = onRename,
                onDelete = onDelete,
            )
            // Loading is checked before the null playlist. Until the first playlist emission, an
            // empty box fills the space so that the not-found message never flashes.
            when {
                isLoading -> Box(Modifier.fillMaxSize())
                playlist == null -> DetailEmptyMessage("歌单不存在")
                else -> {
                    // The count skips missing rows. A playlist with 5 rows, 2 of them missing,
                    // shows 3 in the header while the list still draws all 5 rows.
                    val count = tracks.count { !it.isMissing }
                    PlaylistHeader(
                        count = count,
                        hasPlayable = playableTracks.isNotEmpty(),
                        selectMode = selectMode,
                        onPlayAll = PlaylistDetailPlayAllAction(onPlayAll, playableTracks),
                        onShuffleAll = PlaylistDetailShuffleAllAction(onShuffleAll, playableTracks),
                        onToggleSelectMode = {
                            selectMode = !selectMode
                            if (!selectMode) selectedIds = emptySet()
                        },
                    )
                    // This checks all rows, so a playlist holding only missing tracks shows those
                    // rows, not the empty message.
                    if (tracks.isEmpty()) {
                        Box(
                            Modifier.fillMaxWidth().weight(1f),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "歌单暂无歌曲",
                                color = colors.text.copy(alpha = 0.6f),
                                fontSize = 13.sp,
                            )
                        }
                    } else {
                        PlaylistTrackList(
                            tracks = tracks,
                            selectMode = selectMode,
                            selectedIds = selectedIds,
                            onToggleSelected = { id ->
                                selectedIds = if (id in selectedIds) {
                                    // Set minus and plus build new sets, so the assignment
                                    // replaces the state value and triggers recomposition.
                                    selectedIds - id
                                } else {
                                    selectedIds + id
                                }
                            },
                            onPlayTrack = onPlayTrack,
                            onMove = onMove,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The bar appears only while at least one row is selected. Its action hands
                    // over the ids, then clears the selection and leaves select mode.
                    if (selectMode && selectedIds.isNotEmpty()) {
                        RemoveBar(
                            count = selectedIds.size,
                            onRemove = {
                                onRemoveTracks(selectedIds)
                                selectedIds = emptySet()
                                selectMode = false
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Owns the menu, rename and delete dialog state. The parent only decides whether the menu is
 * enabled and receives confirmed actions.
 */
@Composable
private fun PlaylistTopBar(
    title: String,
    isFavorites: Boolean,
    menuEnabled: Boolean,
    onBack: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LocalKoodColors.current
    var menuExpanded by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Seeded with the current title each time rename is chosen, so text from a cancelled edit is
    // not carried over.
    var renameText by remember { mutableStateOf("") }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 4.dp, top = 4.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.testTag("detail_back"),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = colors.text,
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The Box anchors the DropdownMenu to the more button.
        Box {
            IconButton(
                onClick = { menuExpanded = true },
                modifier = Modifier.testTag("playlist_more"),
                enabled = menuEnabled,
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "更多",
                    tint = if (menuEnabled) colors.text else colors.text.copy(alpha = 0.4f),
                )
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // Both rename and delete are disabled for the favorites playlist, so it cannot be
                // renamed or deleted from this menu.
                DropdownMenuItem(
                    text = { Text("重命名") },
                    modifier = Modifier.testTag("playlist_rename"),
                    enabled = !isFavorites,
                    onClick = {
                        menuExpanded = false
                        renameText = title
                        showRenameDialog = true
                    },
                )
                DropdownMenuItem(
                    text = { Text("删除歌单") },
                    modifier = Modifier.testTag("playlist_delete"),
                    enabled = !isFavorites,
                    onClick = {
                        menuExpanded = false
                        showDeleteDialog = true
                    },
                )
            }
        }
    }

    if (showRenameDialog) {
        // Confirm is disabled while the text is empty or only whitespace. The text is passed
        // exactly as typed, without trimming.
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("playlist_rename_confirm"),
                    enabled = renameText.isNotBlank(),
                    onClick = {
                        onRename(renameText)
                        showRenameDialog = false
                    },
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRenameDialog = false }) { Text("取消") }
            },
            title = { Text("重命名歌单") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    modifier = Modifier.testTag("playlist_rename_input"),
                    label = { Text("歌单名称") },
                    singleLine = true,
                )
            },
        )
    }

    // The flag is cleared before onDelete is called. In PlaylistDetailScreen, that handler ends by
    // navigating back.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("playlist_delete_confirm"),
                    onClick = {
                        showDeleteDialog = false
                        onDelete()
                    },
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消") }
            },
            title = { Text("删除歌单") },
            text = { Text("确定要删除歌单“$title”吗？歌曲文件不会被删除。") },
        )
    }
}

/**
 * Play and shuffle are disabled when nothing is playable, so their actions are never offered an
 * empty queue.
 */
@Composable
private fun PlaylistHeader(
    count: Int,
    hasPlayable: Boolean,
    selectMode: Boolean,
    onPlayAll: () -> Unit,
    onShuffleAll: () -> Unit,
    onToggleSelectMode: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
    ) {
        Text(
            text = "$count 首",
            color = colors.text.copy(alpha = 0.55f),
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Button(
                onClick = onPlayAll,
                modifier = Modifier.testTag("playlist_play_all"),
                enabled = hasPlayable,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = colors.background,
                ),
            ) { Text("播放全部") }
            OutlinedButton(
                onClick = onShuffleAll,
                modifier = Modifier.testTag("playlist_shuffle_all"),
                enabled = hasPlayable,
                border = BorderStroke(1.dp, colors.text.copy(alpha = 0.3f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
            ) { Text("随机播放") }
            Spacer(Modifier.weight(1f))
            // The label and colour flip with selectMode, so the same button both enters and
            // cancels selection.
            TextButton(
                onClick = onToggleSelectMode,
                modifier = Modifier.testTag("playlist_select"),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (selectMode) colors.accent else colors.text.copy(alpha = 0.7f),
                ),
            ) {
                Text(if (selectMode) "取消" else "选择", fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Drag state is held here rather than in each row. All rows share one draggingIndex and one
 * dragDelta, which are passed to every item.
 */
@Composable
private fun PlaylistTrackList(
    tracks: List<TrackEntity>,
    selectMode: Boolean,
    selectedIds: Set<Long>,
    onToggleSelected: (Long) -> Unit,
    onPlayTrack: (Int) -> Unit,
    onMove: (fromTrackId: Long, toTrackId: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val context = LocalContext.current
    // The row height in pixels, used for drag maths. At density 2.625, 64dp is 168px, so with
    // whole-row steps a 336px drag spans two rows.
    val rowHeightPx = with(density) { PlaylistRowHeight.toPx() }
    // These are kept as State objects rather than delegated values so they can be handed to
    // PlaylistTrackListItemContent, which reads and writes them.
    val draggingIndex = remember { mutableStateOf<Int?>(null) }
    val dragDelta = remember { mutableStateOf(0f) }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(bottom = 12.dp),
    ) {
        // Keys are track ids, and LazyColumn requires unique keys, so the same track must not
        // appear twice in one playlist list. Long-press drag moves a row by whole row heights and
        // reports the move by track ids when the finger lifts.
        itemsIndexed(tracks, key = { _, t -> t.id }) { index, _ ->
            PlaylistTrackListItemContent(
                tracks, tracks, selectMode, draggingIndex, dragDelta, rowHeightPx, onMove,
                selectedIds, onToggleSelected, context, onPlayTrack,
            )(this, index)
        }
    }
}

/**
 * Internal so that it can be used outside this file. It shows a row with its 1-based position,
 * title, status or artist line, and an optional duration.
 */
@Composable
internal fun PlaylistTrackRow(
    entity: TrackEntity,
    index: Int,
    selectMode: Boolean,
    selected: Boolean,
    onToggleSelected: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = LocalKoodColors.current
    // A track counts as playable if it can play directly or can be converted losslessly. This must
    // match the filter in PlaylistDetailContent, or rows would look playable but be left out of
    // play all.
    val canPlay = entity.isPlayable || isLosslessConvertible(entity)
    val unavailable = entity.isMissing || !canPlay
    // The missing check comes first, so a missing track shows the missing-file text even if it is
    // also unplayable. A present but unplayable track shows the damaged text. A null or blank
    // artist, such as "  ", falls back to the unknown-artist text.
    val subtitle = when {
        entity.isMissing -> "文件已失联"
        !canPlay -> "文件已损坏"
        else -> entity.artist?.ifBlank { null } ?: "未知歌手"
    }
    // clickable comes before padding, so the full row width, padding included, responds to taps.
    // The background marks selected rows.
    val rowModifier = Modifier
        .fillMaxWidth()
        .height(PlaylistRowHeight)
        .testTag("playlist_track_row")
        .clickable(onClick = onClick)
        .background(if (selected) colors.surface else Color.Transparent)
        .padding(horizontal = 20.dp)

    Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
        if (selectMode) {
            // The checkbox ignores the new checked value and just calls onToggleSelected, which
            // flips membership in the parent.
            Checkbox(checked = selected, onCheckedChange = { onToggleSelected() })
            Spacer(Modifier.width(4.dp))
        }
        // Displays the 1-based position from the list index, so row 0 shows "1".
        Text(
            text = (index + 1).toString(),
            modifier = Modifier.width(28.dp),
            color = colors.text.copy(alpha = 0.45f),
            fontSize = 12.sp,
        )
        Column(Modifier.weight(1f)) {
            Text(
                text = entity.title,
                color = colors.text.copy(alpha = if (unavailable) 0.45f else 1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.text.copy(alpha = if (unavailable) 0.45f else 0.6f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Durations of zero or less hide both the spacer and the time text.
        if (entity.durationMs > 0) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = formatDuration(entity.durationMs),
                color = colors.text.copy(alpha = if (unavailable) 0.45f else 0.55f),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * count is shown both in the label and in the button text.
 */
@Composable
private fun RemoveBar(count: Int, onRemove: () -> Unit) {
    val colors = LocalKoodColors.current
    Surface(color = colors.surface) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "已选择 $count 首",
                modifier = Modifier.weight(1f),
                color = colors.text.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            TextButton(onClick = onRemove, modifier = Modifier.testTag("playlist_remove_selected")) {
                Text("移出歌单(${count})")
            }
        }
    }
}

/**
 * Shared by the row height and the drag pixel conversion, so changing it changes both together.
 */
private val PlaylistRowHeight = 64.dp
