/*
 * Drives the settings screen in MainActivity under Robolectric, reaching it through the home menu
 * as a user does. It covers picking and rescanning the music folder, the short-file threshold, the
 * theme, clearing the lossless cache and skip records, and the AI key and connection test. Each
 * test acts through tagged nodes and then checks the stored settings, the database rows or the
 * files on disk. It waits on conditions rather than on fixed delays, because stores and scans
 * finish later than the click.
 */
package com.fenberex.kood.music.player.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.MainActivity
import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiProvider
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.ui.LibraryUiTest.Companion.writeWav
import com.fenberex.kood.music.player.ui.theme.DarkDynamicColors
import com.fenberex.kood.music.player.ui.theme.LightSystemColors
import com.fenberex.kood.music.player.ui.theme.ThemeMode
import java.io.File
import java.security.KeyStore
import java.security.Security
import kood.stubs.AiServerStandIn
import kood.stubs.AndroidKeyStoreProvider
import kood.stubs.LocalFolderDocumentsProvider
import kood.stubs.PlaybackServiceBinding
import kood.stubs.ShadowFfprobeRetriever
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Drives the settings screen as the app opens it: MainActivity → home menu → settings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFfprobeRetriever::class])
class SettingsScreenTest {
    private val app: KoodMusicApplication = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, so each use reads whatever container and settings store the application
     * holds at that moment.
     */
    private val container get() = app.container
    private val settings get() = container.settings

    /**
     * Rule order 0 is the outermost, so the temporary folder outlives the activity that scans it.
     */
    @get:Rule(order = 0)
    val folder = TemporaryFolder()

    /** The host binds the playback service when a MediaController connects, as Android would. */
    @get:Rule(order = 1)
    val serviceBinding = PlaybackServiceBinding()

    /**
     * This rule is innermost, so the service binding is already in place when MainActivity
     * launches.
     */
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /** The process keeps one settings store across tests, so each test starts from the defaults. */
    @Before
    fun resetSettings() = runBlocking {
        settings.setThemeMode(ThemeMode.DARK_DYNAMIC)
        settings.setMusicTreeUri(null)
        // Zero keeps the 1-second WAV in the library, so a scan first counts both files.
        settings.setExcludeShortSeconds(0)
        settings.setAiConfig(AiConfig())
    }

    @Test
    fun pickedFolderIsKeptStoredAndScannedIntoTheLibrary() {
        val tree = musicFolder()
        openSettings()
        click("pick_folder")
        // The system picker is answered with the stand-in provider's tree.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The persistable flag lets the app take a lasting grant, which the check on
        // persistedUriPermissions below relies on.
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(grant))

