/*
 * Wires the home screen's flows to a UI that also keeps its own selection and dialog state.
 * HomeScreen takes the container from the application, gets HomeViewModel through its factory,
 * collects five flows as Compose state and hands them with navigation callbacks to HomeContent.
 * HomeContent holds only UI state: the tab, the multi-select ids, the long-pressed track, the ids
 * waiting for a playlist, and two menu flags. A non-empty selection swaps the title row for a
 * selection bar. A long press opens an action dialog; its add-to-playlist choice hands the track's
 * id to a second dialog that consumes the pending ids.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import com.fenberex.kood.music.player.data.repository.ArtistGroup
import com.fenberex.kood.music.player.data.repository.PlaylistSummary
import com.fenberex.kood.music.player.ui.playlist.PlaylistListContent
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import java.io.File

/**
 * 首页：歌曲 / 专辑 / 歌手 / 歌单四个 Tab。状态来自 [HomeViewModel]，界面交给无状态的 [HomeContent]。
 */
@Composable
fun HomeScreen(
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPlayer: () -> Unit,
    onOpenAlbum: (AlbumGroup) -> Unit,
    onOpenArtist: (ArtistGroup) -> Unit,
    onOpenPlaylist: (Long) -> Unit,
    onEditTags: (TrackEntity) -> Unit,
    onMakeRingtone: (TrackEntity) -> Unit,
    onBatchEdit: (List<Long>) -> Unit,
    centerTrackId: Long? = null,
    onCenterHandled: () -> Unit = CenterHandledNoOp,
) {
    // The cast requires the application object to be KoodMusicApplication; its container supplies
    // both the view model factory and the cover cache used below.
    val container = (LocalContext.current.applicationContext as KoodMusicApplication).container
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so recomposition
    // does not create a new view model.
    val viewModel: HomeViewModel = viewModel(factory = HomeViewModel.factory(container))
    // These are collected without an initial value, so each one is a StateFlow whose current value
    // is shown first and whose updates recompose HomeContent.
    val songs by viewModel.songs.collectAsState()
    val sort by viewModel.sort.collectAsState()
    val albums by viewModel.albums.collectAsState()
    val artists by viewModel.artists.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    // The cover lambdas return null when a track or album has no hash, so no cache file is looked
    // up for it.
    HomeContent(
        songs = songs,
        sort = sort,
        albums = albums,
        artists = artists,
        playlists = playlists,
        onSetSort = viewModel::setSort,
        onOpenSearch = onOpenSearch,
        onOpenSettings = onOpenSettings,
        onOpenPlayer = onOpenPlayer,
        // The queue is the sorted list on screen, started at the tapped song.
        onPlay = { track -> viewModel.play(songs, songs.indexOf(track)) },
        onEditTags = onEditTags,
        onMakeRingtone = onMakeRingtone,
        onBatchEdit = onBatchEdit,
        onOpenPlaylist = onOpenPlaylist,
        onCreatePlaylist = viewModel::createPlaylist,
        onAddToPlaylist = viewModel::addToPlaylist,
        onCreatePlaylistAndAdd = viewModel::createPlaylistAndAdd,
        onOpenAlbum = onOpenAlbum,
        onOpenArtist = onOpenArtist,
        songCoverFile = { it.artHash?.let(container.coverCache::file) },
        albumCoverFile = { it.coverHash?.let(container.coverCache::file) },
        playlistCoverFileFor = container.coverCache::file,
        centerTrackId = centerTrackId,
        onCenterHandled = onCenterHandled,
    )
}

/**
 * Every list and action comes in as a parameter, and every callback except onSetSort has a
 * default, so a caller may pass only the five lists and onSetSort.
 */
