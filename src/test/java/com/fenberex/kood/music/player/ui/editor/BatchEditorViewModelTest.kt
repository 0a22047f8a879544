/*
 * Drives the batch editor over three tracks: two real WAVs and one file holding plain text. It
 * first checks that a save with no edits gives a validation message. It then sets a shared artist
 * and year, switches on auto numbering and reads the per-file outcome from the results flow.
 * Finally it checks both the file tags and the library rows.
 */
package com.fenberex.kood.music.player.ui.editor

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchEditorViewModelTest {
    @get:Rule val temp = TemporaryFolder()
    private lateinit var lib: EditorTestLibrary

    @Before
    fun setUp() {
        lib = EditorTestLibrary(temp.newFolder("music"))
    }

    @Test
    fun sharedFieldsAndNumbersGoToEachFileAndFailuresAreListed() {
        lib.wav("a.wav")
        lib.wav("b.wav")
        File(lib.folder, "c.wav").writeText("not audio")
        val (a, b, c) = listOf("a.wav", "b.wav", "c.wav").map { lib.fileTrack(it) }
        // The id list repeats a, yet trackCount is 3, so the duplicate is dropped while the
        // first-seen order a, c, b is kept.
        val vm = BatchEditorViewModel(lib.container, parseTrackIds("$a,$c,$b,$a"))
        lib.awaitValue { vm.state.value.takeIf { it.loaded } }
        assertEquals(3, vm.state.value.trackCount)
        // Collection starts before the second save so the emitted result is gathered into the
        // list.
        val results = lib.collect(vm.results)

        vm.save()
        assertEquals("没有要修改的内容", vm.state.value.validationMessage)

        vm.onFieldChange(BatchEditorField.ARTIST, "群星")
        vm.onFieldChange(BatchEditorField.YEAR, "1999")
        vm.onAutoNumberChange(true)
        vm.save()

        val result = lib.awaitValue { results.firstOrNull() }
        assertEquals(2, result.success)
        assertEquals(listOf(c), result.failed.map { it.first })
        // The failed track's title still comes from its row, the name without extension.
        assertEquals("c", vm.trackTitle(c))
        // Numbers follow the order the tracks were handed over in: a, c, b.
        assertEquals(listOf(1, 3), listOf("a.wav", "b.wav").map { lib.readTags(it).trackNo })
        // Only the two written files are read back; c has no readable tags.
        assertEquals(listOf("群星", "群星"), listOf("a.wav", "b.wav").map { lib.readTags(it).artist })
        assertEquals(listOf(1999, 1999), listOf(a, b).map { lib.track(it).year })
        // The rows get the same numbers, so c still used up number 2.
        assertEquals(listOf(1, 3), listOf(a, b).map { lib.track(it).trackNo })
    }
}
