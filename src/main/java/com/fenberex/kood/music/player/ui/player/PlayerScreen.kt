/*
 * Builds the now-playing screen. PlayerScreen gets a PlayerViewModel from the application
 * container, collects its flows and merges the library track with the controller metadata into a
 * NowPlayingInfo. It then hands plain values and callbacks to PlayerScreenContent.
 * PlayerScreenContent keeps only short-lived UI state (hint timers and the sleep dialog flag) and
 * lays out the header, the preparation banner, the cover/lyrics crossfade, the titles, the tool
 * row, a hint slot, the seek bar and the transport buttons. SeekBar holds a local drag value so
 * incoming positions don't move the thumb mid-drag. SleepTimerDialog reports whole minutes, and
 * the screen converts them to milliseconds.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.lyrics.Lyrics
import com.fenberex.kood.music.player.playback.AbState
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.playback.PlaybackSnapshot
import com.fenberex.kood.music.player.playback.PreparationState
import com.fenberex.kood.music.player.playback.timer.SleepTimerState
import com.fenberex.kood.music.player.ui.home.TrackArtwork
import com.fenberex.kood.music.player.ui.queue.QueueRowData
import com.fenberex.kood.music.player.ui.queue.QueueSheet
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import kotlinx.coroutines.delay
import java.io.File

/** How long a mode or A-B hint stays on screen. */
private const val HINT_VISIBLE_MS = 2_000L

/**
 * The now-playing screen, reached through Routes.PLAYER. It hosts the queue sheet.
 */
@Composable
fun PlayerScreen(onBack: () -> Unit) {
    // The cast requires the application object to be KoodMusicApplication. The container supplies
    // both the view model factory and the cover cache used further down.
    val container = (LocalContext.current.applicationContext as KoodMusicApplication).container
    // viewModel returns the existing PlayerViewModel for the current ViewModelStoreOwner. The
    // factory is only used when none exists yet.
    val viewModel: PlayerViewModel = viewModel(factory = PlayerViewModel.factory(container))
    // Each collectAsState triggers a recomposition when its flow emits. The delegated values below
    // are the readings for this composition.
    val snapshot by viewModel.snapshot.collectAsState()
    val track by viewModel.currentTrack.collectAsState()
    val queueTracks by viewModel.queueTracks.collectAsState()
    val lyrics by viewModel.lyrics.collectAsState()
    val playMode by viewModel.playMode.collectAsState()
    val preparation by viewModel.preparation.collectAsState()
    val viewMode by viewModel.viewMode.collectAsState()
    val lyricsFontSize by viewModel.lyricsFontSize.collectAsState()
    val abState by viewModel.abState.collectAsState()
    val sleepTimerState by viewModel.sleepTimerState.collectAsState()
    // Plain remember, so the queue sheet closes again when PlayerScreen leaves composition or the
    // activity is recreated.
    var showQueue by remember { mutableStateOf(false) }

    // Copied into a local val so the null checks and safe calls below work on one stable value; a
    // delegated property can't be smart-cast.
    val current = track
    // Before the library row arrives, the title and artist come from the controller's metadata.
    val info = NowPlayingInfo(
        key = current?.id?.toString() ?: snapshot.mediaId,
        title = current?.title ?: snapshot.title ?: "未在播放",
        artist = current?.artist ?: snapshot.artist ?: "未知歌手",
        spec = formatSpec(current),
    )
    // coverFile is null when there is no track or no artHash. lyricsFontScale divides the stored
    // size by 18, so a size of 27 gives a scale of 1.5 and a size of 18 gives 1.
    PlayerScreenContent(
        info = info,
        snapshot = snapshot,
        playMode = playMode,
        viewMode = viewMode,
        lyrics = lyrics,
        onBack = onBack,
        coverFile = current?.artHash?.let(container.coverCache::file),
        isFavorite = current?.isFavorite == true,
        lyricsFontScale = lyricsFontSize / 18f,
        abState = abState,
        sleepTimerState = sleepTimerState,
        preparation = preparation,
        onTogglePlayPause = viewModel::togglePlayPause,
        onPrevious = viewModel::previous,
        onNext = viewModel::next,
        onCyclePlayMode = viewModel::cyclePlayMode,
        onToggleFavorite = viewModel::toggleFavorite,
        onSeek = viewModel::seekTo,
        onStartSleepTimer = viewModel::startSleepTimer,
        onStopAfterCurrentTrack = viewModel::stopAfterCurrentTrack,
        onCancelSleepTimer = viewModel::cancelSleepTimer,
        onAbButton = viewModel::onAbButton,
        onOpenQueue = { showQueue = true },
        onToggleViewMode = viewModel::toggleViewMode,
        onAdjustLyricOffset = viewModel::adjustLyricOffset,
        onRetryPreparation = viewModel::retryPlayPreparation,
    )
    // Dismissing only clears showQueue. Queue edits go straight to the view model, and the sheet
    // redraws from the next queueTracks emission.
    if (showQueue) {
        // A null artist falls back to the same unknown-artist label as the header. currentIndex
        // comes from the controller snapshot, not from queueTracks.
        QueueSheet(
            queue = queueTracks.map { QueueRowData(it.id, it.title, it.artist ?: "未知歌手", it.artHash) },
            currentIndex = snapshot.currentIndex,
            onDismiss = { showQueue = false },
            coverFileFor = container.coverCache::file,
            onJump = viewModel::jumpToQueueItem,
            onRemove = viewModel::removeQueueItem,
            onMove = viewModel::moveQueueItem,
            onClear = viewModel::clearQueue,
            onSaveAsPlaylist = viewModel::saveQueueAsPlaylist,
        )
    }
}

