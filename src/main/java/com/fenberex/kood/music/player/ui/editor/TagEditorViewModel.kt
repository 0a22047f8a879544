/*
 * Backs the tag editor screen: it turns a picked image into a square JPEG cover, parses track-ID
 * lists, and runs the editor's view model. The view model loads the track once into both `form`
 * and the `initial` baseline. Edits, cover picks and adopted AI suggestions all change only
 * `_state`. `save` compares the form with the baseline, hands the difference to `TagEditor`, and
 * on success reloads the track so the baseline matches what was stored. The mutable fields
 * `track`, `pendingUpdate` and `aiRequestInFlight` sit beside the state flow and are changed only
 * inside these handlers and the coroutines they launch.
 */
package com.fenberex.kood.music.player.ui.editor

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiErrorKind
import com.fenberex.kood.music.player.ai.AiMetadataClient
import com.fenberex.kood.music.player.ai.AiResult
import com.fenberex.kood.music.player.ai.AiSuggestion
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.data.tag.TagEditor
import com.fenberex.kood.music.player.data.tag.TagField
import com.fenberex.kood.music.player.data.tag.TagUpdate
import com.fenberex.kood.music.player.data.tag.TagWriteResult
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Maximum side of the previewed / saved cover. */
private const val MAX_COVER_SIDE = 1000

/** JPEG quality used for the cover. */
private const val COVER_QUALITY = 90

/**
 * @return JPEG bytes of the cover, or null if the URI could not be opened
 *         or decoded. We make:
 *         1. Separate decode (just bounds) → width × height of the original;
 *         2. decode with an `inSampleSize` matched to the target size
 *            → we don't load the full image in memory;
 *         3. center-crop square + downscale to at most [MAX_COVER_SIDE];
 *         4. JPEG quality [COVER_QUALITY].
 */
fun processCoverJpeg(resolver: ContentResolver, uri: Uri): ByteArray? {
    // First pass reads only the header, so `outWidth`/`outHeight` are filled without allocating
    // pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode yields no bitmap; only the stream itself may be missing.
    (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
    // BitmapFactory leaves non-positive dimensions when the stream is not a decodable image, so
    // nothing further is attempted.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    // The sample size is chosen from the full dimensions so that the decoded short side stays at
    // or above `MAX_COVER_SIDE`.
    val decodeOpts = BitmapFactory.Options().apply {
        inSampleSize = coverSampleSizeFor(bounds.outWidth, bounds.outHeight)
    }
    // A fresh stream is opened because the bounds pass already consumed the first one; a null
    // stream or a null decode both end in null.
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, decodeOpts)
    } ?: return null

    // The square side is the shorter decoded edge.
    val side = min(decoded.width, decoded.height)
    if (side <= 0) return null
    // Centers the square: a 2000×1500 decode gives side 1500, x offset (2000−1500)/2 = 250, y
    // offset 0.
    val cropped: Bitmap = Bitmap.createBitmap(
        decoded,
        (decoded.width - side) / 2,
        (decoded.height - side) / 2,
        side,
        side,
    )
    // Caps the output side without enlarging: a 1500 side becomes 1000×1000, while a 600 side
    // stays 600 and skips scaling.
    val target = min(side, MAX_COVER_SIDE)
    val scaled = if (cropped.width != target) {
        Bitmap.createScaledBitmap(cropped, target, target, true)
    } else {
        cropped
    }
    // Compresses into memory; the returned bytes are what the editor previews and later passes to
    // `TagUpdate.coverJpeg`.
    val bytes = java.io.ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, COVER_QUALITY, out)
        out.toByteArray()
    }
    // The identity checks make sure a bitmap that a step returned unchanged as its own input is
    // recycled only once.
    if (scaled !== cropped) scaled.recycle()
    if (cropped !== decoded) cropped.recycle()
    decoded.recycle()
    return bytes
}

/**
 * Only powers of two are tried. For example, 8000×8000 goes 1→2→4→8 (8000/16 = 500 stops the
 * loop), giving 8 and a 1000×1000 decode.
 */
private fun coverSampleSizeFor(width: Int, height: Int): Int {
    // Maximum inSampleSize still giving a size >= MAX_COVER_SIDE
    // — we ensure no upscale later.
    var s = 1
    // The square crop takes the short side: 4000×3000 gives 2 (decoded 2000×1500), while a short
    // side under 2000 keeps 1.
    while (min(width, height) / (s * 2) >= MAX_COVER_SIDE) s *= 2
    return s
}

