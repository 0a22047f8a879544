/*
 * Tests the equalizer view model with a real settings repository on a DataStore in a temporary
 * folder and a real audio processor. The view model is built through a ViewModelProvider and a
 * ViewModelStore, so clearing the store runs its cleanup as closing the screen would. Main work
 * runs on one dedicated thread. The effect of a change is checked twice: by the dB change a 1 kHz
 * tone gets through the processor, and by polling the repository until the write lands. The view
 * model's messages are copied into a channel and read one per expected reply.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.fenberex.kood.music.player.data.settings.EqSettingsRepository
import com.fenberex.kood.music.player.data.settings.eqDataStore
import com.fenberex.kood.music.player.playback.dsp.BuiltInEqPresets
import com.fenberex.kood.music.player.playback.dsp.EqAudioProcessor
import com.fenberex.kood.music.player.playback.dsp.EqPreset
import com.fenberex.kood.music.player.playback.dsp.gainsWith
import com.fenberex.kood.music.player.playback.dsp.levelDb
import com.fenberex.kood.music.player.playback.dsp.process
import com.fenberex.kood.music.player.playback.dsp.start
import com.fenberex.kood.music.player.playback.dsp.tone
import com.fenberex.kood.music.player.playback.dsp.zeroGains
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class EqualizerViewModelTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * One real thread stands in for Main, so work posted there runs while runBlocking waits, and
     * FIFO order lets viewModel() wait behind queued tasks.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so the DataStore is first built inside a test, after the rule has created its folder.
     */
    private val repository by lazy { EqSettingsRepository(eqDataStore(folder, scope)) }
    private val processor = EqAudioProcessor()
    private val store = ViewModelStore()
    /**
     * Unlimited capacity, so sending from the collector never suspends.
     */
    private val messages = Channel<String>(Channel.UNLIMITED)

    @Before
    fun setUp() = Dispatchers.setMain(main)

    @After
    fun tearDown() {
        // The store is cleared first so view model cleanup still has a live scope and Main, then
        // the scope is cancelled, Main reset and the thread released.
        store.clear()
        scope.cancel()
        Dispatchers.resetMain()
        main.close()
    }

    /**
     * Made as the screen makes it, through a factory, with its messages collected. Returns once its
     * first load (the stored switch is on) has reached the processor.
     */
    private suspend fun viewModel(): EqualizerViewModel {
        // The stored switch is turned on before the view model exists, so its first load enables
        // the processor.
        repository.setEnabled(true)
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                EqualizerViewModel(repository, processor) as T
        }
        // Tying the view model to the store lets store.clear() run its cleanup, as the
        // pending-drag test relies on.
        val vm = ViewModelProvider.create(store, factory)[EqualizerViewModel::class]
        // Unconfined starts collection at once, before any message can be emitted.
        scope.launch(Dispatchers.Unconfined) { vm.messages.collect { messages.send(it) } }
        vm.enabled.await { it }
        // An empty block on the single Main thread returns only after tasks already queued there
        // have run, including the load's push to the processor.
        withContext(main) {}
        return vm
    }

    /**
     * Polls with fresh reads: a DataStore collector that subscribes while a write lands can miss
     * that write, so waiting on one subscription would hang now and then.
     */
    private suspend fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = withTimeout(5_000) {
        // Each first() opens a fresh subscription and reads the latest stored value.
        var value = first()
        while (!predicate(value)) {
            delay(20)
            value = first()
        }
        value
    }

    private suspend fun nextMessage(): String = withTimeout(5_000) { messages.receive() }

    /**
     * Output level minus input level in dB for a 1 kHz tone through a freshly started processor; 0
     * means unchanged.
     */
    private fun heardGainDb(): Double {
        val input = tone(1_000.0)
        return levelDb(processor.start().process(input)) - levelDb(input)
    }

    @Test
    fun savedCurveIsPlayedAtStartAndScreenChangesArePlayedAtOnceAndKept() = runBlocking<Unit> {
        repository.saveCurrent(gainsWith(5, 9f))
        val vm = viewModel()
        assertEquals(gainsWith(5, 9f), vm.gains.value)
        assertEquals(9.0, heardGainDb(), 1.0)

        // -20 is clamped to -12, which the processor plays at once, while the stored curve catches
        // up later.
        vm.setBandGain(5, -20f)
        assertEquals("clamped to the slider range", gainsWith(5, -12f), vm.gains.value)
        assertEquals(-12.0, heardGainDb(), 1.0)
        repository.currentGains.await { it == gainsWith(5, -12f) }

        vm.setEnabled(false)
        val input = tone(1_000.0)
        // Switched off, the processor returns the samples exactly unchanged.
        assertArrayEquals(input, processor.start().process(input))
        repository.enabled.await { !it }

        vm.setEnabled(true)
        // A one-value preset: its 20 is clamped to 12 and lands on band 0 alone.
        vm.selectPreset(EqPreset("短", listOf(20f)))
        assertEquals(gainsWith(0, 12f), vm.gains.value)
        repository.currentGains.await { it == gainsWith(0, 12f) }
        vm.reset()
        assertEquals(0.0, heardGainDb(), 0.1)
        repository.currentGains.await { it == zeroGains() }
    }

    @Test
    fun aDragStillPendingWhenTheScreenClosesIsWritten() = runBlocking<Unit> {
        val vm = viewModel()
        // Clearing the store right after a change checks that cleanup writes a gain not yet
        // stored.
        vm.setBandGain(2, 4f)
        store.clear()
        repository.currentGains.await { it == gainsWith(2, 4f) }
    }

    @Test
    fun saveAsStoresTheTrimmedNameWithTheCurrentCurveAndRefusesBuiltInOrBlankNames() = runBlocking<Unit> {
        val vm = viewModel()
        vm.setBandGain(3, 6f)
        vm.saveAs("  我的  ")
        assertEquals("已保存自定义预设「我的」", nextMessage())
        // Presets list the built-ins first, then custom ones, here with the trimmed name and the
        // current curve.
        assertEquals(BuiltInEqPresets.ALL + EqPreset("我的", gainsWith(3, 6f)), repository.presets.first())

        // Surrounding spaces are trimmed before the built-in check, so this is still refused.
        vm.saveAs(" ${BuiltInEqPresets.ALL.first().name} ")
        assertEquals("不能使用内置预设名称", nextMessage())
        vm.saveAs("   ")
        assertEquals("名称不能为空", nextMessage())
        // Neither refused name added an entry.
        assertEquals(BuiltInEqPresets.ALL.size + 1, repository.presets.first().size)
    }

    @Test
    fun renameRefusesTakenAndBuiltInNamesThenRenamesAndDeleteRemoves() = runBlocking<Unit> {
        // Custom presets are stored before the view model is built.
        repository.saveAs("甲", gainsWith(1, 1f))
        repository.saveAs("乙", gainsWith(2, 2f))
        val vm = viewModel()

        vm.rename("甲", "乙")
        assertEquals("名称已存在", nextMessage())
        vm.rename("甲", BuiltInEqPresets.ALL.last().name)
        assertEquals("不能使用内置预设名称", nextMessage())
        vm.rename("甲", " 丙 ")
        assertEquals("已重命名为「丙」", nextMessage())
        // The renamed preset keeps its place before 乙 and its curve.
        assertEquals(
            BuiltInEqPresets.ALL + listOf(EqPreset("丙", gainsWith(1, 1f)), EqPreset("乙", gainsWith(2, 2f))),
            repository.presets.first(),
        )

        vm.delete("乙")
        assertEquals("已删除「乙」", nextMessage())
        // The view model's list is polled because it updates after the delete is stored.
        val names = vm.presets.await { it.size == BuiltInEqPresets.ALL.size + 1 }.map { it.name }
        assertEquals(BuiltInEqPresets.ALL.map { it.name } + "丙", names)
    }
}
