/*
 * Renders the tag editor for one track as a Compose screen driven by a TagEditorViewModel, which
 * is built from the application container and the track id. The screen collects the view model's
 * state flow and redraws on each emission, while a separate events flow drives snackbars and the
 * write-failure dialog. User input goes back only through view-model callbacks: field edits, cover
 * pick and removal, save, DB-only apply, AI trigger, adopt, revert and retry, and privacy accept
 * or decline. The private helpers below take plain values and lambdas rather than the view model,
 * so the main screen is the only place that wires state to actions.
 */
package com.fenberex.kood.music.player.ui.editor

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import coil.compose.AsyncImage
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.ai.AiSuggestion
import com.fenberex.kood.music.player.data.tag.TagField
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import java.io.File
import kotlin.math.roundToInt

/**
 * 标签编辑屏：基础元数据表单（标题 / 歌手 / 专辑 / 专辑歌手 / 音轨号 / 碟号 / 年份 / 流派）、封面编辑、
 * AI 建议区，以及保存结果反馈（失败对话框）与 AI 隐私披露对话框。
 */
@Composable
fun TagEditorScreen(
    trackId: Long,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The cast assumes the running Application is KoodMusicApplication. Its container supplies
    // both the view-model factory and the cover cache used further down.
    val app = LocalContext.current.applicationContext as KoodMusicApplication
    val container = app.container
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner and
    // calls the factory only when none exists yet. The trackId passed here therefore matters only
    // at first creation for this owner.
    val viewModel: TagEditorViewModel = viewModel(
        factory = TagEditorViewModel.factory(container, trackId),
    )
    // Every new TagEditorState emitted by the view model triggers recomposition of everything that
    // reads `state` below.
    val state by viewModel.state.collectAsState()
    val colors = LocalKoodColors.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Holds the last Failed event so the dialog outlives the snackbar. It uses plain remember, so
    // it is dropped when this composition is recreated, while the view-model state is not.
    var failureDialog by remember { mutableStateOf<TagEditorEvent.Failed?>(null) }

    // 待保存新封面的预览：把 JPEG 字节解码为 ImageBitmap，解码失败时为 null。
    val coverPreview: ImageBitmap? = remember(state.coverPreviewJpeg) {
        // The key is the byte array reference, so decoding reruns only when a new array arrives.
        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, which leaves the
        // preview null and lets CoverEditor fall back to the existing cover.
        state.coverPreviewJpeg?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }
    // 既有封面：标记移除时不显示，否则按 hash 从 CoverCache 取文件。
    val coverFile: File? = remember(state.existingCoverHash, state.removeCover) {
        // removeCover is tested first, so a pending removal hides the cached cover even while a
        // hash is still known. The `!!` is needed because a property read through `state` cannot
        // be smart-cast after the null check.
        when {
            state.removeCover -> null
            state.existingCoverHash == null -> null
            else -> container.coverCache.file(state.existingCoverHash!!)
        }
    }

    // Keyed on the view model, so collection starts once and restarts only if a different instance
    // appears. showSnackbar suspends until the snackbar is dismissed, so events are handled one at
    // a time and a second event waits for the first.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is TagEditorEvent.Saved -> {
                    // A successful save closes any failure dialog still open from an earlier
                    // attempt, before the success message is shown.
                    failureDialog = null
                    snackbarHostState.showSnackbar(event.message)
                }
                is TagEditorEvent.Failed -> {
                    // showSnackbar suspends first, so failureDialog is set only after this
                    // snackbar ends. The dialog therefore appears after the message rather than
                    // alongside it.
                    snackbarHostState.showSnackbar(event.reason)
                    failureDialog = event
                }
                // Nothing and Nudge are matched by equality, without `is`, because they are single
                // objects rather than classes carrying data.
                TagEditorEvent.Nothing -> snackbarHostState.showSnackbar("没有需要保存的新内容")
                TagEditorEvent.Nudge -> snackbarHostState.showSnackbar("建议输入文本，AI 会帮你结构化")
            }
        }
    }

    // The photo picker hands back null when the user cancels, and that result is ignored. Only a
    // chosen image reaches onCoverPicked.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> if (uri != null) viewModel.onCoverPicked(uri) }

    // The failure and privacy dialogs below are composed outside this Scaffold. They overlay the
    // whole screen rather than the content area.
    Scaffold(
        containerColor = colors.background,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // enabled excludes both the not-found and still-loading cases. EditorTopBar
            // additionally disables saving while a save is in progress.
            EditorTopBar(
                saving = state.saving,
                enabled = state.loaded && !state.notFound,
                onBack = onBack,
                onSave = viewModel::save,
            )
            // notFound is tested before loaded. A missing track therefore shows its message
            // whatever value the loaded flag has.
            when {
                state.notFound -> EditorMessage("未找到该歌曲")
                !state.loaded -> EditorMessage("正在加载…")
                else -> {
                    // The whole form scrolls as one column, so the AI panel, cover row and fields
                    // share a single scroll state.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                    ) {
                        // CUE 曲目的提示卡，置于所有可编辑字段之前。
                        if (state.isCue) {
                            // The hint only informs; it has no buttons. Saving a CUE track still
                            // goes through the normal save button.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("editor_cue_hint"),
                                shape = RoundedCornerShape(10.dp),
                                color = colors.surface,
                            ) {
                                Text(
                                    text = "该曲目来自 .cue，写入会丢失原有章节锚点，是否仍继续写入？",
                                    color = colors.text,
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                )
                            }
                            // The spacer sits inside the `if`, so non-CUE tracks get no extra gap
                            // above the AI section.
                            Spacer(Modifier.height(12.dp))
                        }

                        // AI 建议区固定置于表单最上方。
                        AiEditorSection(
                            state = state.aiState,
                            form = state.form,
                            adopted = state.aiAdopted,
                            onTrigger = viewModel::onAiButtonClick,
                            onAdopt = viewModel::onAiAdoptField,
                            onAdoptAll = viewModel::onAiAdoptAll,
                            onRevert = viewModel::onAiRevertField,
                            onRetry = viewModel::onAiRetry,
                            onOpenSettings = onOpenSettings,
                        )
                        // Fixed gap between the AI section and whatever follows, the cover row or
                        // the fields.
                        Spacer(Modifier.height(12.dp))

                        // hasCover is true when either a decoded preview or a cached file exists.
                        // A pending JPEG that failed to decode, with no cached cover, therefore
                        // hides the remove button.
                        if (!state.isCue) {
                            // CUE 曲目不显示封面编辑。
                            CoverEditor(
                                preview = coverPreview,
                                existingCover = coverFile,
                                hasCover = coverPreview != null || coverFile != null,
                                onPick = OpenImagePicker(photoPickerLauncher),
                                onRemove = viewModel::removeCover,
                            )
                            // This spacer is skipped together with the cover row for CUE tracks.
                            Spacer(Modifier.height(12.dp))
                        }

                        // The validation text is rendered only while the view model supplies a
                        // non-null message. It sits directly above the fields it refers to.
                        state.validationMessage?.let { message ->
                            Text(
                                message,
                                color = colors.accent,
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp)
                                    .testTag("editor_validation"),
                            )
                        }

                        // Each field is controlled: its text comes from state.form and changes
                        // only after onFieldChange updates the form. If the view model rejects an
                        // edit, the field keeps its old value.
                        EditorField(
                            label = "标题",
                            value = state.form.title,
                            onValueChange = { viewModel.onFieldChange(TagField.TITLE, it) },
                            tag = "editor_field_title",
                        )
                        // Same controlled pattern, keyed by TagField.ARTIST.
                        EditorField(
                            label = "歌手",
                            value = state.form.artist,
                            onValueChange = { viewModel.onFieldChange(TagField.ARTIST, it) },
                            tag = "editor_field_artist",
                        )
                        // Same controlled pattern, keyed by TagField.ALBUM.
                        EditorField(
                            label = "专辑",
                            value = state.form.album,
                            onValueChange = { viewModel.onFieldChange(TagField.ALBUM, it) },
                            tag = "editor_field_album",
                        )
                        // Same controlled pattern, keyed by TagField.ALBUM_ARTIST.
                        EditorField(
                            label = "专辑歌手",
                            value = state.form.albumArtist,
                            onValueChange = { viewModel.onFieldChange(TagField.ALBUM_ARTIST, it) },
                            tag = "editor_field_album_artist",
                        )
                        // Track and disc number share one row. weight(1f) on each splits the width
                        // equally after the 12.dp gap.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // KeyboardType.Number only picks the soft keyboard; it does not filter
                            // input. Pasted or hardware-typed non-digits still reach
                            // onFieldChange.
                            EditorField(
                                label = "音轨号",
                                value = state.form.trackNo,
                                onValueChange = { viewModel.onFieldChange(TagField.TRACK_NO, it) },
                                tag = "editor_field_track_no",
                                keyboardType = KeyboardType.Number,
                                modifier = Modifier.weight(1f),
                            )
                            // Same numeric-keyboard field for the disc number, keyed by
                            // TagField.DISC_NO.
                            EditorField(
                                label = "碟号",
                                value = state.form.discNo,
                                onValueChange = { viewModel.onFieldChange(TagField.DISC_NO, it) },
                                tag = "editor_field_disc_no",
                                keyboardType = KeyboardType.Number,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Year and genre share the second two-column row.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Year uses the numeric keyboard under the same no-filtering caveat as
                            // the track number.
                            EditorField(
                                label = "年份",
                                value = state.form.year,
                                onValueChange = { viewModel.onFieldChange(TagField.YEAR, it) },
                                tag = "editor_field_year",
                                keyboardType = KeyboardType.Number,
                                modifier = Modifier.weight(1f),
                            )
                            // Genre keeps the default text keyboard, because genres are free text.
                            EditorField(
                                label = "流派",
                                value = state.form.genre,
                                onValueChange = { viewModel.onFieldChange(TagField.GENRE, it) },
                                tag = "editor_field_genre",
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Bottom padding so the last row is not flush with the screen edge when
                        // fully scrolled.
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }

    // The dialog is shown only while failureDialog is non-null. Without canDbOnly, only the
    // dismiss button appears.
    failureDialog?.let { failure ->
        AlertDialog(
            onDismissRequest = { failureDialog = null },
            title = { Text("写入失败") },
            text = { Text(failure.reason) },
            confirmButton = {
                if (failure.canDbOnly) {
                    // The dialog is cleared before applyDbOnly runs, so it closes at once. A later
                    // Failed event from that call can open it again.
                    TextButton(onClick = {
                        failureDialog = null
                        viewModel.applyDbOnly()
                    }) { Text("仅更新应用内") }
                }
            },
            dismissButton = {
                TextButton(onClick = { failureDialog = null }) { Text("知道了") }
            },
        )
    }

    // AI 隐私披露：首次触发前列明外发范围，同意或取消交由 ViewModel 处理。
    if (state.aiShowPrivacyDialog) {
        // Visibility depends entirely on state.aiShowPrivacyDialog, so the view model must clear
        // the flag on accept or decline. Tapping outside or pressing back counts as a decline,
        // exactly like the cancel button.
        AlertDialog(
            onDismissRequest = viewModel::onAiPrivacyDeclined,
            modifier = Modifier.testTag("ai_privacy_dialog"),
            title = { Text("首次使用 AI 元数据填充") },
            text = {
                Text(
                    "AI 会把当前歌曲的：标题、歌手、专辑、文件名（去扩展名）以及你已输入的元数据 与相应提供方交互，\n" +
                        "以生成结构化元数据建议。该操作需要联网。\n\n" +
                        "API Key 始终保存在本机加密存储中，不会上传。建议结果需手动逐项采用，未采用的字段不会写入任何文件。\n\n" +
                        "是否同意将上述元数据发送到所选 AI 提供方以继续？",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = viewModel::onAiPrivacyAccepted,
                    modifier = Modifier.testTag("ai_privacy_continue"),
                ) { Text("同意并继续") }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::onAiPrivacyDeclined,
                    modifier = Modifier.testTag("ai_privacy_cancel"),
                ) { Text("取消") }
            },
        )
    }
}

