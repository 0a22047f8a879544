/*
 * Plays APE files through Media3 by giving the decoding to a native decoder and emitting its float
 * PCM as one audio track. The decoder reads its own file descriptor, opened from uri through the
 * ContentResolver, rather than ExtractorInput. It is opened lazily on the first read, which is
 * also when the track format, the seek map and endTracks are published. Each read emits one
 * decoded block at the decoder's timestamp, then skips input bytes to match the decoder's file
 * progress. Seeks go straight to the decoder, or wait until it is open.
 */
package com.fenberex.kood.music.player.data.ape

import android.content.ContentResolver
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.IOException

/**
 * APE 文件的 Media3 提取器。
 *
 * 通过 [ApeNative] 解码为 PCM，输出单条音轨；
 * 并按原生读取进度在 [ExtractorInput] 上跳过等量字节，使输入位置跟随解码进度。
 */
class ApeExtractor(
    private val resolver: ContentResolver,
    private val uri: Uri,
) : Extractor {

    private companion object {
        /** 本提取器只输出一条 PCM 音轨 */
        const val TRACK_ID = 0

        /** 没有待应用 seek 时的占位值 */
        const val NO_PENDING_SEEK = Long.MIN_VALUE

        /** 跳过的字节攒到这个阈值再真 skip */
        const val PACE_SKIP_BYTES = 256 * 1024L

        /** 单次 skip 的字节上限 */
        const val MAX_PACE_SKIP_BYTES = 4 * 1024 * 1024L

        /** 长度未知时的占位 */
        const val NO_SIZE_HINT = -1L
    }

    /** 解码器句柄；0 表示尚未打开/已释放 */
    private var handle = 0L

    /**
     * Both are set by init; read fails in checkNotNull if init has not run first.
     */
    private var output: ExtractorOutput? = null
    private var trackOutput: TrackOutput? = null

    /** 解码用的输出缓冲，大小由 [ApeNative.frameCapacity] 决定 */
    private var buffer: ByteArray? = null

    /** 解码器上次报告的文件读取位置，用来计算本输出块消费的字节数 */
    private var lastNativePosition: Long = 0L

    /** 攒着的待跳过字节；到 [PACE_SKIP_BYTES] 阈值再真 skip */
    private var pendingPaceBytes: Long = 0L

    /** 解码器尚未打开时收到的 seek 目标（微秒），打开后再应用 */
    private var pendingSeekUs: Long = NO_PENDING_SEEK

    /**
     * Only peeks at the header, so the input position is left where it was.
     */
    override fun sniff(input: ExtractorInput): Boolean {
        val head = ByteArray(ApeSignature.HEADER_SIZE)
        input.peekFully(head, 0, ApeSignature.HEADER_SIZE)
        return ApeSignature.matches(head)
    }

    override fun init(output: ExtractorOutput) {
        this.output = output
        trackOutput = output.track(TRACK_ID, C.TRACK_TYPE_AUDIO)
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        ensureOpen()
        val track = checkNotNull(trackOutput)
        val buf = checkNotNull(buffer)

        // A block holds at most capacity bytes; a negative result is an error code that becomes a
        // malformed-container error, and zero ends the stream.
        val bytesRead = ApeNative.read(handle, buf)
        if (bytesRead < 0) {
            throw ParserException.createForMalformedContainer(
                "APE 解码失败（错误码 $bytesRead）", null
            )
        }
        if (bytesRead == 0) return Extractor.RESULT_END_OF_INPUT

        // Queried after read, so the timestamp belongs to the block just decoded.
        val timeUs = ApeNative.lastTimestampUs(handle)
        track.sampleData(ParsableByteArray(buf, bytesRead), bytesRead)
        // Each block is one sample at offset 0, marked as a key frame because decoded PCM has no
        // dependencies between samples.
        track.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, bytesRead, 0, null)

        mirrorInputPosition(input)
        return Extractor.RESULT_CONTINUE
    }

    /**
     * 让输入位置跟随解码器的读取位置。
     *
     * 按读取位置的增量累计待跳过字节，攒够 [PACE_SKIP_BYTES] 后在 [input] 上跳过，
     * 单次最多 [MAX_PACE_SKIP_BYTES]；读取位置回退时重置基准与累计量。
     */
    private fun mirrorInputPosition(input: ExtractorInput) {
        val npos = ApeNative.positionBytes(handle)
        // Example: with a base of 1,000,000 and a reported position of 1,150,000, advance is
        // 150,000 and is added to the pending bytes.
        val advance = npos - lastNativePosition

        if (advance < 0L) {
            lastNativePosition = npos.coerceAtLeast(0L)
            pendingPaceBytes = 0L
            return
        }
        pendingPaceBytes += advance
        lastNativePosition = npos
        // With a threshold of 262,144, two advances of 150,000 give 300,000 pending, which is
        // skipped in one call.
        if (pendingPaceBytes < PACE_SKIP_BYTES) return

        // The 4 MiB cap keeps skip within Int range; anything pending above it is dropped when the
        // counter resets.
        val skip = pendingPaceBytes.coerceAtMost(MAX_PACE_SKIP_BYTES)
        pendingPaceBytes = 0L
        input.skipFully(skip.toInt())
    }

    override fun seek(position: Long, timeUs: Long) {
        // Cleared so bytes counted before the seek are not skipped afterwards.
        pendingPaceBytes = 0L
        if (handle == 0L) {
            // Only the time is kept before opening; position is ignored because ApeSeekMap always
            // reports byte 0.
            pendingSeekUs = timeUs
            return
        }
        ApeNative.seekToUs(handle, timeUs.coerceAtLeast(0L))
        // seek 后同步读取位置基准，避免下次 advance 误算
        lastNativePosition = ApeNative.positionBytes(handle).coerceAtLeast(0L)
    }

    override fun release() {
        if (handle != 0L) {
            ApeNative.close(handle)
            handle = 0L
        }
        buffer = null
        trackOutput = null
        output = null
    }

    /** 首次读取时打开解码器，输出音轨格式与 SeekMap */
    private fun ensureOpen() {
        if (handle != 0L) return

        val pfd = resolver.openFileDescriptor(uri, "r")
            ?: throw IOException("无法打开 APE 文件：$uri")
        // After detachFd, pfd no longer closes the descriptor, so the native side or the catch
        // below must close it.
        val fd = pfd.detachFd()

        // open 抛异常时收回并关闭已 detach 的 fd，避免泄漏
        val opened = try {
            ApeNative.open(fd, NO_SIZE_HINT)
        } catch (t: Throwable) {
            runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
            throw IOException("无法加载 APE 解码器", t)
        }
        if (opened == 0L) {
            throw ParserException.createForMalformedContainer(
                "无法解析 APE 文件：$uri", null
            )
        }
        handle = opened

        val sampleRate = ApeNative.sampleRate(handle)
        val channels = ApeNative.channels(handle)
        val durationUs = ApeNative.durationUs(handle)
        val bitRate = ApeNative.bitRate(handle)
        val seekable = ApeNative.seekable(handle)
        val capacity = ApeNative.frameCapacity(handle)
        if (sampleRate <= 0 || channels <= 0 || capacity <= 0) {
            // The handle is closed and reset before throwing, so a later release does not close it
            // twice.
            ApeNative.close(handle)
            handle = 0L
            throw ParserException.createForMalformedContainer(
                "APE 文件参数无效：$uri", null
            )
        }

        buffer = ByteArray(capacity)
        val durationUsTime = if (durationUs > 0) durationUs else C.TIME_UNSET

        val trackFormat = Format.Builder()
            .setSampleMimeType(MimeTypes.AUDIO_RAW)
            .setPcmEncoding(C.ENCODING_PCM_FLOAT)
            .setSampleRate(sampleRate)
            .setChannelCount(channels)
            .apply {
                // Only bit rates in 1..Int.MAX_VALUE fit setAverageBitrate; zero or negative
                // values mean unknown and are left unset.
                if (bitRate in 1..Int.MAX_VALUE.toLong()) setAverageBitrate(bitRate.toInt())
            }
            .build()

        checkNotNull(trackOutput).format(trackFormat)

        // 可定位且时长已知时给 ApeSeekMap，否则给不可定位的 SeekMap
        checkNotNull(output).seekMap(
            if (seekable && durationUsTime != C.TIME_UNSET) {
                ApeSeekMap(durationUsTime)
            } else {
                SeekMap.Unseekable(durationUsTime)
            }
        )
        // Must follow the format and the seek map so the track set is complete.
        checkNotNull(output).endTracks()

        // 应用解码器就绪前收到的 seek
        if (pendingSeekUs != NO_PENDING_SEEK) {
            ApeNative.seekToUs(handle, pendingSeekUs)
            pendingSeekUs = NO_PENDING_SEEK
        }
        // Resets the base so the first advance counts only bytes read after opening or after the
        // pending seek.
        lastNativePosition = ApeNative.positionBytes(handle).coerceAtLeast(0L)
        pendingPaceBytes = 0L
    }

}
