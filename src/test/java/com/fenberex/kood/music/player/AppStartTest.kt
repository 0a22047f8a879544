package com.fenberex.kood.music.player

import com.fenberex.kood.music.player.ui.LibraryUiTest
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kood.stubs.KoodHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.JUnitCore

/** Starts the app the way its users do (the host driver, as the README runs it) on a folder of two WAV files. */
class AppStartTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun thePickedFolderIsScannedAndItsSongsAreListedOnHome() {
        val music = folder.newFolder("music")
        LibraryUiTest.writeWav(File(music, "Alpha.wav"))
        LibraryUiTest.writeWav(File(music, "Beta.wav"))
        val script = folder.newFile("script.txt").apply {
            writeText("tap 更多\ntap 设置\ntap 音乐文件夹\nwait 15000\nback\ndump\n")
        }
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setProperty("music", music.path)
        System.setProperty("script", script.path)
        System.setOut(PrintStream(out, true, "UTF-8"))
        val result = try {
            JUnitCore().run(KoodHost::class.java)
        } finally {
            System.setOut(console)
            System.clearProperty("music")
            System.clearProperty("script")
        }
        val printed = out.toString("UTF-8")
        assertEquals(printed, emptyList<Any>(), result.failures.map { it.trace })
        val lines = printed.lines()
        assertTrue(printed, lines.any { it.startsWith("folder picker answered with content://") })
        // The home screen, back from settings, lists both scanned songs.
        val home = lines.dropWhile { it != "> dump" }.takeWhile { it != "dumped the screen" }
        assertTrue(printed, "Alpha" in home && "Beta" in home && "[更多]" in home)
    }
}
