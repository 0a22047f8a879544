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
     * Replaces the default sink so all decoded audio passes through eqAudioProcessor. The
     * float-output and playback-params flags are still forwarded so those options keep working.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf<AudioProcessor>(eqAudioProcessor))
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
}
