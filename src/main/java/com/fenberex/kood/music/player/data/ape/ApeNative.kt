package com.fenberex.kood.music.player.data.ape

/**
 * 封装 APE 解码库的 JNI 接口。
 *
 * 接口刻意保持原始：传整数句柄、返回基本类型，不在这里建对象。
 * 句柄在 [open] 至 [close] 之间有效。
 */
internal object ApeNative {

    init {
        // Runs on first access; if loading fails, the error surfaces in the caller, which
        // ensureOpen wraps as IOException.
        System.loadLibrary("koodape")
    }

    /** @return 解码器句柄；0 表示打开失败 */
    external fun open(fd: Int, sizeHint: Long): Long

    /**
     * The handle must not be used after close; ApeExtractor resets it to 0.
     */
    external fun close(handle: Long)

    /**
     * @return >0 写入 output 的字节数；0 表示流结束；<0 为错误码
     */
    external fun read(handle: Long, output: ByteArray): Int

    external fun sampleRate(handle: Long): Int

    external fun channels(handle: Long): Int

    external fun durationUs(handle: Long): Long

    /** 定位到 [timeUs]（微秒）。 */
    external fun seekToUs(handle: Long, timeUs: Long): Boolean

    /** 可定位时返回 true */
    external fun seekable(handle: Long): Boolean

    /** 音频比特率（bps）；未知时不为正数 */
    external fun bitRate(handle: Long): Long

    /** 当前源读取位置（字节偏移） */
    external fun positionBytes(handle: Long): Long

    /** 上次 [read] 输出块的时间戳（微秒） */
    external fun lastTimestampUs(handle: Long): Long

    /** PCM 输出缓冲容量（单次 [read] 的最大输出字节数） */
    external fun frameCapacity(handle: Long): Int
}