/**
 * Takes every value as a parameter and sends every action out through a callback, so it can be
 * composed without a view model. Callback defaults are shared no-op objects. onCancelSleepTimer,
 * onAbButton, onOpenQueue and onToggleViewMode all share ToolRowClickNoOp, and onAdjustLyricOffset
 * reuses SeekNoOp because both take a Long.
 */
@Composable
fun PlayerScreenContent(
    info: NowPlayingInfo,
    snapshot: PlaybackSnapshot,
    playMode: PlayMode,
    viewMode: PlayerViewMode,
    lyrics: Lyrics?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    coverFile: File? = null,
    isFavorite: Boolean = false,
    lyricsFontScale: Float = 1f,
    abState: AbState = AbState.Off,
    sleepTimerState: SleepTimerState = SleepTimerState.Off,
    preparation: PreparationState = PreparationState.Idle,
    onTogglePlayPause: () -> Unit = TogglePlayPauseNoOp,
    onPrevious: () -> Unit = PreviousNoOp,
    onNext: () -> Unit = NextNoOp,
    onCyclePlayMode: () -> Unit = CyclePlayModeNoOp,
    onToggleFavorite: () -> Unit = ToggleFavoriteNoOp,
    onSeek: (Long) -> Unit = SeekNoOp,
    onStartSleepTimer: (Long) -> Unit = StartSleepTimerNoOp,
    onStopAfterCurrentTrack: () -> Unit = StopAfterCurrentTrackNoOp,
    onCancelSleepTimer: () -> Unit = ToolRowClickNoOp,
    onAbButton: () -> Unit = ToolRowClickNoOp,
    onOpenQueue: () -> Unit = ToolRowClickNoOp,
    onToggleViewMode: () -> Unit = ToolRowClickNoOp,
    onAdjustLyricOffset: (Long) -> Unit = SeekNoOp,
    onRetryPreparation: () -> Unit = RetryPreparationNoOp,
) {
    val colors = LocalKoodColors.current
    // The counters start at 0, so the effects below do nothing on first composition; only taps
    // raise them.
    var modeHintTaps by remember { mutableIntStateOf(0) }
    var abHintTaps by remember { mutableIntStateOf(0) }
    var showModeHint by remember { mutableStateOf(false) }
    var showAbHint by remember { mutableStateOf(false) }
    // Set by the bedtime button. Every dialog action clears it after calling its callback.
    var showSleepDialog by remember { mutableStateOf(false) }
    // Each tap restarts the hint's timer; the text itself follows the live state.
    LaunchedEffect(modeHintTaps) {
        // If another tap arrives during the delay, LaunchedEffect cancels this run before
        // showModeHint = false is reached, and the new run sets it true again. The hint therefore
        // stays up for two seconds after the last tap.
        if (modeHintTaps > 0) { showModeHint = true; delay(HINT_VISIBLE_MS); showModeHint = false }
    }
    // Same pattern for the A-B hint. Both hints share one slot further down.
    LaunchedEffect(abHintTaps) {
        if (abHintTaps > 0) { showAbHint = true; delay(HINT_VISIBLE_MS); showAbHint = false }
    }

    // The sleep dialog is composed after this Surface, outside the Column, as its own window.
    Surface(modifier.fillMaxSize(), color = colors.background) {
        Column(Modifier.fillMaxSize().padding(bottom = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("player_back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.text)
                }
                // An empty weighted Box pushes the view toggle to the far end of the row.
                Box(Modifier.weight(1f))
                // The cover switches to the lyrics on tap; this button switches either way.
                TextButton(onClick = onToggleViewMode, modifier = Modifier.testTag("player_view_toggle")) {
                    // The label names the view a tap switches to: lyrics while the cover shows,
                    // cover otherwise.
                    Text(if (viewMode == PlayerViewMode.COVER) "歌词" else "封面", color = colors.accent)
                }
            }
            // Any state other than Idle shows the banner, and only Failed adds a button.
            if (preparation !is PreparationState.Idle) {
                // Shown while the start track's lossless copy is made; a failed one can be retried.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("player_preparation"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = when (preparation) {
                            is PreparationState.Failed -> "准备失败：${preparation.track.title}（${preparation.reason}）"
                            is PreparationState.Preparing -> "正在准备无损文件：${preparation.track.title}"
                            else -> ""
                        },
                        color = colors.text, fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    if (preparation is PreparationState.Failed) {
                        // Retry only calls onRetryPreparation. The banner goes away once the
                        // preparation state becomes Idle again.
                        TextButton(onClick = onRetryPreparation, content = PreparationActionLabel("重试", colors))
                    }
                }
            }
            // Crossfade animates whenever viewMode changes. isDark is true when the background
            // luminance is below 0.5; a black background (luminance 0) counts as dark, and
            // CoverPanel then uses a white frame.
            Crossfade(
                targetState = viewMode,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
                label = "player_view_mode",
                content = PlayerModeContent(
                    info, coverFile, colors.background.luminance() < 0.5f, onToggleViewMode,
                    lyrics, snapshot, onSeek, onAdjustLyricOffset, lyricsFontScale,
                ),
            )
            // The spec line appears only when formatSpec returned a value; with no current track
            // it receives null.
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                Text(
                    info.title, color = colors.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("player_title"),
                )
                Text(info.artist, color = colors.text.copy(alpha = 0.7f), fontSize = 14.sp, maxLines = 1)
                info.spec?.let { Text(it, color = colors.accent, fontSize = 12.sp, modifier = Modifier.testTag("player_spec")) }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon, its description and its tint all follow isFavorite, which PlayerScreen
                // passes as false when no track is loaded.
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (isFavorite) "取消收藏" else "收藏",
                        tint = if (isFavorite) colors.accent else colors.text,
                    )
                }
                // The counter goes up after onCyclePlayMode is called. The hint reads playMode
                // when it is drawn, so it shows the mode the view model emits, not the one from
                // tap time.
                IconButton(onClick = { onCyclePlayMode(); modeHintTaps++ }) {
                    Icon(playModeIcon(playMode), contentDescription = "播放模式", tint = colors.text)
                }
                // The A-B label uses the accent colour for any state other than Off, both while
                // waiting for B and while looping.
                TextButton(onClick = { onAbButton(); abHintTaps++ }, modifier = Modifier.testTag("player_ab")) {
                    Text("A-B", color = if (abState == AbState.Off) colors.text else colors.accent, fontSize = 14.sp)
                }
                // The tint is the accent colour for any timer state other than Off, including
                // Running and FadingOut.
                IconButton(onClick = { showSleepDialog = true }) {
                    Icon(
                        Icons.Filled.Bedtime,
                        contentDescription = "定时关闭",
                        tint = if (sleepTimerState == SleepTimerState.Off) colors.text else colors.accent,
                    )
                }
                IconButton(onClick = onOpenQueue) {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "播放队列", tint = colors.text)
                }
            }
            // A fixed 40dp box keeps the space reserved, so showing or hiding a hint never moves
            // the seek bar or the buttons.
            Box(Modifier.fillMaxWidth().height(40.dp), contentAlignment = Alignment.Center) {
                val hintShape = RoundedCornerShape(18.dp)
                // The A-B hint is checked first, so it takes the slot when both hints are visible.
                if (showAbHint) {
                    Surface(shape = hintShape, color = colors.surface, content = PlayerAbHintText(abHintOf(abState), colors))
                } else if (showModeHint) {
                    Surface(shape = hintShape, color = colors.surface, content = PlayerModeHintText(playModeLabel(playMode), colors))
                }
            }
            // The bar is given the controller's position and duration. Seeks are reported through
            // onSeek in milliseconds.
            SeekBar(snapshot.positionMs, snapshot.durationMs, onSeek)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onPrevious) {
                    Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", tint = colors.text, modifier = Modifier.size(36.dp))
                }
                // The icon shows the action a tap will take: Pause while playing, PlayArrow
                // otherwise.
                IconButton(onClick = onTogglePlayPause, modifier = Modifier.size(64.dp)) {
                    Icon(
                        if (snapshot.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (snapshot.isPlaying) "暂停" else "播放",
                        tint = colors.accent,
                        modifier = Modifier.size(52.dp),
                    )
                }
                IconButton(onClick = onNext) {
                    Icon(Icons.Filled.SkipNext, contentDescription = "下一首", tint = colors.text, modifier = Modifier.size(36.dp))
                }
            }
        }
    }

    if (showSleepDialog) {
        // The dialog reports whole minutes, and onStart multiplies them by 60_000 before calling
        // onStartSleepTimer, so 15 minutes becomes 900_000 ms.
        SleepTimerDialog(
            state = sleepTimerState,
            onStart = { minutes -> onStartSleepTimer(minutes * 60_000L); showSleepDialog = false },
            onStopAfterCurrentTrack = { onStopAfterCurrentTrack(); showSleepDialog = false },
            onCancel = { onCancelSleepTimer(); showSleepDialog = false },
            onDismiss = { showSleepDialog = false },
        )
    }
}