/** Parse a comma-separated list of track IDs (`"1,2,3"` → `listOf(1L, 2L, 3L)`);
 *  invalid, non-positive and duplicate IDs are dropped. */
fun parseTrackIds(raw: String?): List<Long> = raw.orEmpty().split(',')
    .mapNotNull { it.trim().toLongOrNull() }
    .filter { it > 0 }
    .distinct()

/** Cover picked in the editors, as JPEG bytes ([processCoverJpeg]); null when it can't be read. */
fun encodeCoverJpeg(context: Context, uri: Uri): ByteArray? = processCoverJpeg(context.contentResolver, uri)

/**
 * 标签编辑器 ViewModel：把当前曲目的元数据填进表单，暴露编辑状态，并在保存时调用
 * [TagEditor]。[TagEditor] / [TrackDao] 等依赖都取自传入的 [AppContainer]。
 *
 * 覆盖规则：只有「字段实际被改动」的项才进入写入流程。
 * 1. 装载：从 DAO 取出当前曲目渲染表单；找不到则进入 [TagEditorUiState.notFound]。
 * 2. [buildUpdate] 把表单转成 [TagUpdate]：音轨号/碟号/年份做正整数校验，文本字段
 *    变空时记入清除集合，未改动的字段传 null（保留原值）。
 * 3. [save] 调 [TagEditor.write]：成功后从库中重读并刷新表单基线；
 *    失败时把 [pendingUpdate] 留住以便 [applyDbOnly]。
 * 4. [aiRequestInFlight] 防重入守卫：[onAiButtonClick] / [onAiRetry] /
 *    [onAiPrivacyAccepted] 共享同一个标记——已有请求在进行时直接丢弃（不排队），
 *    避免重复发出 AI 请求。
 */
