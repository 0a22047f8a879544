/*
 * Builds the ringtone editor screen for one track: the track's title and artist, a waveform with
 * draggable start and end handles, fade-in and fade-out sliders, and preview, export and
 * set-as-ringtone buttons. RingtoneScreen creates a RingtoneState for the track id, starts its
 * load, releases it when it is replaced or leaves composition, and calls its onResumed whenever
 * the host lifecycle resumes. Its fields are passed into the stateless RingtoneScreenContent, and
 * user actions go back to the state through method references. WaveformEditor converts between
 * milliseconds and pixels in both directions: when drawing the mask and handles, and when mapping
 * a drag position to a new start or end. FadeControl maps whole milliseconds to a slider measured
 * in seconds.
 */
package com.fenberex.kood.music.player.ui.ringtone

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.playback.ringtone.RingtoneCommand
import com.fenberex.kood.music.player.ui.home.formatDuration
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import kotlin.math.roundToInt

/**
 * A selection length of 30 seconds, written in milliseconds.
 */
internal const val DEFAULT_SELECTION_MS = 30_000L

/**
 * Loading comes first: until state.loaded is true, only the top bar is shown. After that, a null
 * track shows an error message, and any other track shows the full editor.
 */
@Composable
fun RingtoneScreen(trackId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as KoodMusicApplication).container
    val scope = rememberCoroutineScope()
    // The state is remembered per trackId, so a new id builds a fresh RingtoneState. The
    // DisposableEffect keyed on state then releases the old one.
    val state = remember(trackId) { RingtoneState(context, container, scope) }
    LaunchedEffect(trackId) { state.load(trackId) }
    // dispose runs when state is replaced or the screen leaves composition, so each RingtoneState
    // is released exactly once.
    DisposableEffect(state) {
        onDispose { state.dispose() }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on both the owner and the state, so a new state re-registers the
    // observer. The old observer is removed in onDispose, which stops a replaced state from still
    // getting resume calls.
    DisposableEffect(lifecycleOwner, state) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, e ->
            if (e == androidx.lifecycle.Lifecycle.Event.ON_RESUME) state.onResumed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val track = state.track
    // Checking loaded before track means a null track is only treated as missing once loading has
    // finished. Until then, passing a null message leaves the body blank below the back button.
    if (!state.loaded) {
        RingtoneMissingContent(message = null, onBack = onBack)
        return
    }
    if (track == null) {
        // When the state has no error text of its own, a fixed "track missing or unplayable"
        // message is shown.
        RingtoneMissingContent(message = state.error ?: "歌曲不存在或无法播放", onBack = onBack)
        return
    }
    RingtoneScreenContent(
        title = track.title,
        artist = track.artist,
        clipDurationMs = state.clipDurationMs,
        startMs = state.startMs,
        endMs = state.endMs,
        fadeInMs = state.fadeInMs,
        fadeOutMs = state.fadeOutMs,
        waveformFile = state.waveformFile,
        waveformFailed = state.waveformFailed,
        sourceReady = state.sourceFile != null,
        isExporting = state.isExporting,
        isPreviewing = state.isPreviewing,
        canSetRingtone = state.canSetRingtone,
        status = state.status,
        error = state.error,
        onBack = onBack,
        onStartChange = state::setStart,
        onEndChange = state::setEnd,
        onFadeInChange = state::setFadeIn,
        onFadeOutChange = state::setFadeOut,
        onPreview = state::togglePreview,
        onExport = state::export,
        onSetRingtone = state::setAsRingtone,
    )
}

/**
 * Holds no editing state of its own. Every value comes from the caller, and every edit is reported
 * through a callback. All callbacks default to doing nothing, so the screen can be composed with
 * just the selection values and fades.
 */
