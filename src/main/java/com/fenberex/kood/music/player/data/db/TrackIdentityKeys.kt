/*
 * Builds the strings stored in TrackEntity.identityKey, and throws IllegalArgumentException for a
 * blank relPath.
 */
package com.fenberex.kood.music.player.data.db

object TrackIdentityKeys {
    fun forFile(relPath: String): String {
        require(relPath.isNotBlank()) { "relPath must not be blank" }
        return relPath
    }

    /**
     * Appending the start time keeps the cue tracks of one file apart, e.g. "a.flac#0" and
     * "a.flac#245000".
     */
    fun forCueVirtual(relPath: String, cueStartMs: Long): String {
        require(relPath.isNotBlank()) { "relPath must not be blank" }
        require(cueStartMs >= 0L) { "cueStartMs must not be negative" }
        return "$relPath#$cueStartMs"
    }
}