class TagEditorViewModel(
    container: AppContainer,
    private val trackId: Long,
) : ViewModel() {

    // The factory always builds a `TagEditorViewModel` for the captured `trackId`, whatever
    // `modelClass` asks for, hence the unchecked cast.
    companion object {
        fun factory(container: AppContainer, trackId: Long): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    TagEditorViewModel(container, trackId) as T
            }
    }

    // Dependencies are taken from the container once, when the view model is constructed.
    private val tagEditor: TagEditor = container.tagEditor
    private val trackDao: TrackDao = container.database.trackDao()
    private val appContext: Context = container.appContext
    private val aiClient: AiMetadataClient = container.aiMetadataClient

    // `_state` is the single source the screen renders; every handler changes it through `update`
    // or a full replacement.
    private val _state = MutableStateFlow(TagEditorUiState())
    val state: StateFlow<TagEditorUiState> = _state.asStateFlow()

    // One-off results such as saved or failed go through a buffered channel, so `save` can send
    // without waiting for a collector. `receiveAsFlow` hands each event to one collector only
    // once.
    private val _events = Channel<TagEditorEvent>(Channel.BUFFERED)
    val events: Flow<TagEditorEvent> = _events.receiveAsFlow()

    /** 当前编辑的曲目实体（装载完成后非空）。 */
    private var track: TrackEntity? = null

    /** 最近一次提交写入的构建结果，写入失败后供用户点「仅更新播放器库」时复用。 */
    private var pendingUpdate: TagUpdate? = null

    /** 是否已有 AI 请求在进行中。 */
    private var aiRequestInFlight = false

    // Loads the track asynchronously; until it finishes `loaded` is false and `track` is null, so
    // `save`, `applyDbOnly` and `runAi` do nothing.
    init {
        viewModelScope.launch {
            // Cancellation is rethrown so the coroutine stops normally; any other DAO error is
            // shown the same way as a missing track.
            val entity = try {
                trackDao.getById(trackId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (entity == null) {
                _state.update { it.copy(notFound = true, loaded = true) }
                return@launch
            }
            track = entity
            val form = formOf(entity)
            // The same form becomes both the draft and the baseline, so `buildUpdate` sees no
            // changes until the user edits.
            _state.value = TagEditorUiState(
                loaded = true,
                isCue = entity.sourceType == TrackEntity.SOURCE_CUE_VIRTUAL,
                form = form,
                initial = form,
                existingCoverHash = entity.artHash,
            )
        }
    }

    /** 设置仓：读取 AI 配置与隐私确认标记。 */
    private val settingsRepository: SettingsRepository = container.settings

    /** 字符串表单字段变更。清掉旧错误，避免再编辑时仍显示上一次失败原因。 */
    fun onFieldChange(field: TagField, value: String) {
        // The `when` is used as an expression over `TagField`, so a new enum constant will not
        // compile until it gets a branch here.
        _state.update {
            it.copy(
                form = when (field) {
                    TagField.TITLE -> it.form.copy(title = value)
                    TagField.ARTIST -> it.form.copy(artist = value)
                    TagField.ALBUM -> it.form.copy(album = value)
                    TagField.ALBUM_ARTIST -> it.form.copy(albumArtist = value)
                    TagField.TRACK_NO -> it.form.copy(trackNo = value)
                    TagField.DISC_NO -> it.form.copy(discNo = value)
                    TagField.YEAR -> it.form.copy(year = value)
                    TagField.GENRE -> it.form.copy(genre = value)
                },
                validationMessage = null,
            )
        }
    }

    /** 用户从系统选择器选中了一张图：在 IO 线程转成 JPEG，作为封面预览。 */
    fun onCoverPicked(uri: Uri) {
        // Decoding runs on `Dispatchers.IO`; the result is applied back in `viewModelScope`.
        viewModelScope.launch {
            val jpeg = try {
                withContext(Dispatchers.IO) { encodeCoverJpeg(appContext, uri) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // On failure the previous preview and `removeCover` flag are left as they were; only
            // the message changes.
            if (jpeg == null) {
                _state.update { it.copy(validationMessage = "无法读取所选图片") }
            } else {
                // A newly picked image cancels an earlier removal, so `buildUpdate` writes the new
                // cover instead of clearing it.
                _state.update {
                    it.copy(
                        coverPreviewJpeg = jpeg,
                        removeCover = false,
                        validationMessage = null,
                    )
                }
            }
        }
    }

    /** 标记移除封面（覆盖为无图）。 */
    fun removeCover() {
        // Dropping the preview matters: `buildUpdate` only clears the cover when `removeCover` is
        // true and no preview bytes remain.
        _state.update {
            it.copy(
                coverPreviewJpeg = null,
                removeCover = true,
            )
        }
    }

    /** 点「AI 识别」：先看隐私首开；已同意则直接发请求。 */
    fun onAiButtonClick() {
        // The flag is set synchronously before launching, so a second tap arriving before the
        // coroutine starts is already rejected.
        if (aiRequestInFlight) return
        aiRequestInFlight = true
        viewModelScope.launch {
            try {
                runAi(checkPrivacy = true)
            } finally {
                // Reset in `finally` so it clears after every early return in `runAi`, including
                // the one that only shows the privacy dialog; that lets the dialog's accept
                // handler pass its own guard.
                aiRequestInFlight = false
            }
        }
    }

    /** 重试：重新发起一次识别。 */
    fun onAiRetry() {
        // Same path as the AI button, privacy check included, so a retry still stops at the dialog
        // if the notice was never accepted.
        if (aiRequestInFlight) return
        aiRequestInFlight = true
        viewModelScope.launch {
            try {
                runAi(checkPrivacy = true)
            } finally {
                aiRequestInFlight = false
            }
        }
    }

    /** 隐私「同意」：记下首开已确认、收起弹窗、继续本次识别（跳过隐私检查）。 */
    fun onAiPrivacyAccepted() {
        // If a request is already running, the dialog is left open and nothing is recorded.
        if (aiRequestInFlight) return
        aiRequestInFlight = true
        // The dialog is hidden before the coroutine starts, so it closes even while the preference
        // write is pending.
        _state.update { it.copy(aiShowPrivacyDialog = false) }
        viewModelScope.launch {
            try {
                // A failed preference write is swallowed; cancellation still propagates and skips
                // the request.
                try {
                    settingsRepository.setAiPrivacyAcknowledged()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // 偏好写入失败不阻断本次识别；下次仍会再次提示
                }
                // The privacy check is skipped because the user just accepted, even if saving that
                // choice failed.
                runAi(checkPrivacy = false)
            } finally {
                aiRequestInFlight = false
            }
        }
    }

    /** 隐私「取消」：收起弹窗，不发请求。 */
    fun onAiPrivacyDeclined() {
        // Only hides the dialog: `aiState` and the stored acknowledgment are not touched here.
        _state.update { it.copy(aiShowPrivacyDialog = false) }
    }

    // ---------------- AI：逐字段采纳 ----------------

    /** 采纳单个字段：把本地草稿该字段换成建议值（留给用户按「保存」）。 */
    fun onAiAdoptField(field: TagField) {
        // All three adoption handlers go through `updateAiAdoption`, so they do nothing unless a
        // suggestion is in the Ready state.
        updateAiAdoption { form, suggestion, adopted -> adoptAiField(form, suggestion, adopted, field) }
    }

    /** 一键采纳全部建议字段。 */
    fun onAiAdoptAll() {
        updateAiAdoption { form, suggestion, adopted -> adoptAllAiFields(form, suggestion, adopted) }
    }

    /** 撤销单个字段：本地草稿回到「采纳前」的值。 */
    fun onAiRevertField(field: TagField) {
        updateAiAdoption { form, suggestion, adopted -> revertAiField(form, suggestion, adopted, field) }
    }

    /**
     * 统一入口：取出 [TagEditorUiState.aiState] 里的建议，用纯逻辑 [block] 算出新表单与新
     * 采纳记录，再原子写回 [TagEditorUiState.form] 与采纳标记。非 Ready 态不动状态。只有当
     * block 真的改了表单或采纳记录时才 copy —— 未命中时状态不变、不清错误。
     */
    private fun updateAiAdoption(block: (TagEditorFormState, AiSuggestion, Map<TagField, String>) -> AiAdoptionResult) {
        // `MutableStateFlow.update` may rerun the lambda when it races with another update, so
        // `block` must have no side effects.
        _state.update { s ->
            val suggestion = (s.aiState as? AiUiState.Ready)?.suggestion ?: return@update s
            val result = block(s.form, suggestion, s.aiAdopted)
            // Data-class and map equality compare by value, so an adoption that reproduces the
            // current form keeps the existing validation message.
            if (result.form == s.form && result.session.adopted == s.aiAdopted) s
            else s.copy(form = result.form, aiAdopted = result.session.adopted, validationMessage = null)
        }
    }

    /**
     * 真正读快照、（可选）显隐私弹窗、发 [AiMetadataClient]。各入口共用以统一读设置
     * 逻辑；[checkPrivacy] 为 true 时先确认隐私提示是否已同意。
     */
    private suspend fun runAi(checkPrivacy: Boolean) {
        // Does nothing before the track has loaded or when it was not found.
        val t = track ?: return
        val cfg = readAiConfig()

        // Order matters: a disabled config reports Disabled even when no key is set.
        when {
            !cfg.enabled -> {
                setAiState(AiUiState.Disabled)
                return
            }

            // A null, empty or whitespace-only key counts as unconfigured.
            cfg.apiKey.isNullOrBlank() -> {
                setAiState(AiUiState.NotConfigured)
                return
            }
        }

        // Returns without touching `aiState`; the request resumes only through
        // `onAiPrivacyAccepted`.
        if (checkPrivacy && !privacyAcknowledged()) {
            // 首开：先弹隐私提示，等用户选择
            _state.update { it.copy(aiShowPrivacyDialog = true) }
            return
        }

        // Built from the current draft form, so unsaved edits are part of what is sent.
        val input = buildAiTrackInput(t, _state.value.form)

        // Adoption records from an earlier suggestion are dropped before the new request, so a
        // revert cannot restore values against the wrong suggestion.
        _state.update { it.copy(aiState = AiUiState.Loading, aiAdopted = emptyMap()) }
        // Any non-cancellation exception from the client is shown as a SERVER error.
        val result = try {
            aiClient.suggest(cfg, input)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            AiResult.Failure(AiErrorKind.SERVER, aiErrorMessage(AiErrorKind.SERVER))
        }
        when (result) {
            is AiResult.Success -> _state.update { it.copy(aiState = AiUiState.Ready(result.suggestion), aiAdopted = emptyMap()) }
            is AiResult.Failure -> _state.update { it.copy(aiState = AiUiState.Error(result.kind, result.message), aiAdopted = emptyMap()) }
        }
    }

    /** 把 AI 状态设为 [state] 并清掉上一次的采纳标记。 */
    private fun setAiState(state: AiUiState) {
        // Every state change made this way also forgets earlier adoptions.
        _state.update { it.copy(aiState = state, aiAdopted = emptyMap()) }
    }

    /** 读取当前 AI 配置快照。容错降级：读失败按「关闭」处理，安全兜底。 */
    private suspend fun readAiConfig(): AiConfig =
        try {
            // `first()` takes one current value rather than observing later changes.
            settingsRepository.aiConfig.first()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            AiConfig()
        }

    /** 读取 AI 隐私已确认标记。容错降级：读失败按「未确认」处理。 */
    private suspend fun privacyAcknowledged(): Boolean =
        try {
            settingsRepository.aiPrivacyAcknowledged.first()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }

    /** 保存：把表单与基线比对构建 [TagUpdate]，交给 [TagEditor] 写入。 */
    fun save() {
        // Blocks saving before load, after not-found, and while a write is in progress.
        val t = track ?: return
        val snapshot = _state.value
        if (!snapshot.loaded || snapshot.saving || snapshot.notFound) return

        val build = buildUpdate(snapshot)
        if (build is BuildResult.Invalid) {
            _state.update { it.copy(validationMessage = build.message) }
            return
        }
        // `BuildResult` is a plain interface, not a sealed one, so this guard covers any result
        // that is neither Ready nor Invalid.
        if (build !is BuildResult.Ready) return
        val update = build.update

        // Stored before writing so that a failure leaves it for `applyDbOnly`.
        pendingUpdate = update
        // `saving` stays true until `syncAfterSave` or the failure branch resets it; this also
        // keeps `applyDbOnly` out.
        _state.update { it.copy(saving = true, validationMessage = null) }
        viewModelScope.launch {
            when (val result = tagEditor.write(t, update)) {
                is TagWriteResult.Success -> {
                    // Cleared on success so that a later `applyDbOnly` has nothing to reapply.
                    pendingUpdate = null
                    // Sync runs before the event, so the screen already shows the stored values
                    // and `saving` is false when the message arrives.
                    syncAfterSave(t.id)
                    _events.send(TagEditorEvent.Saved("已保存"))
                }

                // Same as a normal success; only the message differs.
                TagWriteResult.CueSuccess -> {
                    pendingUpdate = null
                    syncAfterSave(t.id)
                    _events.send(TagEditorEvent.Saved("已更新 CUE 文件"))
                }

                is TagWriteResult.Failure -> {
                    // The draft form is kept so the user can retry. `canDbOnly` tells the screen
                    // whether to offer `applyDbOnly`.
                    _state.update { it.copy(saving = false) }
                    _events.send(TagEditorEvent.Failed(result.reason, result.canDbOnly))
                }
            }
        }
    }

    /**
     * 写回文件失败后，仅更新播放器内曲库。
     */
    fun applyDbOnly() {
        // Works only after a failed save has left `pendingUpdate` set, and reuses exactly that
        // update rather than rebuilding it from the form.
        val t = track ?: return
        val update = pendingUpdate ?: return
        // Prevents a second database write while one is running.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val ok = tagEditor.writeDbOnly(t, update)
            // Same completion path as a successful file write.
            if (ok) {
                pendingUpdate = null
                syncAfterSave(t.id)
                _events.send(TagEditorEvent.Saved("已保存在播放器内"))
            } else {
                // The update stays pending, and the failure event turns off the database-only
                // option.
                _state.update { it.copy(saving = false) }
                _events.send(TagEditorEvent.Failed("更新播放器数据库失败", canDbOnly = false))
            }
        }
    }

    /**
     * 从库中重读当前曲目，让屏幕看到的是已写入的数据。
     * 重新构建表单基线并清除封面改动。
     */
    private suspend fun syncAfterSave(id: Long) {
        // A read error is handled the same way as a missing row: the draft stays on screen and
        // only `saving` is reset.
        val fresh = try {
            trackDao.getById(id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (fresh == null) {
            _state.update { it.copy(saving = false) }
            return
        }
        // `track` is replaced so that later saves and AI requests use the stored values.
        track = fresh
        val freshForm = formOf(fresh)
        // The fresh form becomes the new baseline and the cover edits are cleared, so an immediate
        // second save builds an update with no changes.
        _state.update {
            it.copy(
                form = freshForm,
                initial = freshForm,
                coverPreviewJpeg = null,
                removeCover = false,
                saving = false,
                existingCoverHash = fresh.artHash,
            )
        }
    }

    // ---------------- 内部：表单 ⇄ TagUpdate ----------------

    private interface BuildResult {
        data class Ready(val update: TagUpdate) : BuildResult
        data class Invalid(val message: String) : BuildResult
    }

    /**
     * 把当前表单渲染成底层可消费的 [TagUpdate]。文本字段:未改动(trim 后与基线相同)→
     * null;变空 → null 并记入清除集合;否则为新值。年份/音轨号/碟号:同上,另做正整数
     * 校验,改动后非法 → [BuildResult.Invalid]。封面:传当前预览 JPEG;已标记移除且无新图
     * 时清除封面。
     */
    private fun buildUpdate(state: TagEditorUiState): BuildResult {
        // Compares the draft against `initial`, not against the entity, so only the user's edits
        // since load or the last sync count.
        val form = state.form
        val initial = state.initial

        // Collects fields the user emptied; such a field returns null like an untouched one, and
        // this set is what tells them apart.
        val changed = mutableSetOf<TagField>()

        // For a base of "Foo": " Foo " is unchanged (null), "  " is cleared (null and added to
        // `changed`), and "Bar" returns "Bar".
        fun stringValue(field: TagField, current: String, base: String): String? {
            val cur = current.trim()
            if (cur == base.trim()) return null
            if (cur.isEmpty()) {
                changed += field
                return null
            }
            return cur
        }

        // For a base of "3": "3 " is unchanged, "03" differs as text and yields 3, "0", "-1" or
        // "x" are rejected, and "" marks the field cleared.
        fun numberValue(field: TagField, current: String, base: String): Int? {
            val cur = current.trim()
            if (cur == base.trim()) return null
            if (cur.isEmpty()) {
                changed += field
                return null
            }
            val parsed = cur.toIntOrNull()
            // Throwing stops the remaining fields at once; the single catch below reports one
            // shared message whichever number failed.
            if (parsed == null || parsed <= 0) throw InvalidNumber()
            return parsed
        }

        return try {
            val title = stringValue(TagField.TITLE, form.title, initial.title)
            val artist = stringValue(TagField.ARTIST, form.artist, initial.artist)
            val album = stringValue(TagField.ALBUM, form.album, initial.album)
            val albumArtist = stringValue(TagField.ALBUM_ARTIST, form.albumArtist, initial.albumArtist)
            val trackNo = numberValue(TagField.TRACK_NO, form.trackNo, initial.trackNo)
            val discNo = numberValue(TagField.DISC_NO, form.discNo, initial.discNo)
            val year = numberValue(TagField.YEAR, form.year, initial.year)
            val genre = stringValue(TagField.GENRE, form.genre, initial.genre)

            // `coverJpeg` is only non-null after a pick since the last load or sync, so an
            // untouched cover is not rewritten.
            BuildResult.Ready(
                TagUpdate(
                    title = title,
                    artist = artist,
                    album = album,
                    albumArtist = albumArtist,
                    trackNo = trackNo,
                    discNo = discNo,
                    year = year,
                    genre = genre,
                    coverJpeg = state.coverPreviewJpeg,
                    removeCover = state.removeCover && state.coverPreviewJpeg == null,
                    clearFields = changed,
                ),
            )
        } catch (_: InvalidNumber) {
            // Nothing is written and `pendingUpdate` is not changed when validation fails.
            BuildResult.Invalid("音轨号、碟号与年份必须是正整数")
        }
    }

    // Private and used only to end `buildUpdate` early, so it cannot be mistaken for any other
    // exception.
    private class InvalidNumber : Exception()

    /** 把曲目实体映射为可编辑的字符串表单。 */
    private fun formOf(track: TrackEntity): TagEditorFormState = TagEditorFormState(
        title = track.title,
        artist = track.artist.orEmpty(),
        album = track.album.orEmpty(),
        albumArtist = track.albumArtist.orEmpty(),
        trackNo = track.trackNo?.toString().orEmpty(),
        discNo = track.discNo?.toString().orEmpty(),
        year = track.year?.toString().orEmpty(),
        genre = track.genre.orEmpty(),
    )
}
