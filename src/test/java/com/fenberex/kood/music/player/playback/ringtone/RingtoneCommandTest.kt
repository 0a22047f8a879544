/*
 * Tests the pure helpers of RingtoneCommand: clamping a relative selection into a cue's span, the
 * error for an unordered selection, and the ffmpeg argument lists for export and waveform. The
 * assertions read arguments by position, so the order of the seek, input and filter options is
 * part of what is checked.
 */
package com.fenberex.kood.music.player.playback.ringtone

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RingtoneCommandTest {
    private val input = File("/music/in.m4a")
    private val output = File("/cache/out.m4a")

    /**
     * Returns the argument that follows -af, or null when no filter option was built.
     */
    private fun filterOf(args: List<String>): String? =
        args.indexOf("-af").takeIf { it >= 0 }?.let { args[it + 1] }

    @Test
    fun selectionIsShiftedIntoTheCueAndClampedToIt() {
        // Relative 3 s..8 s of a cue at 10 s..15 s ends at the cue end.
        assertEquals(13_000L..15_000L, RingtoneCommand.clampToCue(3_000L, 8_000L, 10_000L, 15_000L, 60_000L))
        // Without a cue end the track duration bounds it; a negative start is pulled to the cue.
        assertEquals(10_000L..60_000L, RingtoneCommand.clampToCue(-500L, 90_000L, 10_000L, null, 60_000L))
        // An end before the start collapses onto the start instead of inverting.
        assertEquals(20_000L..20_000L, RingtoneCommand.clampToCue(10_000L, 2_000L, 10_000L, 40_000L, 60_000L))
    }

    @Test
    fun selectionErrorNeedsAnOrderedRange() {
        // Equal start and end count as unordered, so a zero-length selection gets the error text.
        assertEquals("请选择有效的片段", RingtoneCommand.selectionError(5_000L, 5_000L))
    }

    @Test
    fun exportCutsTheInputAndFadesRelativeToTheClip() {
        val args = RingtoneCommand.export(input, output, 61_500L, 91_500L, 500, 2_000)
        assertEquals(listOf("-ss", "61.500", "-to", "91.500", "-i", input.absolutePath), args.take(6))
        // Seeking before -i makes the clip's time start at zero, so fade-in starts at 0 and
        // fade-out starts at the 30 s clip length minus the 2 s fade, which is 28.0.
        assertEquals("afade=t=in:st=0:d=0.5,afade=t=out:st=28.0:d=2.0", filterOf(args))
        assertEquals(output.absolutePath, args.last())
    }

    @Test
    fun fadesAreCappedAtTwoSecondsAndTheClipAndOmittedWhenZero() {
        // A 5000 ms fade-in is capped to 2.0 s, and the zero fade-out leaves no second filter.
        assertEquals(
            "afade=t=in:st=0:d=2.0",
            filterOf(RingtoneCommand.export(input, output, 0L, 30_000L, 5_000, 0)),
        )
        // A negative fade-in is dropped, and the 3000 ms fade-out is capped to the 1.5 s clip, so
        // it starts at 0.0.
        assertEquals(
            "afade=t=out:st=0.0:d=1.5",
            filterOf(RingtoneCommand.export(input, output, 0L, 1_500L, -100, 3_000)),
        )
        // With both fades at zero, no -af option is emitted at all.
        assertFalse("-af" in RingtoneCommand.export(input, output, 0L, 30_000L, 0, 0))
    }

    @Test
    fun waveformTakesALengthFromTheStart() {
        val args = RingtoneCommand.waveform(input, output, 800, 160, 10_000L, 25_000L)
        // The waveform passes a length with -t instead of an end, so 25 000 − 10 000 gives 15.000.
        // With no bounds, the arguments begin directly with -i.
        assertEquals(listOf("-ss", "10.000", "-t", "15.000", "-i", input.absolutePath), args.take(6))
        assertEquals(listOf("-i", input.absolutePath), RingtoneCommand.waveform(input, output, 800, 160, null, null).take(2))
    }
}
