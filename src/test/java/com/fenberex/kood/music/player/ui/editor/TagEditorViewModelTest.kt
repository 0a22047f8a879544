/*
 * Exercises the single-track tag editor through the application container and a real folder. Each
 * test builds the view model with open(), gathers its events, edits form fields and saves. It then
 * checks the audio file's tags, the stored row and the rebuilt form. The cases are a plain WAV
 * with a new cover, a non-audio file that can only be saved in the library, a CUE track whose
 * sheet is rewritten, and AI suggestions adopted and reverted field by field.
 */
package com.fenberex.kood.music.player.ui.editor

import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiProvider
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.tag.TagField
import java.awt.image.BufferedImage
import java.io.File
import java.security.Security
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kood.stubs.AiServerStandIn
import kood.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class TagEditorViewModelTest {
    @get:Rule val temp = TemporaryFolder()
    private lateinit var lib: EditorTestLibrary

    @Before
    fun setUp() {
        lib = EditorTestLibrary(temp.newFolder("music"))
    }

    /**
     * Returns only after the first load, so each test starts from a form filled from the stored
     * row.
     */
    private fun open(id: Long): TagEditorViewModel {
        val vm = TagEditorViewModel(lib.container, id)
        lib.awaitValue { vm.state.value.takeIf { it.loaded } }
        return vm
    }

    @Test
    fun savesTitleYearAndCoverIntoTheFile() {
        lib.wav("song.wav")
        // A 300×200 PNG is placed beside the song and picked through the same tree URI scheme as
        // the audio.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", File(lib.folder, "cover.png"))
        val id = lib.fileTrack("song.wav")
        val vm = open(id)
        val events = lib.collect(vm.events)

        vm.onFieldChange(TagField.TITLE, "晴天")
        vm.onFieldChange(TagField.YEAR, "2003")
        vm.onCoverPicked(lib.uriOf("cover.png"))
        // Save is called only once the picked cover has produced a preview.
        lib.awaitValue { vm.state.value.coverPreviewJpeg }
        vm.save()

        assertEquals(TagEditorEvent.Saved("已保存"), lib.awaitValue { events.firstOrNull() })
        val tags = lib.readTags("song.wav")
        assertEquals("晴天", tags.title)
        assertEquals(2003, tags.year)
        assertTrue(tags.hasArtwork)
        val stored = lib.track(id)
        assertEquals("晴天", stored.title)
        assertEquals(2003, stored.year)
        // The new artHash names a file that now exists in the cover cache.
        assertTrue(lib.container.coverCache.file(stored.artHash!!).isFile)
        // The form is rebuilt from the stored row and points at the new cover.
        assertEquals("晴天", vm.state.value.initial.title)
        assertEquals(stored.artHash, vm.state.value.existingCoverHash)
        // The saving flag is cleared again after the save completes.
        assertFalse(vm.state.value.saving)
    }

    @Test
    fun aFileThatCantBeWrittenFallsBackToTheLibraryOnly() {
        // The bytes are kept to prove at the end that a failed write leaves the file untouched.
        val bytes = "not audio".toByteArray()
        File(lib.folder, "broken.wav").writeBytes(bytes)
        // A stored cover hash lets the test see removeCover clear it from the row.
        val id = lib.fileTrack("broken.wav", artHash = "old-cover")
        val vm = open(id)
        val events = lib.collect(vm.events)

        // A year of 0 is refused at once: the validation message requires positive track, disc and
        // year numbers, and no event is emitted.
        vm.onFieldChange(TagField.YEAR, "0")
        vm.save()
        assertEquals("音轨号、碟号与年份必须是正整数", vm.state.value.validationMessage)

        // An empty year passes validation, since this save goes on to the file write.
        vm.onFieldChange(TagField.YEAR, "")
        vm.onFieldChange(TagField.TITLE, "新标题")
        vm.removeCover()
        vm.save()
        // The tag write fails on the non-audio file, and the Failed event offers a library-only
        // save.
        val failed = lib.awaitValue { events.firstOrNull() } as TagEditorEvent.Failed
        assertTrue(failed.canDbOnly)
        assertArrayEquals(bytes, File(lib.folder, "broken.wav").readBytes())

        vm.applyDbOnly()
        // The library-only save emits a second event with its own message, so it is read at index
        // 1.
        assertEquals(TagEditorEvent.Saved("已保存在播放器内"), lib.awaitValue { events.getOrNull(1) })
        val stored = lib.track(id)
        assertEquals("新标题", stored.title)
        assertNull("the removed cover is gone from the library too", stored.artHash)
    }

    @Test
    fun aCueTrackTitleIsWrittenIntoItsSheet() {
        lib.wav("live.wav")
        val sheet = File(lib.folder, "live.cue")
        // A sheet with two tracks; the edited row is track 02, whose INDEX is at 30 seconds.
        sheet.writeText(
            "TITLE \"现场\"\nFILE \"live.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"开场\"\n    INDEX 01 00:00:00\n" +
                "  TRACK 02 AUDIO\n    TITLE \"安可\"\n    INDEX 01 00:00:30\n",
        )
        // A CUE virtual row whose cueFile points at the sheet, which makes the form report isCue.
        val id = lib.insert(
            TrackEntity(
                identityKey = "live#2", uri = lib.uriOf("live.wav").toString(), relPath = "live.wav", title = "安可",
                sourceType = TrackEntity.SOURCE_CUE_VIRTUAL, cueFile = lib.uriOf("live.cue").toString(), cueStartMs = 400L,
            ),
        )
        val vm = open(id)
        assertTrue(vm.state.value.isCue)
        val events = lib.collect(vm.events)

        vm.onFieldChange(TagField.TITLE, "返场")
        vm.onFieldChange(TagField.ARTIST, "乐队")
        vm.save()

        assertEquals(TagEditorEvent.Saved("已更新 CUE 文件"), lib.awaitValue { events.firstOrNull() })
        // Only track 02 changes: its TITLE is replaced and a PERFORMER line is inserted right
        // after it, while the album TITLE and track 01 stay as they were.
        assertEquals(
            "TITLE \"现场\"\nFILE \"live.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"开场\"\n    INDEX 01 00:00:00\n" +
                "  TRACK 02 AUDIO\n    TITLE \"返场\"\n  PERFORMER \"乐队\"\n    INDEX 01 00:00:30\n",
            sheet.readText(),
        )
        // The stored row takes the same title and artist as the sheet.
        assertEquals("返场", lib.track(id).title)
        assertEquals("乐队", lib.track(id).artist)
    }

    @Test
    fun aiSuggestionsAreAdoptedAndRevertedInTheForm() = AiServerStandIn().use { server ->
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        runBlocking {
            lib.container.settings.setAiConfig(
                AiConfig(enabled = true, provider = AiProvider.CUSTOM, baseUrl = server.baseUrl, model = "stand-in", apiKey = "sk-test"),
            )
        }
        // The expected suggestion values at 260 and 266 all appear in this file name, which is
        // also the form's starting title.
        lib.wav("07 - 周杰伦 - 晴天.wav")
        val vm = open(lib.fileTrack("07 - 周杰伦 - 晴天.wav"))

        // The first click only asks for privacy consent; accepting it stores the acknowledgement
        // and lets the request reach Ready.
        vm.onAiButtonClick()
        lib.awaitValue { vm.state.value.takeIf { it.aiShowPrivacyDialog } }
        vm.onAiPrivacyAccepted()
        val ready = lib.awaitValue { vm.state.value.aiState as? AiUiState.Ready }
        assertEquals("周杰伦", ready.suggestion.artist)
        assertTrue(runBlocking { lib.container.settings.aiPrivacyAcknowledged.first() })

        vm.onAiAdoptField(TagField.ARTIST)
        assertEquals("周杰伦", vm.state.value.form.artist)
        // Adopting all replaces title, artist and track number, with the suggested number shown as
        // 7.
        vm.onAiAdoptAll()
        assertEquals(TagEditorFormState(title = "晴天", artist = "周杰伦", trackNo = "7"), vm.state.value.form)
        // Reverting restores the file-name title and drops TITLE from aiAdopted, so the other
        // adopted fields stay.
        vm.onAiRevertField(TagField.TITLE)
        assertEquals("07 - 周杰伦 - 晴天", vm.state.value.form.title)
        assertEquals(setOf(TagField.ARTIST, TagField.TRACK_NO), vm.state.value.aiAdopted.keys)
    }
}
