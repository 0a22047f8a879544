package com.fenberex.kood.music.player.playback.service

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import com.fenberex.kood.music.player.playback.dsp.EqAudioProcessor

/**
 * 把 [EqAudioProcessor] 注入 [DefaultAudioSink]。
 */
internal class EqRenderersFactory(
    context: Context,
    private val eqAudioProcessor: EqAudioProcessor,
) : DefaultRenderersFactory(context) {

    /**
     * Replaces the default sink so all decoded audio passes through eqAudioProcessor. Float output
     * is not forwarded: with it on, the sink sends float and high-resolution PCM past every added
     * processor, so the sink converts to 16-bit first instead. The playback-params flag is still
     * forwarded.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf<AudioProcessor>(eqAudioProcessor))
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
}
