/*
 * Fills the settings screen's lazy list with one item per section, in a fixed order from top bar
 * to footer. State holders are passed down or have their value read inside each item lambda, so an
 * item picks up current values when it recomposes. Setting changes are launched in the shared
 * coroutine scope against the repository or view model without being awaited. Dialog flags are
 * handed to sections as MutableState so they can toggle them.
 */
package com.fenberex.kood.music.player.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.scan.ScanProgress
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps every state holder and callback the sections need, and is itself a function object usable
 * wherever a (LazyListScope) -> Unit content lambda is expected.
 */
internal class SettingsLazyColumnContent(
    private val onBack: () -> Unit,
    private val themeMode: State<ThemeMode>,
    private val lyricsFontSize: State<Int>,
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
    private val viewModel: SettingsViewModel,
    private val musicTreeUri: State<String?>,
    private val songCount: State<Int>,
    private val scanProgress: State<ScanProgress>,
    private val excludeShortSeconds: State<Int>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val onOpenEqualizer: () -> Unit,
    private val currentTrack: State<TrackEntity?>,
    private val cacheSizeBytes: State<Long>,
    private val showClearConfirmation: MutableState<Boolean>,
    private val defaultPlayMode: State<PlayMode>,
    private val smartShuffleEnabled: State<Boolean>,
    private val pauseOnHeadsetUnplug: State<Boolean>,
    private val pauseOnBluetoothDisconnect: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val showBackgroundGuide: MutableState<Boolean>,
    private val backgroundVisible: State<Boolean>,
    private val backgroundAcknowledged: State<Boolean?>,
    private val context: Context,
) : (LazyListScope) -> Unit {
    /**
     * Only the background item has a key; the others are identified by position, so inserting or
     * reordering items shifts which item their remembered state belongs to.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            with(SettingsTopBarItem(onBack)) { Content() }
        }
        lazyColumn.item {
            with(AppearanceItem(themeMode, lyricsFontSize, scope, settings)) { Content() }
        }
        lazyColumn.item {
            with(LibraryItem(viewModel, musicTreeUri, songCount, scanProgress, excludeShortSeconds, folderPicker, scope, settings)) { Content() }
        }
        lazyColumn.item {
            // Receives the clear-confirmation flag that ClearCacheAction and
            // ClearConfirmationDismissAction later set back to false.
            with(SettingsAudioItem(onOpenEqualizer, currentTrack, cacheSizeBytes, showClearConfirmation)) { Content() }
        }
        lazyColumn.item {
            // Values are read here rather than passed as State, so this item recomposes whenever
            // any of the four settings changes.
            PlaybackSection(
                defaultPlayMode.value,
                smartShuffleEnabled.value,
                pauseOnHeadsetUnplug.value,
                pauseOnBluetoothDisconnect.value,
                { playMode -> scope.launch { settings.setDefaultPlayMode(playMode) } },
                { enabled -> scope.launch { settings.setSmartShuffleEnabled(enabled) } },
                ClearSkipRecordsHandler(scope, viewModel, snackbarHostState),
                PauseOnHeadsetUnplugHandler(scope, settings),
                PauseOnBluetoothDisconnectHandler(scope, settings),
            )
        }
        lazyColumn.item {
            PermissionsSection()
        }
        lazyColumn.item {
            AiSettingsSection(settings, scope)
        }
        // A stable key keeps this item's remembered callback tied to the background section, not
        // to its position.
        lazyColumn.item(key = "background") {
            // Acknowledgement goes straight to the view model, and the last callback calls
            // openApplicationSettings with the held context.
            BackgroundSection(
                backgroundVisible.value,
                backgroundAcknowledged.value,
                // Remembered per guide state so the callback keeps its identity across recompositions
                remember(showBackgroundGuide) { { showBackgroundGuide.value = true } },
                viewModel::acknowledgeBackgroundGuide,
                { openApplicationSettings(context) },
            )
        }
        lazyColumn.item {
            AboutSection()
        }
        lazyColumn.item {
            FooterSection()
        }
    }
}
