/*
 * Holds the equalizer screen's state in flows, pushes every change to the audio processor at once
 * and writes it to the settings repository asynchronously. The init block loads the saved config,
 * copies it into the flows and the processor, then sets loaded. Band drags share persistJob for a
 * debounced save, and preset selection and reset cancel that job. Name checks run before any
 * coroutine starts, and results are reported through the messages flow.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.data.settings.EqSettingsRepository
import com.fenberex.kood.music.player.playback.dsp.BuiltInEqPresets
import com.fenberex.kood.music.player.playback.dsp.EqAudioProcessor
import com.fenberex.kood.music.player.playback.dsp.EqBands
import com.fenberex.kood.music.player.playback.dsp.EqPreset
import com.fenberex.kood.music.player.playback.dsp.eqConfigOf
import com.fenberex.kood.music.player.playback.dsp.isBuiltInPresetName
import com.fenberex.kood.music.player.playback.dsp.normalizeGains
import com.fenberex.kood.music.player.playback.dsp.zeroGains
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 均衡器页面 ViewModel，负责：
 * - 暴露当前曲线 / 是否启用 / 预设列表给 UI；
 * - 处理用户拖动、点选、开关事件；
 * - 通过 [EqAudioProcessor.setConfig] 即时生效，并通过 [EqSettingsRepository]
 *   异步持久化（滑块拖动时使用 [PERSIST_DEBOUNCE_MS] 防抖）；
 * - 维护自定义预设的增 / 改 / 删。
 */
