package com.fenberex.kood.music.player.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiProvider
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.ui.theme.ThemeMode
import java.io.File
import java.security.Security
import kood.stubs.AndroidKeyStoreProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var store: DataStore<Preferences>
    private lateinit var settings: SettingsRepository

    @Before
    fun setUp() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        store = PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "settings.preferences_pb") }
        settings = SettingsRepository(store)
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun defaultsWhenNothingIsStored() = runBlocking {
        assertEquals(ThemeMode.DARK_DYNAMIC, settings.themeMode.first())
        assertEquals(PlayMode.SEQUENTIAL, settings.defaultPlayMode.first())
        assertEquals(18, settings.lyricsFontSize.first())
        assertNull(settings.musicTreeUri.first())
        assertTrue(settings.pauseOnHeadsetUnplug.first())
        assertTrue(settings.pauseOnBluetoothDisconnect.first())
        // Unset means true, as the collector's comment states.
        assertTrue(settings.chargingOnlyLosslessConversion.first())
        assertEquals(AiConfig(), settings.aiConfig.first())
    }

    @Test
    fun valuesRoundTrip() = runBlocking {
        settings.setThemeMode(ThemeMode.MONO)
        settings.setDefaultPlayMode(PlayMode.SHUFFLE)
        settings.setLyricsFontSize(22)
        settings.setMusicTreeUri("content://tree/music")
        settings.setSmartShuffleEnabled(true)
        settings.setPauseOnHeadsetUnplug(false)
        settings.setPauseOnBluetoothDisconnect(false)
        settings.setBackgroundGuideAcknowledged()
        settings.setChargingOnlyLosslessConversion(false)
        settings.setExcludeShortSeconds(30)
        settings.setAiPrivacyAcknowledged()
        assertTrue(runCatching { settings.setLyricsFontSize(0) }.isFailure)
        assertTrue(runCatching { settings.setExcludeShortSeconds(-1) }.isFailure)

        assertEquals(ThemeMode.MONO, settings.themeMode.first())
        assertEquals(PlayMode.SHUFFLE, settings.defaultPlayMode.first())
        assertEquals(22, settings.lyricsFontSize.first())
        assertEquals("content://tree/music", settings.musicTreeUri.first())
        assertTrue(settings.smartShuffleEnabled.first())
        assertFalse(settings.pauseOnHeadsetUnplug.first())
        assertFalse(settings.pauseOnBluetoothDisconnect.first())
        assertTrue(settings.backgroundGuideAcknowledged.first())
        assertFalse(settings.chargingOnlyLosslessConversion.first())
        assertEquals(30, settings.excludeShortSeconds.first())
        assertTrue(settings.aiPrivacyAcknowledged.first())

        settings.setMusicTreeUri(null)
        assertNull(settings.musicTreeUri.first())
    }

    @Test
    fun apiKeyIsStoredEncrypted() = runBlocking {
        val config = AiConfig(enabled = true, provider = AiProvider.QWEN, baseUrl = " ", model = "qwen-max", apiKey = "sk-secret")
        settings.setAiConfig(config)

        val cipher = store.data.first()[SettingsRepository.KEY_AI_API_KEY_CIPHER]!!
        assertFalse(cipher.contains("sk-secret"))
        assertEquals(config.copy(baseUrl = AiProvider.QWEN.defaultBaseUrl), settings.aiConfig.first())

        // A damaged cipher text reads as no key; a blank key removes the stored one.
        assertNull(KeystoreCrypto.decrypt(cipher.dropLast(4) + "AAAA"))
        settings.setAiConfig(config.copy(apiKey = " "))
        assertNull(store.data.first()[SettingsRepository.KEY_AI_API_KEY_CIPHER])
        assertNull(settings.aiConfig.first().apiKey)
    }
}
