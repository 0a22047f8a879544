package kood.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host stand-in for the device's AudioTrack playback head, as a Robolectric shadow (Robolectric's
 * own reports as played all it was handed, so PCM ran far faster than real time). The head moves
 * with the host's clock while the track plays, stops on pause, restarts from zero on flush and
 * never passes the frames written. Tests name it in `@Config(shadows = [ShadowClockedAudioTrack::class])`.
 */
@Implements(AudioTrack::class)
class ShadowClockedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var playingSince: Long? = null

    @Implementation
    override fun play() {
        super.play()
        if (playingSince == null) playingSince = SystemClock.elapsedRealtime()
    }

    @Implementation
    protected fun native_pause() {
        playedMs = elapsedMs()
        playingSince = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0
        playingSince = playingSince?.let { SystemClock.elapsedRealtime() }
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsedMs() * track.sampleRate / 1000).toInt()

    /** Milliseconds played since the last flush. */
    private fun elapsedMs(): Long = playedMs + (playingSince?.let { SystemClock.elapsedRealtime() - it } ?: 0)
}