@Composable
fun RingtoneScreenContent(
    title: String,
    artist: String?,
    clipDurationMs: Long,
    startMs: Long,
    endMs: Long,
    fadeInMs: Int,
    fadeOutMs: Int,
    modifier: Modifier = Modifier,
    waveformFile: java.io.File? = null,
    waveformFailed: Boolean = false,
    sourceReady: Boolean = true,
    isExporting: Boolean = false,
    isPreviewing: Boolean = false,
    canSetRingtone: Boolean = false,
    status: String? = null,
    error: String? = null,
    onBack: () -> Unit = {},
    onStartChange: (Long) -> Unit = {},
    onEndChange: (Long) -> Unit = {},
    onFadeInChange: (Int) -> Unit = {},
    onFadeOutChange: (Int) -> Unit = {},
    onPreview: () -> Unit = {},
    onExport: () -> Unit = {},
    onSetRingtone: () -> Unit = {},
) {
    val colors = LocalKoodColors.current
    // The length is clamped at zero. If endMs is below startMs, the label shows "0.0 秒" instead of
    // a negative time, and the long-selection warning stays hidden.
    val selectionMs = (endMs - startMs).coerceAtLeast(0L)
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = colors.background,
        topBar = { RingtoneTopBar(onBack = onBack) },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                color = colors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!artist.isNullOrBlank()) {
                Text(
                    text = artist,
                    color = colors.text.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            WaveformEditor(
                clipDurationMs = clipDurationMs,
                startMs = startMs,
                endMs = endMs,
                waveformFile = waveformFile,
                waveformFailed = waveformFailed,
                onStartChange = onStartChange,
                onEndChange = onEndChange,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "起点 ${formatDuration(startMs)}",
                    color = colors.text,
                    fontSize = 12.sp,
                )
                Text(
                    "终点 ${formatDuration(endMs)}",
                    color = colors.text,
                    fontSize = 12.sp,
                )
                Text(
                    "时长 ${secondsLabel(selectionMs)}",
                    color = colors.accent,
                    fontSize = 12.sp,
                )
            }
            // The warning depends only on RingtoneCommand.LONG_SELECTION_MS. The text inside the
            // string does not set the threshold.
            if (selectionMs > RingtoneCommand.LONG_SELECTION_MS) {
                Text(
                    text = "选段超过 60 秒，建议 30 秒以内",
                    color = colors.accent,
                    fontSize = 12.sp,
                )
            }
            FadeControl(
                label = "淡入",
                valueMs = fadeInMs,
                testTag = "ring_fade_in",
                onChange = onFadeInChange,
            )
            FadeControl(
                label = "淡出",
                valueMs = fadeOutMs,
                testTag = "ring_fade_out",
                onChange = onFadeOutChange,
            )
            Text(
                text = "淡入淡出仅用于导出，试听为原声片段",
                color = colors.text.copy(alpha = 0.5f),
                fontSize = 11.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Preview depends only on sourceReady, so it stays clickable during an export. The
                // same button starts and stops preview, and its label follows isPreviewing.
                OutlinedButton(
                    onClick = onPreview,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("ring_preview"),
                    enabled = sourceReady,
                ) {
                    Text(if (isPreviewing) "停止试听" else "试听")
                }
                // The button is disabled while isExporting is true, so a second export cannot
                // start until the first one clears that flag.
                Button(
                    onClick = onExport,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("ring_export"),
                    enabled = sourceReady && !isExporting,
                ) {
                    Text(if (isExporting) "导出中…" else "导出")
                }
            }
            // Setting the ringtone needs canSetRingtone from the caller and is also blocked during
            // an export.
            Button(
                onClick = onSetRingtone,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ring_set"),
                enabled = canSetRingtone && !isExporting,
            ) {
                Text("设为铃声")
            }
            if (status != null) {
                Text(
                    text = status,
                    color = colors.text.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
            // Errors are drawn in a fixed light red instead of a theme color, so they stand apart
            // from the status line above.
            if (error != null) {
                Text(
                    text = error,
                    color = Color(0xFFFF8A80),
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The waveform box is five times as wide as it is tall.
 */
private const val WAVEFORM_ASPECT_RATIO = 5f

/**
 * Used by both the editor and the placeholder screen, so the back button is present in every load
 * state.
 */
@Composable
private fun RingtoneTopBar(onBack: () -> Unit) {
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 16.dp, top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = colors.text,
            )
        }
        Text(
            text = "制作铃声",
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * With a null message, only the top bar and an empty centered box are drawn.
 */
@Composable
private fun RingtoneMissingContent(message: String?, onBack: () -> Unit) {
    val colors = LocalKoodColors.current
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = colors.background,
        topBar = { RingtoneTopBar(onBack = onBack) },
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (message != null) {
                Text(
                    text = message,
                    color = colors.text.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws the waveform image, or a placeholder, and puts a Canvas on top of it. The Canvas both
 * shades the unselected parts and handles drags. Times map to x as ms / safeDuration * width.
 */
@Composable
private fun WaveformEditor(
    clipDurationMs: Long,
    startMs: Long,
    endMs: Long,
    waveformFile: java.io.File?,
    waveformFailed: Boolean,
    onStartChange: (Long) -> Unit,
    onEndChange: (Long) -> Unit,
) {
    val colors = LocalKoodColors.current
    // This keeps the divisor at least 1, so a zero or negative duration never divides by zero,
    // either when drawing or when mapping a drag.
    val safeDuration = clipDurationMs.coerceAtLeast(1L)
    // pointerInput 只以 safeDuration 为 key，拖动回调需通过委托读取最新的起止点。
    val latestStartMs by rememberUpdatedState(startMs)
    val latestEndMs by rememberUpdatedState(endMs)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(WAVEFORM_ASPECT_RATIO)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .testTag("ring_waveform"),
        contentAlignment = Alignment.TopStart,
    ) {
        // While there is no waveform file, the placeholder text tells a failed waveform apart from
        // one still being generated. Dragging works the same in both cases.
        if (waveformFile != null) {
            AsyncImage(
                model = waveformFile,
                contentDescription = "波形",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (waveformFailed) "波形生成失败，仍可拖动选段" else "正在生成波形…",
                    color = colors.text.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            }
        }

        // 拖动起止点的覆盖层，绘制非选段遮罩与起止 handle。
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(safeDuration) {
                    // Holds which handle the current gesture moves. It is reset to null when a
                    // drag ends or is cancelled, so a new gesture always picks its handle again.
                    var dragTarget: DragTarget? = null

                    // On drag start, the handle nearer to the touch is chosen. Example: duration
                    // 60000 ms on a 600 px box puts start 10000 at 100 px and end 40000 at 400 px.
                    // A touch at 200 px picks Start. A touch at 250 px is 150 px from each handle,
                    // and because the comparison is strict, that tie goes to End.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val pxStart = latestStartMs.toFloat() / safeDuration * size.width
                            val pxEnd = latestEndMs.toFloat() / safeDuration * size.width
                            dragTarget = if (kotlin.math.abs(offset.x - pxStart) < kotlin.math.abs(offset.x - pxEnd)) {
                                DragTarget.Start
                            } else {
                                DragTarget.End
                            }
                        },
                        onDragEnd = { dragTarget = null },
                        onDragCancel = { dragTarget = null },
                        onDrag = { change, _ ->
                            val target = dragTarget ?: return@detectDragGestures
                            val newMs = relativeMs(safeDuration, change.position.x)
                                .coerceIn(0L, safeDuration)
                            when (target) {
                                DragTarget.Start -> onStartChange(newMs)
                                DragTarget.End -> onEndChange(newMs)
                            }
                        },
                    )
                },
        ) {
            // These use the same ms-to-pixel formula as onDragStart, so the handles are drawn
            // where the hit test expects them.
            val sx = startMs.toFloat() / safeDuration * size.width
            val ex = endMs.toFloat() / safeDuration * size.width
            // 非选段半透明遮罩
            val mask = Color.Black.copy(alpha = 0.45f)
            // Shades from the left edge up to the start handle. The width is clamped so an
            // out-of-range start never draws a negative or oversized rectangle.
            drawRect(color = mask, size = Size(sx.coerceIn(0f, size.width), size.height))
            // Shades from the end handle to the right edge. Example: a 600 px box with the end at
            // 400 px gives a 200 px rectangle starting at x = 400.
            drawRect(
                color = mask,
                topLeft = Offset(ex.coerceIn(0f, size.width), 0f),
                size = Size((size.width - ex).coerceIn(0f, size.width), size.height),
            )
            // 起点/终点 handle
            val handle = 3.dp.toPx()
            // Each handle is a bar 3 dp wide, centred on its x position and spanning the full
            // height.
            drawRect(
                color = colors.accent,
                topLeft = Offset(sx - handle / 2f, 0f),
                size = Size(handle, size.height),
            )
            drawRect(
                color = colors.accent,
                topLeft = Offset(ex - handle / 2f, 0f),
                size = Size(handle, size.height),
            )
        }
    }
}

// 横向像素位置换算为片段内的毫秒数
internal fun PointerInputScope.relativeMs(safeDuration: Long, x: Float): Long =
    (x / size.width.toFloat().coerceAtLeast(1f) * safeDuration).toLong()

/**
 * Shows a label and the current value in seconds above a slider. The slider works in seconds,
 * while onChange reports whole milliseconds.
 */
@Composable
private fun FadeControl(
    label: String,
    valueMs: Int,
    testTag: String,
    onChange: (Int) -> Unit,
) {
    val colors = LocalKoodColors.current
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, color = colors.text, fontSize = 13.sp)
            Text(
                text = secondsLabel(valueMs.toLong()),
                color = colors.text.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
        }
        val sliderValue = valueMs.toFloat() / 1000f
        // The slider reports seconds, which are multiplied by 1000 and rounded. For example, the
        // 0.7 stop becomes 700 ms. The range of 0 to 2 seconds with 19 inner steps gives 21 stops.
        Slider(
            value = sliderValue,
            onValueChange = { onChange((it * 1000f).roundToInt()) },
            valueRange = 0f..2f,
            // 0.1 秒一档
            steps = 19,
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.text.copy(alpha = 0.2f),
            ),
            modifier = Modifier.testTag(testTag),
        )
    }
}

/**
 * Formats milliseconds as seconds with one decimal place. Locale.US forces a dot as the decimal
 * separator whatever the device locale is. For example, 1500 becomes "1.5 秒" and 30000 becomes
 * "30.0 秒".
 */
private fun secondsLabel(ms: Long): String = "%.1f 秒".format(java.util.Locale.US, ms / 1000.0)

/**
 * The two handles a drag can move. The choice is made once per gesture in onDragStart.
 */
private sealed interface DragTarget {
    data object Start : DragTarget
    data object End : DragTarget
}