/** Cover view; a tap switches to the lyrics. */
@Composable
internal fun CoverPanel(
    title: String,
    coverFile: File?,
    isDark: Boolean,
    onToggleViewMode: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The frame uses a 12dp radius, the same as the cornerRadius given to TrackArtwork, so the
        // artwork and border corners line up.
        Surface(
            shape = RoundedCornerShape(12.dp),
            // A thin frame keeps the cover's edge visible on a background of the same tone.
            border = BorderStroke(1.dp, if (isDark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.12f)),
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clickable(onClick = onToggleViewMode)
                .testTag("player_cover"),
        ) {
            TrackArtwork(title, coverFile, Modifier.fillMaxSize(), cornerRadius = 12.dp, glyphSize = 72.sp)
        }
    }
}

/** Slider with elapsed and remaining time; the seek is sent once the drag ends. */
@Composable
private fun SeekBar(positionMs: Long, durationMs: Long, onSeek: (Long) -> Unit) {
    val colors = LocalKoodColors.current
    // Holds the thumb position during a drag. While it is null the bar follows positionMs, so
    // position updates can't pull the thumb away mid-drag.
    var dragMs by remember { mutableStateOf<Long?>(null) }
    val shownMs = dragMs ?: positionMs
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        // The value is clamped into 0..duration. The range uses at least 1, so it is never 0f..0f,
        // and the slider stays disabled until the duration is positive; a duration of 0 gives
        // range 0..1, value 0 and no dragging. When a drag ends, the last drag value is sent once
        // and then cleared. If no value was recorded, no seek is sent.
        Slider(
            value = shownMs.coerceIn(0L, durationMs.coerceAtLeast(0L)).toFloat(),
            onValueChange = { dragMs = it.toLong() },
            onValueChangeFinished = { dragMs?.let(onSeek); dragMs = null },
            valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
            enabled = durationMs > 0L,
            colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent),
            modifier = Modifier.testTag("player_seek"),
        )
        Row(Modifier.fillMaxWidth()) {
            // Both labels read shownMs, so during a drag they preview the target time instead of
            // the playing position.
            Text(formatElapsedTime(shownMs), color = colors.text.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(formatRemainingTime(shownMs, durationMs), color = colors.text.copy(alpha = 0.7f), fontSize = 12.sp)
        }
    }
}