class EqualizerViewModel(
    private val settings: EqSettingsRepository,
    private val processor: EqAudioProcessor
) : ViewModel() {

    /** 当前是否启用均衡器。 */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** 当前 10 段增益（dB）。 */
    private val _gains = MutableStateFlow(zeroGains())
    /**
     * Every update assigns a new list instead of mutating the old one, because StateFlow only
     * emits when the new value is not equal to the current one.
     */
    val gains: StateFlow<List<Float>> = _gains.asStateFlow()

    /** 内置 + 自定义预设列表。 */
    val presets: StateFlow<List<EqPreset>> = settings.presets.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = BuiltInEqPresets.ALL
    )

    /** 一次性的提示消息（保存成功 / 失败等）。UI 仅消费一次。 */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With a buffer of 8, tryEmit does not suspend while subscribers lag. With no subscriber, each
     * message is simply dropped, since there is no replay.
     */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** 标记是否已加载首次配置，避免冷启动时把默认值写回仓库覆盖用户曲线。 */
    private var loaded = false

    /** 拖动滑块期间用于防抖写盘的任务引用。 */
    private var persistJob: Job? = null

    init {
        // 首次进入页时，从仓库读出上次保存的曲线 + 启用状态并写到 DSP。
        viewModelScope.launch {
            // first() reads just the stored config at this moment and stops collecting, so later
            // repository changes do not reach these flows.
            val cfg = settings.currentConfig.first()
            _enabled.value = cfg.enabled
            _gains.value = cfg.gainsDb.toList()
            processor.setConfig(cfg)
            // Set only after the processor is configured; onCleared relies on it to know the gains
            // are real rather than the zeroGains default.
            loaded = true
        }
    }

    /** 切换均衡器启用开关，立即生效，并写入仓库。 */
    fun setEnabled(enabled: Boolean) {
        _enabled.value = enabled
        applyConfig()
        // The enabled flag is written right away, with no debounce, and persistJob is left
        // untouched.
        viewModelScope.launch { settings.setEnabled(enabled) }
    }

    /**
     * 实时调整单段增益。频繁调用，DSP 端立即跟随；
     * 持久化使用 [PERSIST_DEBOUNCE_MS] 防抖，避免拖动中反复写盘。
     */
    fun setBandGain(index: Int, gainDb: Float) {
        // Out-of-range indices, including an index equal to BAND_COUNT, are ignored without any
        // message.
        if (index !in 0 until EqBands.BAND_COUNT) return
        // Copies the list so the previous StateFlow value stays unchanged and the new one compares
        // unequal.
        val list = _gains.value.toMutableList().also { it[index] = EqBands.clampGainDb(gainDb) }
        _gains.value = list
        applyConfig()
        persistGainsSoon(list)
    }

    /** 应用任意预设（内置或自定义）：立即更新 DSP，并持久化曲线。 */
    fun selectPreset(preset: EqPreset) {
        val gains = preset.gainsDb.normalizeGains()
        _gains.value = gains
        applyConfig()
        // Cancels a pending drag save so an older curve cannot be written after this preset's
        // curve.
        persistJob?.cancel()
        viewModelScope.launch { settings.saveCurrent(gains) }
    }

    /** 重置为线性曲线（保留启用状态）。 */
    fun reset() {
        val gains = zeroGains()
        _gains.value = gains
        applyConfig()
        persistJob?.cancel()
        viewModelScope.launch { settings.saveCurrent(gains) }
    }

    /** 把当前曲线保存为自定义预设。 */
    fun saveAs(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            emit("名称不能为空")
            return
        }
        if (isBuiltInPresetName(trimmed)) {
            emit("不能使用内置预设名称")
            return
        }
        // The curve is captured now, so later drags do not change what this save writes.
        val gains = _gains.value
        viewModelScope.launch {
            settings.saveAs(trimmed, gains)
            // Also stores the curve as current, so the saved preset and the active curve match.
            settings.saveCurrent(gains)
            emit("已保存自定义预设「$trimmed」")
        }
    }

    /** 重命名自定义预设。 */
    fun rename(old: String, new: String) {
        val trimmed = new.trim()
        if (trimmed.isEmpty()) {
            emit("名称不能为空")
            return
        }
        if (isBuiltInPresetName(trimmed)) {
            emit("不能使用内置预设名称")
            return
        }
        // Renaming to the same name does nothing and sends no message. This check comes after the
        // empty and built-in checks.
        if (trimmed == old) return
        viewModelScope.launch {
            // 重名检查：直接查询仓库。
            val existing = settings.presets.first()
            if (existing.any { it.name == trimmed }) {
                emit("名称已存在")
                return@launch
            }
            settings.rename(old, trimmed)
            emit("已重命名为「$trimmed」")
        }
    }

    /** 删除一个自定义预设。 */
    fun delete(name: String) {
        viewModelScope.launch {
            settings.delete(name)
            emit("已删除「$name」")
        }
    }

    /** 把当前 UI 状态同步到 DSP。 */
    private fun applyConfig() {
        // Always sends both the current enabled flag and the gains, so each call path hands the
        // processor a complete config.
        processor.setConfig(eqConfigOf(_enabled.value, _gains.value))
    }

    /**
     * 拖动滑块期间的写盘防抖。每次调用重置计时器，
     * 静默 [PERSIST_DEBOUNCE_MS] 后才会真正写一次。
     */
    private fun persistGainsSoon(curve: List<Float>) {
        // Example: drags at 0, 100 and 200 ms cancel each other's jobs, leaving one write at about
        // 450 ms with the last curve.
        persistJob?.cancel()
        persistJob = viewModelScope.launch {
            delay(PERSIST_DEBOUNCE_MS)
            settings.saveCurrent(curve)
        }
    }

    private fun emit(message: String) {
        // tryEmit never suspends. If the buffer is full it returns false, and the message is lost.
        _messages.tryEmit(message)
    }

    override fun onCleared() {
        // ViewModel 销毁前确保最后一份状态被持久化。
        persistJob?.cancel()
        // If loading never finished, the gains are still zeros, so no write is made and the stored
        // curve is kept.
        if (loaded) {
            val gains = _gains.value
            // 注意：viewModelScope 在 onCleared 之后会被取消，故用一次性 CoroutineScope 兜底。
            CoroutineScope(
                SupervisorJob() + Dispatchers.IO
            ).launch { runCatching { settings.saveCurrent(gains) } }
        }
        super.onCleared()
    }

    companion object {
        /** 曲线拖动时的写盘防抖窗口（毫秒）。 */
        private const val PERSIST_DEBOUNCE_MS = 250L

        /** 简单 ViewModelFactory：从 [AppContainer] 取依赖。 */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    EqualizerViewModel(container.eqSettingsRepository, container.eqAudioProcessor) as T
            }
    }
}
