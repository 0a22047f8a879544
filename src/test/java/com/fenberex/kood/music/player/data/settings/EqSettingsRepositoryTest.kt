/*
 * Tests EqSettingsRepository over a real preferences file. It covers custom presets listed after
 * the built-ins and handled by name, gains normalised to ten bands within ±12 dB, corrupt stored
 * text read as defaults, and bad curves refused by saveCurrent before anything is written. Each
 * test gets its own temporary file, and the DataStore runs in an IO scope that tearDown cancels. A
 * second repository on the same store is used to read back what the first one wrote.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fenberex.kood.music.player.playback.dsp.BuiltInEqPresets
import com.fenberex.kood.music.player.playback.dsp.EqPreset
import com.fenberex.kood.music.player.playback.dsp.zeroGains
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** A preferences DataStore on a file in [folder], as the app keeps on its "settings" file. */
internal fun eqDataStore(folder: TemporaryFolder, scope: CoroutineScope): DataStore<Preferences> =
    PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "settings.preferences_pb") }

class EqSettingsRepositoryTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * SupervisorJob keeps one failed DataStore write from cancelling the scope for the rest of the
     * test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy because the TemporaryFolder root exists only once the rule has run, which is after
     * field initialisation.
     */
    private val dataStore by lazy { eqDataStore(folder, scope) }
    private val repository by lazy { EqSettingsRepository(dataStore) }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun customPresetsFollowTheBuiltInsAndSaveAsRenameDeleteActByName() = runBlocking {
        // Ten bands each: 0 to 9 dB and 0 to -9 dB.
        val a = List(10) { it.toFloat() }
        val b = List(10) { -it.toFloat() }
        repository.saveAs("甲", a)
        repository.saveAs("乙", b)
        // Saving under an existing name swaps in the new gains and keeps the preset's place before
        // 乙.
        repository.saveAs("甲", b)
        assertEquals(
            "same name replaces in place",
            BuiltInEqPresets.ALL + listOf(EqPreset("甲", b), EqPreset("乙", b)),
            repository.presets.first(),
        )

        repository.rename("甲", "丙")
        // A rename or delete of an unknown name is ignored without an error.
        repository.rename("无此预设", "丁")
        repository.delete("乙")
        repository.delete("无此预设")
        // A new repository on the same store sees the result, so the changes were written and not
        // only held in memory.
        assertEquals(BuiltInEqPresets.ALL + EqPreset("丙", b), EqSettingsRepository(dataStore).presets.first())

        try {
            repository.saveAs("  ", a)
            fail("blank name accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun storedPresetGainsAreNormalizedToTenBands() = runBlocking {
        // 20 is clamped to 12, NaN becomes 0, and the seven missing bands are filled with 0.
        repository.saveAs("短", listOf(20f, Float.NaN, -3f))
        assertEquals(
            listOf(12f, 0f, -3f) + List(7) { 0f },
            repository.presets.first().last().gainsDb,
        )
    }

    @Test
    fun corruptStoredTextReadsAsDefaultsWithoutThrowing() = runBlocking {
        dataStore.edit {
            // Written straight under the repository's keys to stand for damaged data.
            it[stringPreferencesKey("eq_current_gains")] = "1,2,not-a-number"
            it[stringPreferencesKey("eq_custom_presets")] = "[{\"name\":\"x\",\"gains\":"
        }
        // One unparsable number throws away the whole stored curve, not just that band.
        assertEquals(zeroGains(), repository.currentGains.first())
        assertEquals(zeroGains(), repository.currentConfig.first().gainsDb.toList())
        // The truncated JSON leaves only the built-in presets.
        assertEquals(BuiltInEqPresets.ALL, repository.presets.first())

        // A short or out-of-range stored curve still gives exactly ten gains within ±12 dB.
        dataStore.edit { it[stringPreferencesKey("eq_current_gains")] = "30,-30,2" }
        assertEquals(listOf(12f, -12f, 2f) + List(7) { 0f }, repository.currentConfig.first().gainsDb.toList())

        // Saving over the corrupt list starts a fresh one.
        repository.saveAs("新", zeroGains())
        assertEquals(BuiltInEqPresets.ALL + EqPreset("新", zeroGains()), repository.presets.first())
    }

    @Test
    fun aCurveThatCannotBeEncodedIsRefusedBeforeAnythingIsWritten() = runBlocking {
        val saved = List(10) { 1f }
        repository.saveCurrent(saved)
        // Unlike saveAs, which turns NaN into 0, saveCurrent rejects both a wrong band count and
        // NaN gains.
        listOf(listOf(1f, 2f), List(10) { Float.NaN }).forEach { bad ->
            try {
                repository.saveCurrent(bad)
                fail("$bad accepted")
            } catch (expected: IllegalArgumentException) {
            }
        }
        // The refused saves left the earlier curve in storage.
        assertEquals(saved, repository.currentGains.first())
    }
}