/**
 * 顶部工具条：返回按钮 + 标题 + 保存按钮；保存中或不可保存时禁用保存按钮。
 */
@Composable
private fun EditorTopBar(
    saving: Boolean,
    enabled: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    // Draws a row with back, title and save, where the save button's look follows its enabled
    // state.
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back only calls the caller's lambda. Unsaved form edits are not checked here.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.text)
        }
        Text(
            text = "编辑信息",
            color = colors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // The same `enabled && !saving` expression decides both clickability and label colour, so
        // the two cannot drift apart.
        TextButton(
            onClick = onSave,
            enabled = enabled && !saving,
            modifier = Modifier.testTag("editor_save"),
        ) {
            // The label switches to the saving text for the whole save. A disabled button is drawn
            // at 0.4 alpha of the text colour instead of the accent colour.
            Text(
                text = if (saving) "保存中…" else "保存",
                color = if (enabled && !saving) colors.accent else colors.text.copy(alpha = 0.4f),
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * 封面编辑行：左侧 96.dp 预览（待保存新封面 / 既有封面 / 无封面其一），右侧"选择图片"+"移除封面"按钮。
 * CUE 曲目不显示本行。
 */
@Composable
private fun CoverEditor(
    preview: ImageBitmap?,
    existingCover: File?,
    hasCover: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Lays out a fixed 96.dp thumbnail next to a column of cover actions.
    val colors = LocalKoodColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip applies the rounded corners to the image itself, so cropped covers do not
        // overflow the rounded Surface.
        Surface(
            color = colors.surface,
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(10.dp)),
        ) {
            // Exactly one branch draws. A pending decoded preview wins, then the cached file, then
            // the placeholder text.
            when {
                // 待保存的新封面优先于既有封面。
                preview != null -> Image(
                    bitmap = preview,
                    contentDescription = "封面预览",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("editor_cover_preview"),
                )
                // Coil loads the File asynchronously, so the box can be briefly empty on first
                // display. Both image branches share one test tag, so tests see the same node
                // either way.
                existingCover != null -> AsyncImage(
                    model = existingCover,
                    contentDescription = "封面预览",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("editor_cover_preview"),
                )
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Placeholder text used when neither a preview nor a cached file exists.
                    Text(
                        "无封面",
                        color = colors.text.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Horizontal gap between the thumbnail and the action buttons.
        Spacer(Modifier.width(16.dp))
        // Picking is always offered, because choosing a new image is valid whether or not a cover
        // exists.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // onPick is whatever lambda the screen built around the photo-picker launcher.
            OutlinedButton(
                onClick = onPick,
                modifier = Modifier.testTag("editor_pick_cover"),
            ) { Text("选择图片") }
            // 有封面（既有或待保存）时才显示"移除封面"按钮。
            if (hasCover) {
                // Removing only calls the view model. The thumbnail disappears once state sets
                // removeCover or clears the pending preview.
                TextButton(
                    onClick = onRemove,
                    modifier = Modifier.testTag("editor_remove_cover"),
                ) {
                    Text("移除封面", color = colors.text.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * 单个可编辑字段：单行 [OutlinedTextField] 包装，统一边距与测试 tag。
 */
@Composable
fun EditorField(
    label: String,
    value: String,
    tag: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    // The caller's modifier is applied first, so a weight(1f) from a Row takes effect and
    // fillMaxWidth then fills that weighted slot. singleLine keeps Enter from inserting newlines
    // into tag values.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag(tag),
    )
}

/**
 * AI 建议区：触发按钮（加载中禁用并显示进度），并按 [AiUiState] 显示未开启 / 未配置提示、
 * 错误与重试，或就绪时的建议面板。
 */
@Composable
fun AiEditorSection(
    state: AiUiState?,
    form: TagEditorFormState,
    adopted: Map<TagField, String>,
    onTrigger: () -> Unit,
    onAdopt: (TagField) -> Unit,
    onAdoptAll: () -> Unit,
    onRevert: (TagField) -> Unit,
    onRetry: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Shows the trigger button and then at most one status block chosen by the AiUiState value.
    val colors = LocalKoodColors.current
    // A null state is not Loading, so the button stays enabled before any AI request has been
    // made.
    val isLoading = state is AiUiState.Loading
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The button is disabled only during Loading. In every other state, including Ready
            // and Error, a click calls onTrigger again.
            OutlinedButton(
                onClick = onTrigger,
                enabled = !isLoading,
                modifier = Modifier.testTag("ai_button"),
            ) { Text("AI 填充元数据") }
            // The spinner appears beside the button only while loading, with its own leading gap.
            if (isLoading) {
                Spacer(Modifier.width(12.dp))
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .testTag("ai_loading"),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
            }
        }
        // Disabled and NotConfigured share one layout and differ only in message. Both link to
        // settings, because the fix in either case lies there.
        when (state) {
            AiUiState.Disabled ->
                AiUnavailable("AI 功能未开启", onOpenSettings = onOpenSettings)
            AiUiState.NotConfigured ->
                AiUnavailable("尚未配置 API Key", onOpenSettings = onOpenSettings)
            is AiUiState.Error -> Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The error message takes the remaining width, so the retry button stays at the
                // right edge even with long text.
                Text(
                    state.message,
                    color = colors.accent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("ai_error"),
                )
                // Retry goes through a separate callback from the main button, which lets the view
                // model handle the two differently.
                TextButton(onClick = onRetry, modifier = Modifier.testTag("ai_retry")) {
                    Text("重试")
                }
            }
            is AiUiState.Ready -> AiSuggestionPanel(
                suggestion = state.suggestion,
                form = form,
                adopted = adopted,
                onAdopt = onAdopt,
                onAdoptAll = onAdoptAll,
                onRevert = onRevert,
            )
            // Null and Loading draw nothing below the button. The else branch makes the `when`
            // exhaustive for any other subtype.
            null,
            AiUiState.Loading,
            -> Unit
            else -> Unit
        }
    }
}

/**
 * 未开启 / 未配置态：一行提示 + "去设置"按钮。
 */
@Composable
private fun AiUnavailable(message: String, onOpenSettings: () -> Unit) {
    // Draws a one-line notice with a link to settings, used for both unavailable AI states.
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = message,
            color = colors.text.copy(alpha = 0.7f),
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
        // The test tag is the same for both states, so tests find the settings button whichever
        // message is shown.
        TextButton(onClick = onOpenSettings, modifier = Modifier.testTag("ai_go_to_settings")) {
            Text("去设置", color = colors.accent, fontSize = 13.sp)
        }
    }
}

/**
 * AI 建议面板（就绪态）：逐字段建议行 + 全部采用按钮；显示建议置信度与说明作旁注。
 */
@Composable
private fun AiSuggestionPanel(
    suggestion: AiSuggestion,
    form: TagEditorFormState,
    adopted: Map<TagField, String>,
    onAdopt: (TagField) -> Unit,
    onAdoptAll: () -> Unit,
    onRevert: (TagField) -> Unit,
) {
    // Builds the Ready panel from an AiSuggestionSession rebuilt whenever the suggestion or the
    // adopted map changes.
    val colors = LocalKoodColors.current
    // suggestion 或 adopted 变化时重建会话。
    val session = remember(suggestion, adopted) { AiSuggestionSession(suggestion, adopted) }
    // The session is rebuilt on each change to `adopted`, so per-row adopted flags and the
    // adopt-all check always follow the latest map.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = colors.surface,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .testTag("ai_suggestions"),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                "AI 建议",
                color = colors.text.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
            // An empty field list still falls through to the meta line below, so confidence and
            // note can appear even with no rows.
            if (session.fields.isEmpty()) {
                // 建议为空时只显示提示，不显示建议行与"全部采用"按钮。
                Text(
                    "AI 没有给出可用建议",
                    color = colors.text.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                // Each row pairs the suggested value with the live form value for that field, read
                // through form.valueFor.
                session.fields.forEach { c ->
                    AiSuggestionRow(
                        suggestion = c,
                        current = form.valueFor(c.field),
                        adopted = session.isAdopted(c.field),
                        onAdopt = onAdopt,
                        onRevert = onRevert,
                    )
                }
            }
            // Null parts are dropped before joining with " · ". A confidence of 0.834 becomes
            // 83.4, rounds to 83 and reads "置信度 83%"; if both parts are null the string is empty.
            val meta = listOfNotNull(
                suggestion.confidence?.let { "置信度 ${(it * 100).roundToInt()}%" },
                suggestion.note,
            ).joinToString(" · ")
            // An empty meta string draws nothing, so there is no blank gap when the suggestion has
            // neither confidence nor note.
            if (meta.isNotEmpty()) {
                Text(
                    meta,
                    color = colors.text.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .testTag("ai_meta"),
                )
            }
            // any() is false on an empty list. The adopt-all button therefore appears only when at
            // least one listed field can still be adopted according to the session.
            if (session.fields.any { session.canAdopt(it.field) }) {
                TextButton(
                    onClick = onAdoptAll,
                    modifier = Modifier
                        .align(Alignment.End)
                        .testTag("ai_adopt_all"),
                ) { Text("全部采用", color = colors.accent, fontSize = 13.sp) }
            }
        }
    }
}

/**
 * 单个字段建议行：标签 + 建议值；已采用时显示"已采用"标记与反悔按钮，否则显示"采用"按钮。
 * 当前值非空且与建议值不同时附带显示当前值。
 */
@Composable
private fun AiSuggestionRow(
    suggestion: AiSuggestedField,
    current: String,
    adopted: Boolean,
    onAdopt: (TagField) -> Unit,
    onRevert: (TagField) -> Unit,
) {
    // fieldSlug is built into every test tag in the row, so each field's nodes can be told apart.
    val colors = LocalKoodColors.current
    val fieldSlug = aiFieldName(suggestion.field)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weighted column takes the free width, and the adopted marker and buttons keep their
        // natural size on the right.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                aiFieldLabel(suggestion.field),
                color = colors.text.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
            // The suggested value is shown as the model gave it; this row does not trim or format
            // it.
            Text(
                suggestion.value,
                color = colors.text,
                fontSize = 14.sp,
                modifier = Modifier.testTag("ai_suggested_$fieldSlug"),
            )
            // The comparison is exact and case-sensitive. A blank current value, or one equal to
            // the suggestion such as "Live" against "Live", shows nothing, while "live" against
            // "Live" shows the current line.
            if (current.isNotBlank() && current != suggestion.value) {
                Text(
                    "当前：$current",
                    color = colors.text.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    modifier = Modifier.testTag("ai_current_$fieldSlug"),
                )
            }
        }
        // The adopted flag comes from the session, and the row only reports the field back, so
        // adopt and revert take effect once the view model updates `adopted`.
        if (adopted) {
            Text(
                "已采用",
                color = colors.accent,
                fontSize = 11.sp,
                modifier = Modifier.testTag("ai_adopted_$fieldSlug"),
            )
            // Revert passes only the field. Restoring the earlier value is left to the view
            // model's onAiRevertField.
            TextButton(
                onClick = { onRevert(suggestion.field) },
                modifier = Modifier.testTag("ai_revert_field_$fieldSlug"),
            ) { Text("反悔") }
        } else {
            // Adopt passes only the field as well. The value written into the form is chosen by
            // the view model.
            TextButton(
                onClick = { onAdopt(suggestion.field) },
                modifier = Modifier.testTag("ai_adopt_field_$fieldSlug"),
            ) { Text("采用") }
        }
    }
}

/**
 * Draws the full-screen centred message used for the not-found and still-loading states in place
 * of the form.
 */
@Composable
private fun EditorMessage(text: String) {
    val colors = LocalKoodColors.current
    // fillMaxSize inside the column centres the text in all the space left below the top bar.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = colors.text.copy(alpha = 0.7f), fontSize = 13.sp)
    }
}
