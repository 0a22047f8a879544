/*
 * Tests SettingsRepository on a Robolectric app, with a preferences file in a temporary folder and
 * a stub AndroidKeyStore provider installed in the JCA so the AI API key can be encrypted.
 * Out-of-range values must throw. The key must be stored as cipher text under
 * KEY_AI_API_KEY_CIPHER, damaged cipher text must decrypt to null, and a blank key must remove the
 * stored one.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiProvider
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
        // addProvider skips a provider whose name is already installed, so the old one is removed
        // first and this fresh instance takes its place.
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        store = PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "settings.preferences_pb") }
        settings = SettingsRepository(store)
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun outOfRangeValuesAndADamagedOrBlankKeyAreRefused() = runBlocking {
        // A lyrics font size of 0 and a negative short-track threshold are both refused.
        assertTrue(runCatching { settings.setLyricsFontSize(0) }.isFailure)
        assertTrue(runCatching { settings.setExcludeShortSeconds(-1) }.isFailure)

        val config = AiConfig(enabled = true, provider = AiProvider.QWEN, model = "qwen-max", apiKey = "sk-secret")
        settings.setAiConfig(config)
        // The cipher entry is present after saving a non-blank key.
        val cipher = store.data.first()[SettingsRepository.KEY_AI_API_KEY_CIPHER]!!
        // A damaged cipher text reads as no key; a blank key removes the stored one.
        assertNull(KeystoreCrypto.decrypt(cipher.dropLast(4) + "AAAA"))
        // A key of only whitespace counts as blank.
        settings.setAiConfig(config.copy(apiKey = " "))
        assertNull(store.data.first()[SettingsRepository.KEY_AI_API_KEY_CIPHER])
        // With the cipher gone, the config reads back with no key.
        assertNull(settings.aiConfig.first().apiKey)
    }
}