/**
 * Offers three actions: a minutes field with a start button, stop after the current track, and a
 * cancel button that appears only when a timer is set. The text and error states are passed to the
 * helper that builds onValueChange and to the confirm action.
 */
@Composable
private fun SleepTimerDialog(
    state: SleepTimerState,
    onStart: (Int) -> Unit,
    onStopAfterCurrentTrack: () -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalKoodColors.current
    // Plain remember: the typed minutes and the error start empty each time the dialog opens,
    // because the dialog leaves composition when it closes.
    val minutesText = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("定时关闭") },
        text = {
            Column {
                // The Running countdown is read from the clock only when the dialog recomposes;
                // nothing here schedules a refresh.
                Text(sleepTimerStatusOf(state), fontSize = 13.sp, color = colors.text.copy(alpha = 0.7f))
                OutlinedTextField(
                    value = minutesText.value,
                    onValueChange = sleepTimerMinutesInput(minutesText, error),
                    label = { Text("分钟 (1-999)") },
                    singleLine = true,
                    isError = error.value != null,
                    modifier = Modifier.testTag("sleep_timer_minutes"),
                )
                // Shown only while error is non-null; the same value sets isError on the field
                // above.
                error.value?.let { Text(it, color = Color(0xFFE5484D), fontSize = 12.sp, modifier = Modifier.testTag("sleep_timer_error")) }
                TextButton(onClick = onStopAfterCurrentTrack) { Text("播完当前歌曲后停止", color = colors.accent) }
                // Cancel is offered for both Running and FadingOut.
                if (state != SleepTimerState.Off) {
                    TextButton(onClick = onCancel) { Text("取消定时", color = colors.accent) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = sleepTimerConfirmAction(onStart, minutesText, error), content = SleepTimerStartLabel(colors))
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭", color = colors.text) } },
    )
}

/**
 * stopAfterCurrent takes precedence over the countdown. Otherwise the remaining time is endsAtMs
 * minus the wall clock; an end 90_000 ms away is passed to formatElapsedTime as 90_000.
 */
private fun sleepTimerStatusOf(state: SleepTimerState): String = when (state) {
    SleepTimerState.Off -> "未开启定时"
    is SleepTimerState.Running ->
        if (state.stopAfterCurrent) "当前歌曲播完后停止"
        else "将于 ${formatElapsedTime(state.endsAtMs - System.currentTimeMillis())} 后停止"
    is SleepTimerState.FadingOut -> "正在淡出"
}

/**
 * The when has no else branch, so a new PlayMode value won't compile until it is given a label
 * here.
 */
internal fun playModeLabel(mode: PlayMode): String = when (mode) {
    PlayMode.SEQUENTIAL -> "顺序播放"
    PlayMode.LOOP_ALL -> "列表循环"
    PlayMode.LOOP_ONE -> "单曲循环"
    PlayMode.SHUFFLE -> "随机播放"
}

/**
 * Feeds the A-B hint. AwaitingB shows only the A point with a prompt to set B, and Active shows
 * both ends of its range.
 */
internal fun abHintOf(state: AbState): String = when (state) {
    AbState.Off -> "A-B 循环已关闭"
    is AbState.AwaitingB -> "已设 A 点 ${formatElapsedTime(state.aMs)}，再点一次设 B 点"
    is AbState.Active -> "A-B 循环 ${formatElapsedTime(state.range.aMs)} - ${formatElapsedTime(state.range.bMs)}"
}
