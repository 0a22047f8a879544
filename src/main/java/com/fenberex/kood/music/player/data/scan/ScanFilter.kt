package com.fenberex.kood.music.player.data.scan

import java.util.Locale

/** Which documents of the picked tree the scanner looks at. */
object ScanFilter {

    private val AUDIO_EXTENSIONS = setOf(
        "mp3", "flac", "wav", "m4a", "aac", "ogg", "oga", "opus", "ape", "aif", "aiff",
    )

    // Android/data and Android/obb can't be listed through SAF; a failed listing would stop the
    // scan from marking missing tracks.
    private val EXCLUDED_DIRECTORIES = setOf("android/data", "android/obb", "lost.dir")

    /** Dot-files and dot-folders, e.g. ".thumbnails". */
    fun isHiddenName(name: String): Boolean = name.startsWith(".")

    fun isExcludedDirectory(relPath: String): Boolean =
        relPath.trim('/').lowercase(Locale.ROOT) in EXCLUDED_DIRECTORIES

    fun isAudioFileName(name: String): Boolean = extensionOf(name) in AUDIO_EXTENSIONS

    /** "Song.FLAC" gives "flac"; a name without an extension gives null. */
    fun extensionOf(name: String): String? {
        val dot = name.lastIndexOf('.')
        if (dot < 0 || dot == name.length - 1) return null
        return name.substring(dot + 1).lowercase(Locale.ROOT)
    }
}