        // There are two songs, one for each WAV that musicFolder writes.
        waitForRow("song_count", "2 首")
        assertEquals(tree.toString(), runBlocking { settings.musicTreeUri.first() })
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission })
        waitForRow("scan_status", "新增 2，更新 0，无法播放 0")
    }

    @Test
    fun raisedShortThresholdDropsTheShortFileOnRescan() {
        // Storing the tree directly skips the picker, so the rescan works on a folder that is
        // already chosen.
        runBlocking { settings.setMusicTreeUri(musicFolder().toString()) }
        openSettings()
        click("rescan")
        // A second scan while one runs only reports that one is running.
        waitForRow("scan_status", "扫描完成")
        waitForRow("song_count", "2 首")
        scrollTo("exclude_short")
        // SetProgress moves the slider to 2, meaning 2 seconds.
        compose.onNodeWithTag("exclude_short").performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        // The next rescan must see the new threshold, so the test waits until the store holds 2.
        waitFor { runBlocking { settings.excludeShortSeconds.first() } == 2 }
        click("rescan")
        // short.wav lasts 1 s, which is under the 2 s threshold, so only the 4 s long.wav stays.
        waitForRow("song_count", "1 首")
        val left = runBlocking { container.database.trackDao().getAll() }
        assertEquals(listOf("long.wav"), left.map { it.relPath })
    }

    @Test
    fun themeChoiceRecolorsMainActivityAtOnce() {
        openSettings()
        // The dark dynamic palette comes from the @Before reset.
        assertEquals(DarkDynamicColors.text, titleColor())
        click("theme_LIGHT_SYSTEM")
        waitFor { titleColor() == LightSystemColors.text }
        assertEquals(ThemeMode.LIGHT_SYSTEM, runBlocking { settings.themeMode.first() })
    }

    @Test
    fun clearingTheLosslessCacheAsksThenEmptiesIt() {
        // The 4096-byte file sits under lossless/cache, the folder that the clear action empties.
        val cached = File(app.cacheDir, "lossless/cache/flac/test.flac").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val dao = container.database.trackDao()
        // The row points cachePath at the file, so the test can check that clearing also resets
        // the database reference.
        val id = runBlocking { dao.insertIgnoring(track().copy(format = "alac", cachePath = cached.path)) }
        // This file sits outside the lossless folder and must survive the clear.
        val neighbour = File(app.cacheDir, "other.bin").apply { writeText("keep") }
        openSettings()
        // 4096 bytes shows as "4.10 kB", so sizes use 1000-byte units: 4096 / 1000 = 4.096,
        // rounded to two decimals.
        waitForRow("lossless_cache", "4.10 kB")
        // Cancelling keeps the cache.
        click("lossless_cache")
        compose.onNodeWithText("取消").performClick()
        compose.waitForIdle()
        assertTrue(cached.isFile)

        click("lossless_cache")
        compose.onNodeWithTag("clear_cache_confirm").performClick()
        waitForRow("lossless_cache", "0 B")
        assertFalse(cached.exists())
        // Only the lossless cache is emptied.
        assertTrue(neighbour.exists())
        assertEquals(null, runBlocking { dao.getById(id) }!!.cachePath)
        assertEquals("已清理无损缓存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearingSkipRecordsResetsThem() {
        val dao = container.database.trackDao()
        // Non-zero values make a reset to zero visible.
        val id = runBlocking { dao.insertIgnoring(track().copy(skipStreak = 3, lastSkippedAt = 1_000L)) }
        openSettings()
        click("clear_skip_records")
        waitFor { compose.onAllNodes(hasText("已清除跳过记录")).fetchSemanticsNodes().isNotEmpty() }
        val row = runBlocking { dao.getById(id) }!!
        assertEquals(0, row.skipStreak)
        assertEquals(0L, row.lastSkippedAt)
    }

    @Test
    fun aiKeyIsStoredEncryptedAndTestConnectionReportsTheOutcome() = AiServerStandIn(apiKey = KEY).use { server ->
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        openSettings()
        click("ai_provider_custom")
        // The endpoint fields are filled only after the CUSTOM choice has reached the store.
        waitFor { runBlocking { settings.aiConfig.first() }.provider == AiProvider.CUSTOM }
        input("ai_base_url", server.baseUrl)
        input("ai_model", "stand-in")
        click("ai_save_endpoint")
        click("ai_enabled")
        input("ai_api_key", KEY)
        click("ai_save_key")
        // Key, enabled flag and model are all checked, because each is saved by its own control.
        waitFor { runBlocking { settings.aiConfig.first() }.let { it.apiKey == KEY && it.enabled && it.model == "stand-in" } }

        click("ai_test")
        waitForRow("ai_test_result", "连接成功")
        click("ai_enabled")
        waitFor { !runBlocking { settings.aiConfig.first() }.enabled }
        click("ai_test")
        waitForRow("ai_test_result", "AI 功能未开启")
        // What is stored is a cipher: without the keystore's key it no longer reads back.
        KeyStore.getInstance(AndroidKeyStoreProvider.NAME).apply { load(null) }.deleteEntry("kood_ai_api_key")
        // With the alias gone, the stored cipher can't be decrypted, and the key reads back as
        // null.
        assertEquals(null, runBlocking { settings.aiConfig.first() }.apiKey)
    }

    private fun openSettings() {
        compose.onNodeWithTag("home_more").performClick()
        compose.onNodeWithTag("home_settings").performClick()
        // settings_title marks the screen as composed; the helpers below scroll inside it.
        waitFor { compose.onAllNodes(hasTestTag("settings_title")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun scrollTo(tag: String) {
        // Rows may sit outside the visible part of settings_list, so every click and input scrolls
        // to the tag first.
        compose.onNodeWithTag("settings_list").performScrollToNode(hasTestTag(tag))
    }

    private fun click(tag: String) {
        scrollTo(tag)
        compose.onNodeWithTag(tag).performClick()
        // Idling lets recomposition and the work the click started run before the next assertion.
        compose.waitForIdle()
    }

    private fun input(tag: String, text: String) {
        scrollTo(tag)
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    /** Lets the main looper run first: the screen's writes and toasts finish there. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000L) {
        compose.waitForIdle()
        condition()
    }

    private fun waitForRow(tag: String, text: String) = waitFor {
        scrollTo(tag)
        // The text is matched as a substring, so "2 首" matches inside a longer row label.
        compose.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun titleColor(): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list; the first layout's style gives the color
        // the title was drawn in.
        compose.onNodeWithTag("settings_title").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        return layouts.first().layoutInput.style.color
    }

    /** A 4-second and a 1-second WAV, served as the picked folder's tree. */
    private fun musicFolder(): Uri {
        // The folder lives under the TemporaryFolder rule and is deleted after each test.
        val music = folder.newFolder("music")
        writeWav(File(music, "long.wav"), seconds = 4)
        writeWav(File(music, "short.wav"), seconds = 1)
        // The folder is registered under its own authority, and the returned tree URI is what the
        // picker answer and the stored setting use.
        return LocalFolderDocumentsProvider.register("kood.test.settings", music)
    }

    /**
     * This is a minimal row; tests copy it with the fields they check.
     */
    private fun track() = TrackEntity(identityKey = "test:x", uri = "file:///x.wav", relPath = "x.wav", title = "X")

    private companion object {
        // The same value configures the server and is typed into the key field, so the connection
        // test can pass.
        const val KEY = "sk-settings-test"
    }
}
