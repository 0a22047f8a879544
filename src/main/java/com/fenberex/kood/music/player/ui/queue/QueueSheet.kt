/*
 * Shows the play queue either inside a modal bottom sheet (QueueSheet) or as bare content
 * (QueueSheetContent), with a header carrying the count and two actions, a lazy list of rows, and
 * two confirmation dialogs. QueueSheetContent holds all screen state in remembered MutableStates:
 * the two dialog flags, the typed playlist name, the saving flag, and the drag index and pixel
 * delta. It hands those states to small callable classes such as ClearDialogDismiss,
 * PlaylistNameChange and SaveAsPlaylistClick, which change them when invoked. The list's row
 * content, keys and content types are all built from the same queue list, and QueueRow draws a
 * single row.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.fenberex.kood.music.player.ui.home.TrackArtwork
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import java.io.File
import kotlinx.coroutines.Dispatchers

/** Row height; drag reordering counts rows in this unit. */
private val QUEUE_ROW_HEIGHT = 64.dp

/**
 * Bottom sheet around [QueueSheetContent]; dismissing it only closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueSheet(
    queue: List<QueueRowData>,
    currentIndex: Int,
    onDismiss: () -> Unit,
    coverFileFor: (String) -> File? = QueueSheetNoCoverFile,
    onJump: (Int) -> Unit = QueueJumpNoOp,
    onRemove: (Int) -> Unit = QueueRemoveNoOp,
    onMove: (Int, Int) -> Unit = QueueMoveNoOp,
    onClear: () -> Unit = QueueClearNoOp,
    onSaveAsPlaylist: suspend (String) -> Boolean = { false },
) {
    // The sheet's container uses the theme surface colour, the same colour QueueRow paints behind
    // each row.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = LocalKoodColors.current.surface,
    ) {
        // Every callback is passed through unchanged. Only the coverFileFor default differs from
        // QueueSheetContent's default, and both defaults return null for any hash.
        QueueSheetContent(
            queue = queue,
            currentIndex = currentIndex,
            coverFileFor = coverFileFor,
            onJump = onJump,
            onRemove = onRemove,
            onMove = onMove,
            onClear = onClear,
            onSaveAsPlaylist = onSaveAsPlaylist,
        )
    }
}

/**
 * Queue list: tap jumps, an end-to-start swipe removes, a long-press drag reorders; the header
 * clears the queue (after confirmation) or saves it as a playlist.
 */
