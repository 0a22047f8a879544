package com.fenberex.kood.music.player.data.scan

import com.fenberex.kood.music.player.data.db.TrackEntity

/** Decides whether a rescan must read a file again or can keep its stored row. */
object IncrementalScanPolicy {

    fun shouldReparse(
        existing: TrackEntity?,
        sizeBytes: Long,
        lastModified: Long,
        hasCueSheet: Boolean,
        excludeShortSeconds: Int,
        coverMissing: Boolean,
    ): Boolean {
        if (existing == null) return true
        if (existing.sizeBytes != sizeBytes || existing.modifiedAt != lastModified) return true
        // A sheet can change without touching the audio file, so files beside one are always read.
        if (hasCueSheet) return true
        if (coverMissing) return true
        // A returning file, or one that failed before, is read again.
        if (existing.isMissing || !existing.isPlayable) return true
        // A raised threshold now excludes this stored track.
        return excludeShortSeconds > 0 &&
            existing.durationMs > 0L &&
            existing.durationMs < excludeShortSeconds * 1_000L
    }
}