@Composable
fun HomeContent(
    songs: List<TrackEntity>,
    sort: SongSort,
    albums: List<AlbumGroup>,
    artists: List<ArtistGroup>,
    playlists: List<PlaylistSummary>,
    onSetSort: (SongSort) -> Unit,
    modifier: Modifier = Modifier,
    onOpenSearch: () -> Unit = OpenSearchNoOp,
    onOpenSettings: () -> Unit = OpenSettingsNoOp,
    onOpenPlayer: () -> Unit = OpenPlayerNoOp,
    onPlay: (TrackEntity) -> Unit = PlayTrackNoOp,
    onLongPress: (TrackEntity) -> Unit = LongPressTrackNoOp,
    onEditTags: (TrackEntity) -> Unit = EditTagsNoOp,
    onMakeRingtone: (TrackEntity) -> Unit = MakeRingtoneNoOp,
    onBatchEdit: (List<Long>) -> Unit = LongListNoOp,
    onOpenPlaylist: (Long) -> Unit = LongNoOp,
    onCreatePlaylist: (String) -> Unit = StringNoOp,
    onAddToPlaylist: (playlistId: Long, trackIds: List<Long>) -> Unit = { _, _ -> },
    onCreatePlaylistAndAdd: (name: String, trackIds: List<Long>) -> Unit = { _, _ -> },
    onOpenAlbum: (AlbumGroup) -> Unit = AlbumGroupNoOp,
    onOpenArtist: (ArtistGroup) -> Unit = ArtistGroupNoOp,
    songCoverFile: (TrackEntity) -> File? = { null },
    albumCoverFile: (AlbumGroup) -> File? = AlbumGroupNullResult,
    playlistCoverFileFor: (String) -> File? = StringNullResult,
    centerTrackId: Long? = null,
    onCenterHandled: () -> Unit = CenterHandledNoOp,
) {
    val colors = LocalKoodColors.current
    // rememberSaveable keeps the tab index across recreation, unlike the plain remember states
    // below, which start over when the screen is recreated.
    val selectedTab = rememberSaveable { DefaultSelectedTab() }
    // An empty set means selection mode is off; both the top bar and the song rows read this set.
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Non-null only while the long-press action dialog is showing for that track.
    val trackActionsTarget = remember { mutableStateOf<TrackEntity?>(null) }
    // Ids waiting for a playlist pick; null while the add-to-playlist dialog is closed.
    val addToPlaylistIds = remember { mutableStateOf<List<Long>?>(null) }
    // Separate flags let the sort menu and the overflow menu open and close independently.
    val menuExpanded = remember { mutableStateOf(false) }
    val sortMenuExpanded = remember { mutableStateOf(false) }

    Surface(modifier = modifier.fillMaxSize(), color = colors.background) {
        Column(Modifier.fillMaxSize()) {
            // Any selected id replaces the title row with the selection bar; emptying the set
            // brings the title row back.
            if (selectedIds.value.isNotEmpty()) {
                // The add-to-playlist button stores the chosen ids in addToPlaylistIds before
                // emptying selectedIds, so the dialog keeps them even though this bar disappears
                // on the same click.
                SelectionBar(
                    count = selectedIds.value.size,
                    onSelectAll = SelectAllTracks(songs, selectedIds),
                    onClear = ClearSelection(selectedIds),
                    onBatchEdit = BatchEditAction(songs, onBatchEdit, selectedIds),
                    onAddToPlaylist = {
                        addToPlaylistIds.value = batchEditIds(songs.map(TrackEntity::id), selectedIds.value)
                        selectedIds.value = emptySet()
                    },
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title all spare width, which pushes the icon buttons to
                    // the row's end.
                    Text(
                        "音乐",
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    IconButton(onClick = onOpenSearch, modifier = Modifier.testTag("home_search")) {
                        Icon(Icons.Filled.Search, contentDescription = "搜索", tint = colors.text)
                    }
                    IconButton(onClick = onOpenPlayer, modifier = Modifier.testTag("home_player")) {
                        Icon(Icons.Filled.MusicNote, contentDescription = "正在播放", tint = colors.text)
                    }
                    // Sorting only applies to the songs tab.
                    if (selectedTab.intValue == 0) {
                        // The Box anchors the DropdownMenu to the sort button, so the menu opens
                        // at the button.
                        Box {
                            IconButton(
                                onClick = { sortMenuExpanded.value = true },
                                modifier = Modifier.testTag("home_sort"),
                            ) {
                                Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "排序", tint = colors.text)
                            }
                            DropdownMenu(
                                expanded = sortMenuExpanded.value,
                                onDismissRequest = { sortMenuExpanded.value = false },
                            ) {
                                // One item per SongSort entry, in declaration order; each click
                                // handler also receives the menu flag along with its option.
                                SongSort.entries.forEach { option ->
                                    val label = SortOptionLabel(option)
                                    DropdownMenuItem(
                                        text = { label() },
                                        onClick = SortOptionMenuClick(onSetSort, option, sortMenuExpanded),
                                    )
                                }
                            }
                        }
                    }
                    // The overflow menu has its own Box anchor and a single settings entry.
                    Box {
                        IconButton(
                            onClick = { menuExpanded.value = true },
                            modifier = Modifier.testTag("home_more"),
                        ) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多", tint = colors.text)
                        }
                        DropdownMenu(
                            expanded = menuExpanded.value,
                            onDismissRequest = { menuExpanded.value = false },
                        ) {
                            // OpenSettingsAction receives the menu flag together with the
                            // navigation callback.
                            DropdownMenuItem(
                                text = { Text("设置") },
                                modifier = Modifier.testTag("home_settings"),
                                onClick = OpenSettingsAction(onOpenSettings, menuExpanded),
                            )
                        }
                    }
                }
            }
            // Tab clicks go through TabChangeHandler, which is given both the tab state and the
            // selection set.
            val onTabChange = TabChangeHandler(selectedTab, selectedIds)
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = colors.background,
                contentColor = colors.accent,
            ) {
                // The order of HomeTabs must match the when below: index 0 songs, 1 albums, 2
                // artists, anything else playlists.
                HomeTabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.intValue == index,
                        onClick = { onTabChange(index) },
                        text = { Text(title, color = colors.text) },
                    )
                }
            }
            // else covers index 3 and any other value, so an unexpected index shows the playlists.
            when (selectedTab.intValue) {
                // SongList receives the selection set's current value, so toggling an id
                // recomposes the rows; centerTrackId and its handler pass through unchanged.
                0 -> SongList(
                    tracks = songs,
                    onPlay = onPlay,
                    sort = sort,
                    onLongPress = TrackLongPressHandler(onLongPress, trackActionsTarget),
                    coverFileFor = songCoverFile,
                    selectedIds = selectedIds.value,
                    onToggleSelection = TrackSelectionToggle(selectedIds),
                    centerTrackId = centerTrackId,
                    onCenterHandled = onCenterHandled,
                )
                // The album grid and the artist list share albumCoverFile; the artist list uses it
                // for each artist's first album.
                1 -> AlbumGrid(albums, albumCoverFile, onOpenAlbum)
                2 -> ArtistList(artists, albumCoverFile, onOpenArtist)
                else -> PlaylistListContent(
                    summaries = playlists,
                    onOpen = onOpenPlaylist,
                    onCreate = onCreatePlaylist,
                    coverFileFor = playlistCoverFileFor,
                )
            }
        }
    }

    // Each dialog is shown only while its state holds a value. Every action row closes this dialog
    // before running its callback, so choosing add to playlist swaps it for the playlist dialog.
    trackActionsTarget.value?.let { track ->
        TrackActionsDialog(
            track = track,
            onDismiss = { trackActionsTarget.value = null },
            onEditTags = { onEditTags(track) },
            onMakeRingtone = { onMakeRingtone(track) },
            onAddToPlaylist = { addToPlaylistIds.value = listOf(track.id) },
            onSelect = { TrackSelectionToggle(selectedIds)(track) },
        )
    }
    // Picking a playlist and creating one both pass the captured ids and then clear
    // addToPlaylistIds, which closes the dialog; dismissing clears it without adding anything.
    addToPlaylistIds.value?.let { ids ->
        AddToPlaylistDialog(
            summaries = playlists,
            onPick = { playlistId ->
                onAddToPlaylist(playlistId, ids)
                addToPlaylistIds.value = null
            },
            onCreate = { name ->
                onCreatePlaylistAndAdd(name, ids)
                addToPlaylistIds.value = null
            },
            onDismiss = { addToPlaylistIds.value = null },
        )
    }
}

