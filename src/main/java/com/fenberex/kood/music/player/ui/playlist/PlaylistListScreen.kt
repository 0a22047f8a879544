/*
 * Renders the playlist tab: a full-width row that opens a name dialog, followed by either an
 * empty-state message or a lazy list of playlist cards. PlaylistListContent holds the only local
 * state, a flag for whether the dialog is showing. It passes the open callback and the cover
 * lookup down through PlaylistCard to PlaylistCollage. New names go to the caller through onCreate
 * and taps go out through onOpen, so no playlists are stored here. Covers come from coverFileFor,
 * which defaults to returning null, leaving every collage as plain coloured cells.
 */
package com.fenberex.kood.music.player.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage

import com.fenberex.kood.music.player.data.repository.PlaylistSummary
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors

import java.io.File

/**
 * 歌单 Tab 主体：「新建歌单」按钮（独占一行）+ 用户歌单列表。
 */
@Composable
fun PlaylistListContent(
    summaries: List<PlaylistSummary>,
    onOpen: (Long) -> Unit,
    onCreate: (String) -> Unit,
    modifier: Modifier = Modifier,
    coverFileFor: (String) -> File? = { null },
) {
    // Theme colours are read from the composition local once and shared by every element below.
    val c = LocalKoodColors.current
    // The flag is remembered across recompositions. The create row sets it to true, and
    // dismissing, cancelling or confirming resets it.
    var showCreateDialog by remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxSize()) {
        // "新建歌单" 整行按钮，点击展开输入对话框
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("playlist_create_button")
                .clickable { showCreateDialog = true }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp rounded tile on the surface colour holds the accent-tinted plus icon.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.surface),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = c.accent,
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                "新建歌单",
                color = c.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // ── 用户歌单 ──
        if (summaries.isEmpty()) {
            // With no playlists, this box fills the space below the create row and centres the
            // message there.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "暂无歌单",
                    color = c.text.copy(alpha = 0.65f),
                    fontSize = 13.sp,
                )
            }
        } else {
            // The list fills the remaining height and has no top padding, so the first card sits
            // directly under the create row.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // Items are keyed by playlist id so Compose keeps each card's identity when
                // summaries change. Two summaries with the same id would make LazyColumn throw on
                // the duplicate key.
                items(summaries, key = { it.playlist.id }) { s ->
                    PlaylistCard(
                        summary = s,
                        coverFileFor = coverFileFor,
                        onOpen = { onOpen(s.playlist.id) },
                    )
                }
            }
        }
    }

    // The dialog sits outside the Column and is composed only while the flag is true.
    if (showCreateDialog) {
        // Because name is remembered inside the if block, it is dropped when the dialog leaves
        // composition, so each new dialog opens with an empty field.
        var name by remember { mutableStateOf("") }
        // Confirm stays disabled until name has a non-whitespace character. The trimmed text is
        // sent, so "  Rock " becomes "Rock". Tapping outside, pressing back or choosing cancel
        // only closes the dialog.
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { Text("新建歌单") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("歌单名称") },
                    singleLine = true,
                    modifier = Modifier.testTag("playlist_create"),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onCreate(name.trim())
                        showCreateDialog = false
                    },
                    enabled = name.isNotBlank(),
                    modifier = Modifier.testTag("playlist_create_confirm"),
                ) { Text("创建") }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) { Text("取消") }
            },
        )
    }
}

/**
 * The whole row is one click target that calls onOpen. The collage sits on the left and the text
 * column takes the remaining width.
 */
@Composable
private fun PlaylistCard(
    summary: PlaylistSummary,
    coverFileFor: (String) -> File?,
    onOpen: () -> Unit,
) {
    val c = LocalKoodColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("playlist_card")
            .clickable(onClick = onOpen)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the cover hashes and the lookup are passed; the collage decides which cells get
        // images.
        PlaylistCollage(
            hashes = summary.coverHashes,
            coverFileFor = coverFileFor,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the column fill the space left after the 56dp collage and the 12dp
        // spacer, so long names are ellipsized on one line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                summary.playlist.name,
                color = c.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The track count is followed by the unit suffix, for example "12 首".
            Text(
                "${summary.trackCount} 首",
                color = c.text.copy(alpha = 0.55f),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * A 56dp square clipped to rounded corners, split into two equal rows of two equal cells each.
 */
@Composable
private fun PlaylistCollage(
    hashes: List<String>,
    coverFileFor: (String) -> File?,
) {
    val c = LocalKoodColors.current
    // 2x2 grid：可用专辑封面填充；不够时显示交替底色的占位格。
    Column(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp)),
    ) {
        // Row-major indexing: row 0 yields indices 0 and 1, row 1 yields 2 and 3, so only the
        // first four hashes are used.
        repeat(2) { row ->
            Row(modifier = Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
                repeat(2) { col ->
                    val idx = row * 2 + col
                    // getOrNull returns null past the end. With three hashes, for example, the
                    // bottom-right cell gets no image.
                    val hash = hashes.getOrNull(idx)
                    // The lookup runs only for an existing hash, and a null file leaves the cell
                    // as a bare placeholder.
                    val file = hash?.let { coverFileFor(it) }
                    // (row + col) % 2 gives a checkerboard: cells 0 and 3 use the surface colour,
                    // and cells 1 and 2 use the accent at 18% alpha. The background also shows
                    // behind images.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(
                                if ((row + col) % 2 == 0) c.surface else c.accent.copy(alpha = 0.18f),
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (file != null) {
                            // The loading and error slots are empty, so the cell's background
                            // stays visible until the image draws or if it fails. Crop fills the
                            // cell without letterboxing.
                            SubcomposeAsyncImage(
                                model = file,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                loading = {},
                                error = {},
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }
}
