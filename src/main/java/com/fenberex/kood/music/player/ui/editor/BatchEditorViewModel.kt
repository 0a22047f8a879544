/*
 * Loads a fixed set of tracks by id, gathers shared tag edits in a form held in state, and writes
 * them to every loaded track in one batch. The init coroutine fills the private track list and
 * marks the state loaded. The field, cover and auto-number handlers only change the state flow.
 * Save turns that state into a tag update, runs the batch write on the IO dispatcher and sends the
 * outcome through the results channel. Save does nothing until loading has finished with at least
 * one track.
 */
package com.fenberex.kood.music.player.ui.editor

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.tag.BatchResult
import com.fenberex.kood.music.player.data.tag.TagEditor
import com.fenberex.kood.music.player.data.tag.TagUpdate
import com.fenberex.kood.music.player.data.tag.hasChanges
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

internal class BatchEditorViewModel(
    container: AppContainer,
    trackIds: List<Long>,
) : ViewModel() {
    private val tagEditor: TagEditor = container.tagEditor
    private val trackDao: TrackDao = container.database.trackDao()
    private val appContext: Context = container.appContext
    private val _state = MutableStateFlow(BatchEditorUiState())
    val state: StateFlow<BatchEditorUiState> = _state.asStateFlow()
    /**
     * The channel is buffered, so send does not suspend while the buffer has room and nobody is
     * collecting. Each result is received by one collector and is not replayed, unlike a state
     * flow.
     */
    private val _results = Channel<BatchResult>(Channel.BUFFERED)
    val results: Flow<BatchResult> = _results.receiveAsFlow()

    /**
     * This list is filled once by the init coroutine and stays empty until then, which is why save
     * also checks it.
     */
    private var tracks: List<TrackEntity> = emptyList()

    init {
        viewModelScope.launch {
            // Lookups that throw or yield null are dropped silently, and repeated ids keep one
            // entry. For example, ids [3, 3, 9] with 9 missing give a single track 3. Cancellation
            // is rethrown so the scope can still stop the coroutine.
            tracks =
                trackIds
                    .mapNotNull { id ->
                        try {
                            trackDao.getById(id)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            null
                        }
                    }
                    .distinctBy { it.id }
            // This replaces the whole state with defaults, so any form input made before loading
            // finished is discarded.
            _state.value =
                BatchEditorUiState(
                    loaded = true,
                    notFound = tracks.isEmpty(),
                    trackCount = tracks.size,
                )
        }
    }

    /**
     * Searches only the loaded list, so it returns null before loading ends or for an id that was
     * dropped.
     */
    fun trackTitle(id: Long): String? = tracks.firstOrNull { it.id == id }?.title

    fun onFieldChange(
        field: BatchEditorField,
        value: String,
    ) {
        // update retries the copy against the latest value, so a concurrent state change is not
        // overwritten.
        _state.update { current ->
            current.copy(
                form =
                    when (field) {
                        BatchEditorField.ARTIST -> current.form.copy(artist = value)
                        BatchEditorField.ALBUM -> current.form.copy(album = value)
                        BatchEditorField.ALBUM_ARTIST -> current.form.copy(albumArtist = value)
                        BatchEditorField.YEAR -> current.form.copy(year = value)
                        BatchEditorField.GENRE -> current.form.copy(genre = value)
                    },
            )
        }
    }

    fun onAutoNumberChange(enabled: Boolean) {
        _state.update { it.copy(autoNumber = enabled) }
    }

    fun onCoverPicked(uri: Uri) {
        viewModelScope.launch {
            // Any decoding failure other than cancellation becomes null and shows a message
            // instead of reaching the caller.
            val jpeg =
                try {
                    withContext(Dispatchers.IO) {
                        encodeCoverJpeg(appContext, uri)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            if (jpeg == null) {
                _state.update { it.copy(validationMessage = "无法读取所选图片") }
            } else {
                // Picking a new image clears a pending removal. removeCover does the reverse by
                // dropping the preview, so the two never both hold.
                _state.update { it.copy(coverPreviewJpeg = jpeg, removeCover = false) }
            }
        }
    }

    fun removeCover() {
        _state.update { it.copy(removeCover = true, coverPreviewJpeg = null) }
    }

    fun cancelRemoveCover() {
        _state.update { it.copy(removeCover = false) }
    }

    fun save() {
        val current = _state.value
        // This guard also blocks a second save while the first is still writing.
        if (!current.loaded || current.notFound || current.saving || tracks.isEmpty()) return

        val built = buildUpdate(current)
        if (built is BatchBuildResult.Invalid) {
            _state.update { it.copy(validationMessage = built.message) }
            return
        }

        // saving is set before launching, so a repeated call returns at the guard above.
        _state.update { it.copy(saving = true, validationMessage = null) }
        val ready = built as BatchBuildResult.Ready
        viewModelScope.launch {
            val result: BatchResult =
                try {
                    withContext(Dispatchers.IO) {
                        // autoNumber is read from the snapshot taken at call time, so toggling it
                        // during the write has no effect on this batch.
                        tagEditor.writeBatch(tracks, ready.update, current.autoNumber)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    // A thrown error marks every track as failed with the same message, or with a
                    // default text when the error has none.
                    BatchResult(
                        success = 0,
                        failed = tracks.map { it.id to (error.message ?: "批量保存失败") },
                    )
                }
            // saving is cleared before the result is sent, so the form is usable again when the
            // result arrives.
            _state.update { it.copy(saving = false) }
            _results.send(result)
        }
    }

    private fun buildUpdate(state: BatchEditorUiState): BatchBuildResult {
        // Blank fields leave the existing tag untouched.
        fun value(raw: String): String? = raw.trim().takeIf { it.isNotEmpty() }

        val form = state.form
        // A blank year leaves the tag untouched, and "2020" becomes 2020. Values such as "0", "-5"
        // or "abc" return Invalid straight out of buildUpdate through the non-local return inside
        // let.
        val year =
            form.year.trim().takeIf { it.isNotEmpty() }?.let { raw ->
                val parsed = raw.toIntOrNull()
                if (parsed == null || parsed <= 0) {
                    return BatchBuildResult.Invalid("年份必须是正整数")
                }
                parsed
            }
        // removeCover is passed only when no new cover was picked, so a picked image always wins
        // over removal.
        val update =
            TagUpdate(
                artist = value(form.artist),
                album = value(form.album),
                albumArtist = value(form.albumArtist),
                year = year,
                genre = value(form.genre),
                coverJpeg = state.coverPreviewJpeg,
                removeCover = state.removeCover && state.coverPreviewJpeg == null,
            )
        // Auto numbering alone counts as something to write, even when every field is blank.
        if (!update.hasChanges && !state.autoNumber) {
            return BatchBuildResult.Invalid("没有要修改的内容")
        }
        return BatchBuildResult.Ready(update)
    }

    private sealed interface BatchBuildResult {
        data class Ready(
            val update: TagUpdate,
        ) : BatchBuildResult

        data class Invalid(
            val message: String,
        ) : BatchBuildResult
    }

    companion object {
        fun factory(
            container: AppContainer,
            trackIds: List<Long>,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The factory builds this view model whatever class is requested, hence the
                // unchecked cast.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    BatchEditorViewModel(container, trackIds) as T
            }
    }
}