/**
 * The list order fixes the tab indices stored in selectedTab and matched by the when in
 * HomeContent.
 */
private val HomeTabs = listOf("歌曲", "专辑", "歌手", "歌单")

/** 排序菜单里每个选项的文字。 */
fun sortLabel(sort: SongSort): String = when (sort) {
    // The when has no else branch, so a new SongSort entry will not compile until it gets a label
    // here.
    SongSort.TITLE -> "按标题"
    SongSort.ARTIST -> "按歌手"
    SongSort.ALBUM -> "按专辑"
    SongSort.DURATION -> "按时长"
    SongSort.ADDED_AT -> "按添加时间"
}

/**
 * Holds no state: it shows the count and forwards each button to its callback.
 */
@Composable
private fun SelectionBar(
    count: Int,
    onSelectAll: () -> Unit,
    onClear: () -> Unit,
    onBatchEdit: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // count is the size of the selected set as passed in, for example "已选 3 首" for three ids.
        Text("已选 $count 首", modifier = Modifier.weight(1f), color = colors.text, fontSize = 15.sp)
        TextButton(onClick = onSelectAll, modifier = Modifier.testTag("selection_select_all")) { Text("全选") }
        TextButton(onClick = onClear, modifier = Modifier.testTag("selection_clear")) { Text("取消") }
        TextButton(onClick = onAddToPlaylist, modifier = Modifier.testTag("selection_add_to_playlist")) { Text("加入歌单") }
        TextButton(onClick = onBatchEdit, modifier = Modifier.testTag("selection_batch_edit")) { Text("批量编辑") }
    }
}

