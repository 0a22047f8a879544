package com.fenberex.kood.music.player.playback.service

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioSink
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.playback.dsp.EqAudioProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqRenderersFactoryTest {

    /**
     * The service asks for float output. Float PCM (the APE decoder's output, and what MediaCodec
     * gives when the sink takes float directly) must still reach the equalizer.
     */
    @Test
    fun floatPcmStillGoesThroughTheEqualizerWhenTheServiceAsksForFloatOutput() {
        val processor = EqAudioProcessor()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The renderer factory's own (protected) call, with the flag the service turns on.
        val sink = EqRenderersFactory::class.java
            .getDeclaredMethod("buildAudioSink", Context::class.java, Boolean::class.java, Boolean::class.java)
            .apply { isAccessible = true }
            .invoke(EqRenderersFactory(context, processor), context, true, false) as AudioSink
        val float = Util.getPcmFormat(C.ENCODING_PCM_FLOAT, 2, 44_100)

        // Not taken directly, so MediaCodec is not asked for float output.
        assertEquals(AudioSink.SINK_FORMAT_SUPPORTED_WITH_TRANSCODING, sink.getFormatSupport(float))
        sink.configure(float, 0, null)
        assertTrue("the equalizer is in the configured pipeline", processor.isActive)
    }
}
