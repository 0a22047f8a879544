/*
 * Shows a batch tag editor for a set of tracks: the route argument is parsed into ids, and a
 * ViewModel keyed by that argument loads them and holds the form state. The screen draws from that
 * state and sends every edit (field text, cover pick or removal, auto-numbering, save) back to the
 * ViewModel. Save outcomes come as separate events from viewModel.results and are kept in a local
 * `result`. Every edit callback calls clearResult() before it forwards the change, so an old
 * summary is hidden as soon as the form changes. The cover preview is decoded from JPEG bytes in
 * the state, and the private composables below draw the top bar, cover box, result summary and
 * loading or empty messages.
 */
package com.fenberex.kood.music.player.ui.editor

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.tag.BatchResult
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors

/**
 * 批量编辑页：对所选歌曲统一写入表单中填写的字段，保存后显示结果摘要。
 */
@Composable
fun BatchEditorScreen(
    idsArgument: String,
    onBack: () -> Unit,
) {
    // Keyed by idsArgument, so the ids are parsed again only when the route argument changes, not
    // on every recomposition.
    val ids = remember(idsArgument) { parseTrackIds(idsArgument) }
    val context = LocalContext.current
    // The container is reached by casting the application, so this screen needs the app's
    // Application class to be KoodMusicApplication, or the cast throws ClassCastException.
    val container = (context.applicationContext as KoodMusicApplication).container
    // Passing idsArgument as the key gives each selection its own ViewModel in the same store, and
    // the factory captures the parsed ids for that instance.
    val viewModel: BatchEditorViewModel = viewModel(
        key = idsArgument,
        factory = BatchEditorViewModel.factory(container, ids),
    )
    val state by viewModel.state.collectAsState()
    val colors = LocalKoodColors.current
    // Kept with remember instead of in the ViewModel state, so the summary lasts only as long as
    // this composition; null means no panel.
    var result by remember { mutableStateOf<BatchResult?>(null) }

    // 任何新的编辑操作都会收起上一次保存的结果
    fun clearResult() {
        result = null
    }

    // 保存结果以一次性事件的形式送达
    LaunchedEffect(viewModel) {
        // Keyed on the ViewModel instance, so collection starts once and runs until the screen
        // leaves composition; each emission replaces the summary shown.
        viewModel.results.collect { batchResult ->
            result = batchResult
        }
    }

    // PickVisualMedia gives null when the user backs out, and then nothing changes, so the
    // previous summary stays visible.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            clearResult()
            viewModel.onCoverPicked(uri)
        }
    }

    // The remember key is the byte array, and arrays compare by reference, so a new array with the
    // same bytes is decoded again; undecodable bytes make decodeByteArray return null and leave no
    // preview.
    val coverBitmap = remember(state.coverPreviewJpeg) {
        state.coverPreviewJpeg?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }

    // innerPadding from the Scaffold is applied to the outer column so content clears the system
    // insets the Scaffold reports.
    Scaffold(containerColor = colors.background) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Save stays disabled until loading ends and only if some tracks were found;
            // BatchTopBar also turns it off while `saving` is true.
            BatchTopBar(
                trackCount = state.trackCount,
                saving = state.saving,
                enabled = state.loaded && !state.notFound,
                onBack = onBack,
                onSave = {
                    clearResult()
                    viewModel.save()
                },
            )
            // The checks run in this order, so "not found" is shown only after loading has
            // finished, and the form only when both checks pass.
            if (!state.loaded) {
                BatchMessage("正在加载…")
            } else if (state.notFound) {
                BatchMessage("没有可编辑的歌曲")
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                ) {
                    Text(
                        text = "留空的字段不会修改；所选歌曲将依次写入",
                        color = colors.text.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Picking an image clears the summary in the picker callback above and not
                    // here, so cancelling the picker leaves the summary in place.
                    BatchCoverEditor(
                        bitmap = coverBitmap,
                        removeCover = state.removeCover,
                        onPick = OpenImagePicker(pickImage),
                        onRemove = {
                            clearResult()
                            viewModel.removeCover()
                        },
                        onCancelRemove = {
                            clearResult()
                            viewModel.cancelRemoveCover()
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    // A validation message from the ViewModel is shown above the fields and in the
                    // accent colour while it is non-null.
                    state.validationMessage?.let { message ->
                        Text(
                            text = message,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .testTag("batch_validation"),
                            color = colors.accent,
                            fontSize = 12.sp,
                        )
                    }
                    // Each field sends its text with a BatchEditorField key, so the ViewModel has
                    // one update path for all five fields.
                    EditorField(
                        label = "歌手",
                        value = state.form.artist,
                        onValueChange = {
                            clearResult()
                            viewModel.onFieldChange(BatchEditorField.ARTIST, it)
                        },
                        tag = "batch_field_artist",
                    )
                    EditorField(
                        label = "专辑",
                        value = state.form.album,
                        onValueChange = {
                            clearResult()
                            viewModel.onFieldChange(BatchEditorField.ALBUM, it)
                        },
                        tag = "batch_field_album",
                    )
                    EditorField(
                        label = "专辑歌手",
                        value = state.form.albumArtist,
                        onValueChange = {
                            clearResult()
                            viewModel.onFieldChange(BatchEditorField.ALBUM_ARTIST, it)
                        },
                        tag = "batch_field_album_artist",
                    )
                    // Both fields get weight 1f, so year and genre split the row's width evenly,
                    // with the 12.dp gap between them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // KeyboardType.Number only picks the soft keyboard layout; it doesn't stop
                        // other characters from reaching onFieldChange.
                        EditorField(
                            label = "年份",
                            value = state.form.year,
                            onValueChange = {
                                clearResult()
                                viewModel.onFieldChange(BatchEditorField.YEAR, it)
                            },
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Number,
                            tag = "batch_field_year",
                        )
                        EditorField(
                            label = "流派",
                            value = state.form.genre,
                            onValueChange = {
                                clearResult()
                                viewModel.onFieldChange(BatchEditorField.GENRE, it)
                            },
                            modifier = Modifier.weight(1f),
                            tag = "batch_field_genre",
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "曲序自动编号",
                                color = colors.text,
                                fontSize = 14.sp,
                            )
                            Text(
                                text = "按选择顺序写入 1 至 N",
                                color = colors.text.copy(alpha = 0.55f),
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                        // Like the fields, toggling auto-numbering clears the summary first and
                        // then forwards the new checked value.
                        Switch(
                            checked = state.autoNumber,
                            onCheckedChange = {
                                clearResult()
                                viewModel.onAutoNumberChange(it)
                            },
                            modifier = Modifier.testTag("batch_auto_number"),
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // The summary is drawn at the end of the scrolling column, and titleFor is the
                    // ViewModel's trackTitle, used to name failed tracks by id.
                    result?.let { current ->
                        BatchResultPanel(
                            result = current,
                            titleFor = viewModel::trackTitle,
                        )
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws the back button, the title with the track count, and the save action; the save button and
 * its label colour both follow `enabled && !saving`, so it can't be pressed twice while a save
 * runs.
 */
@Composable
private fun BatchTopBar(
    trackCount: Int,
    saving: Boolean,
    enabled: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = colors.text,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "批量编辑",
                color = colors.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The count line is hidden while trackCount is 0, for example before loading finishes.
            if (trackCount > 0) {
                Text(
                    text = "$trackCount 首",
                    color = colors.text.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                )
            }
        }
        TextButton(
            onClick = onSave,
            enabled = enabled && !saving,
            modifier = Modifier.testTag("batch_save"),
        ) {
            // The Text sets its colour explicitly, which overrides the button's disabled content
            // colour, so the dimmed look is worked out here from the same condition.
            Text(
                text = if (saving) "保存中…" else "保存",
                color = if (enabled && !saving) colors.accent else colors.text.copy(alpha = 0.4f),
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * Draws a 96.dp cover box with a pick button and a remove/cancel toggle; the box shows one of
 * three states chosen from bitmap and removeCover.
 */
@Composable
private fun BatchCoverEditor(
    bitmap: ImageBitmap?,
    removeCover: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
    onCancelRemove: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(10.dp)),
            color = colors.surface,
        ) {
            // The branches run in order, so a decoded preview wins even if removeCover is true;
            // the removal notice shows only with no bitmap, and "unchanged" only when neither
            // applies.
            when {
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = "封面预览",
                    modifier = Modifier.fillMaxSize().testTag("batch_cover_preview"),
                    contentScale = ContentScale.Crop,
                )

                removeCover -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "将移除\n所有封面",
                        color = colors.accent,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                else -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "封面不变",
                        color = colors.text.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column {
            OutlinedButton(
                onClick = onPick,
                modifier = Modifier.testTag("batch_pick_cover"),
            ) {
                Text(text = "选择图片替换所有封面", fontSize = 13.sp)
            }
            // Only one of the two text buttons appears: cancel while removal is pending, remove
            // otherwise.
            if (removeCover) {
                TextButton(
                    onClick = onCancelRemove,
                    modifier = Modifier.testTag("batch_cancel_remove_cover"),
                ) {
                    Text(text = "取消移除", color = colors.text.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            } else {
                TextButton(
                    onClick = onRemove,
                    modifier = Modifier.testTag("batch_remove_cover"),
                ) {
                    Text(text = "移除封面", color = colors.text.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Shows how many tracks were saved and, when some failed, a row that can be tapped to open a list
 * of failed tracks with their reasons.
 */
@Composable
private fun BatchResultPanel(result: BatchResult, titleFor: (Long) -> String?) {
    val colors = LocalKoodColors.current
    // Keyed on result, so each new summary starts with the failure list closed, even if the
    // previous one was left open.
    var expanded by remember(result) { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("batch_result"),
        shape = RoundedCornerShape(10.dp),
        color = colors.surface,
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                text = "已成功更新 ${result.success} 首",
                color = colors.text,
                fontSize = 13.sp,
            )
            // With no failures, only the success line is shown and there is nothing to expand.
            if (result.failed.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = !expanded }
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "${result.failed.size} 首更新失败",
                        color = colors.accent,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // The arrow and its contentDescription both follow `expanded`, so screen
                    // readers hear the action the tap will perform.
                    Icon(
                        imageVector = if (expanded) {
                            Icons.Filled.KeyboardArrowUp
                        } else {
                            Icons.Filled.KeyboardArrowDown
                        },
                        contentDescription = if (expanded) "收起" else "展开",
                        tint = colors.text.copy(alpha = 0.6f),
                        modifier = Modifier.size(18.dp),
                    )
                }
                if (expanded) {
                    // Each failure is split into the track id and the reason text shown under the
                    // title.
                    result.failed.forEach { (id, reason) ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .testTag("batch_failure_item"),
                        ) {
                            // When titleFor returns null for an id, a fallback label is built from
                            // the id, for example id 42 gives "歌曲 #42".
                            Text(
                                text = titleFor(id) ?: "歌曲 #$id",
                                color = colors.text,
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                            Text(
                                text = reason,
                                color = colors.text.copy(alpha = 0.6f),
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the space below the top bar with one centred, dimmed line, used for both the loading and
 * the empty state.
 */
@Composable
private fun BatchMessage(text: String) {
    val colors = LocalKoodColors.current
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = colors.text.copy(alpha = 0.7f), fontSize = 13.sp)
    }
}