@Composable
fun AlbumGrid(
    albums: List<AlbumGroup>,
    coverFileFor: (AlbumGroup) -> File?,
    onOpenAlbum: (AlbumGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Two fixed columns with 16 dp padding; a key per album lets a card keep its state when the
    // list reorders.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The cell object is rebuilt each time the grid's content lambda runs and is invoked with
        // the item scope and index.
        val cell = AlbumGridCell(albums, coverFileFor, onOpenAlbum)
        // Lazy grids require unique keys, so two albums that produce the same AlbumItemKey would
        // make the grid throw.
        items(count = albums.size, key = { AlbumItemKey(albums[it]) }) { index -> cell(this, index) }
    }
}

@Composable
fun AlbumCard(album: AlbumGroup, coverFile: File?, onClick: () -> Unit) {
    val colors = LocalKoodColors.current
    // The whole column, cover and both text lines, is one click target.
    Column(Modifier.fillMaxWidth().testTag("album_card").clickable(onClick = onClick)) {
        // aspectRatio(1f) makes the cover a square as wide as the grid cell.
        TrackArtwork(
            title = album.name,
            coverFile = coverFile,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            cornerRadius = 10.dp,
            glyphSize = 32.sp,
        )
        Text(
            album.name,
            modifier = Modifier.padding(top = 6.dp),
            color = colors.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null albumArtist is shown as "未知歌手".
        Text(
            album.albumArtist ?: "未知歌手",
            color = colors.text.copy(alpha = 0.6f),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ArtistList(
    artists: List<ArtistGroup>,
    albumCoverFile: (AlbumGroup) -> File?,
    onOpenArtist: (ArtistGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalKoodColors.current
    // The bottom content padding keeps the last artist row off the screen's edge.
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {
        // Rows are keyed by ArtistNameKey, and a null content type puts every row in one reuse
        // group.
        items(artists, key = ArtistNameKey, contentType = ArtistNullContentType) { artist ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("artist_row")
                    .clickable(onClick = OpenArtistAction(onOpenArtist, artist))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Like the artist page, the first album's cover stands for the artist.
                TrackArtwork(
                    title = artist.name,
                    coverFile = artist.albums.firstOrNull()?.let(albumCoverFile),
                    modifier = Modifier.size(48.dp),
                    cornerRadius = 24.dp,
                )
                // The spacer keeps 12 dp between the round cover and the text column.
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        artist.name,
                        color = colors.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Reads, for example, "12 首 · 3 张专辑": the track count, then the number of
                    // albums.
                    Text(
                        "${artist.trackCount} 首 · ${artist.albums.size} 张专辑",
                        color = colors.text.copy(alpha = 0.55f),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** 长按歌曲后的操作：编辑标签、制作铃声、加入歌单、多选。 */
@Composable
private fun TrackActionsDialog(
    track: TrackEntity,
    onDismiss: () -> Unit,
    onEditTags: () -> Unit,
    onMakeRingtone: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onSelect: () -> Unit,
) {
    // confirmButton is left empty; the actions live in the text slot, and the only button is
    // cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                // Each row dismisses first and then runs its action, so the action can open
                // another dialog without this one still showing.
                ActionRow("编辑标签", "track_action_edit") { onDismiss(); onEditTags() }
                ActionRow("制作铃声", "track_action_ringtone") { onDismiss(); onMakeRingtone() }
                ActionRow("加入歌单", "track_action_add_to_playlist") { onDismiss(); onAddToPlaylist() }
                ActionRow("多选", "track_action_select") { onDismiss(); onSelect() }
            }
        },
    )
}

@Composable
private fun ActionRow(text: String, tag: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 12 dp of vertical padding is inside the touch area.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().testTag(tag).clickable(onClick = onClick).padding(vertical = 12.dp),
        fontSize = 15.sp,
    )
}

/** 选择已有歌单，或新建一个歌单并加入。 */
@Composable
fun AddToPlaylistDialog(
    summaries: List<PlaylistSummary>,
    onPick: (Long) -> Unit,
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // creating and name are remembered inside the dialog, so both start over each time the dialog
    // leaves composition and opens again.
    val creating = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // The title and body switch between the playlist list and the name field according to
    // creating.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (creating.value) "新建歌单" else "加入歌单") },
        text = {
            if (creating.value) {
                // The name field is single-line, and its change handler is given the name state.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = AddToPlaylistNameChange(name),
                    label = { Text("歌单名称") },
                    singleLine = true,
                    modifier = Modifier.testTag("add_to_playlist_name"),
                )
            } else {
                // The first item is the new-playlist row, followed by one row per playlist keyed
                // by playlist id.
                LazyColumn {
                    item {
                        ActionRow("新建歌单", "add_to_playlist_new", AddToPlaylistStartCreate(creating))
                    }
                    // Each label shows the name and the track count, for example "跑步（5 首）".
                    items(summaries, key = { it.playlist.id }) { summary ->
                        ActionRow(
                            "${summary.playlist.name}（${summary.trackCount} 首）",
                            "add_to_playlist_item",
                            AddToPlaylistPickAction(onPick, summary),
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (creating.value) {
                // The create button is disabled while the name is blank, for example "   ", so it
                // cannot be pressed with a blank name.
                TextButton(
                    onClick = AddToPlaylistCreateAction(onCreate, name),
                    enabled = name.value.isNotBlank(),
                    modifier = Modifier.testTag("add_to_playlist_create"),
                ) { Text("创建") }
            }
        },
        dismissButton = {
            val label = AddToPlaylistCancelLabel(creating)
            TextButton(onClick = AddToPlaylistCancelAction(onDismiss, creating, name)) { label(this) }
        },
    )
}