@Composable
fun QueueSheetContent(
    queue: List<QueueRowData>,
    currentIndex: Int,
    modifier: Modifier = Modifier,
    coverFileFor: (String) -> File? = QueueContentNoCoverFile,
    onJump: (Int) -> Unit = QueueJumpNoOp,
    onRemove: (Int) -> Unit = QueueRemoveNoOp,
    onMove: (Int, Int) -> Unit = QueueMoveNoOp,
    onClear: () -> Unit = QueueClearNoOp,
    onSaveAsPlaylist: suspend (String) -> Boolean = { false },
) {
    val colors = LocalKoodColors.current
    // Captured here so the save click can show its toast after the coroutine finishes.
    val context = LocalContext.current
    // The toast after saving needs the main thread, so the scope names it outright.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // These states live only while this composable stays in composition. They are never reset by
    // the queue changing.
    val showClearDialog = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    // Neither SaveDialogDismiss nor SaveAsPlaylistClick clears this name, so reopening the dialog
    // shows the last text typed.
    val playlistName = remember { mutableStateOf("") }
    // The save coroutine sets this to true while onSaveAsPlaylist runs and back to false
    // afterwards. The confirm button stays disabled in the meantime.
    val saving = remember { mutableStateOf(false) }
    // A null index means no drag is in progress. The delta sums vertical pixels since the drag
    // started. RowDragStart, RowDragEnd and RowDragCancel each reset both values.
    val draggingIndex = remember { mutableStateOf<Int?>(null) }
    val dragDelta = remember { mutableStateOf(0f) }
    // Computed in pixels so the drag end can turn a pixel delta into a row count. For example, at
    // density 2.0 the row is 128px, so a 200px drag gives 1.56, which rounds to 2 rows.
    val rowHeightPx = with(LocalDensity.current) { QUEUE_ROW_HEIGHT.toPx() }

    Column(modifier.fillMaxWidth().testTag("queue_sheet")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "播放队列 (${queue.size})",
                color = colors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            // Both header actions are disabled when the queue is empty, so neither save nor clear
            // can start with no rows.
            TextButton(onClick = { showSaveDialog.value = true }, enabled = queue.isNotEmpty()) {
                Text("存为歌单", color = colors.accent)
            }
            TextButton(onClick = { showClearDialog.value = true }, enabled = queue.isNotEmpty()) {
                Text("清空", color = colors.accent)
            }
        }
        // Shown above a LazyColumn that then has zero items.
        if (queue.isEmpty()) {
            Text(
                text = "队列为空",
                color = colors.text.copy(alpha = 0.65f),
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
            )
        }
        // Built once per composition from the current queue, drag state and callbacks, then
        // invoked for each index inside the lazy scope.
        val itemContent = QueueSheetItemContent(
            queue, onRemove, queue, draggingIndex, dragDelta, rowHeightPx, onMove, currentIndex, coverFileFor, onJump,
        )
        LazyColumn(Modifier.fillMaxWidth().testTag("queue_list")) {
            // The key function is built on QueueRowKey, which joins track id and index. A moved
            // row therefore gets a new key: track 7 moved from 0 to 3 goes from 7:0 to 7:3.
            items(
                count = queue.size,
                key = QueueSheetItemKey(QueueRowKey, queue),
                contentType = QueueSheetItemType(queue),
            ) { index -> itemContent(this, index) }
        }
    }

    // onClear can run only through the confirm button. Both outside dismissal and the cancel
    // button just flip the flag back.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = ClearDialogDismiss(showClearDialog),
            title = { Text("清空播放队列？") },
            confirmButton = {
                TextButton(onClick = ClearConfirmAction(onClear, showClearDialog)) { Text("确定清空") }
            },
            dismissButton = {
                TextButton(onClick = ClearDialogDismiss(showClearDialog)) { Text("取消") }
            },
        )
    }

    // Confirm is enabled only when no save is running and the name has a non-blank character; an
    // input of "   " keeps it disabled. The dialog closes when the save coroutine ends, not when
    // the button is clicked.
    if (showSaveDialog.value) {
        AlertDialog(
            onDismissRequest = SaveDialogDismiss(showSaveDialog),
            title = { Text("保存为歌单") },
            text = {
                OutlinedTextField(
                    value = playlistName.value,
                    onValueChange = PlaylistNameChange(playlistName),
                    label = { Text("歌单名称") },
                    singleLine = true,
                    modifier = Modifier.testTag("queue_playlist_name"),
                )
            },
            confirmButton = {
                val label = SaveButtonLabel(saving)
                TextButton(
                    onClick = SaveAsPlaylistClick(
                        scope, playlistName, context, saving, onSaveAsPlaylist, showSaveDialog,
                    ),
                    enabled = !saving.value && playlistName.value.isNotBlank(),
                ) { label(this) }
            },
            dismissButton = {
                TextButton(onClick = SaveDialogDismiss(showSaveDialog)) { Text("取消") }
            },
        )
    }
}

/** One queue row; the current track is drawn in the accent colour. */
@Composable
internal fun QueueRow(
    row: QueueRowData,
    index: Int,
    isCurrent: Boolean,
    coverFile: File?,
    onJump: (Int) -> Unit,
) {
    val colors = LocalKoodColors.current
    // The opaque surface background comes before clickable and padding, so the whole row, padding
    // included, is tappable and covers whatever is drawn behind it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(QUEUE_ROW_HEIGHT)
            .background(colors.surface)
            .clickable { onJump(index) }
            .padding(horizontal = 20.dp)
            .testTag("queue_row"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The file may be null, and TrackArtwork also receives the title to draw with.
        TrackArtwork(row.title, coverFile, Modifier.size(44.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // isCurrent drives both the colour and the weight of the title. The artist line below
            // never changes with it.
            Text(
                text = row.title,
                color = if (isCurrent) colors.accent else colors.text,
                fontSize = 15.sp,
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = row.artist,
                color = colors.text.copy(alpha = 0.6f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Red strip shown behind a row while it is swiped away. */
@Composable
internal fun QueueSheetBackgroundContent() {
    // Uses a fixed red rather than a theme colour. The label sits at the end edge, the side an
    // end-to-start swipe uncovers.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFFD32F2F)).padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text("删除", color = Color.White, fontSize = 14.sp)
    }
}
