package com.fenberex.kood.music.player.data.documents

import android.net.Uri

/** One document node inside the picked tree. */
data class DocumentEntry(
    val uri: Uri,
    /** Path relative to the tree root. */
    val relPath: String,
    val displayName: String,
    val sizeBytes: Long,
    /** Document last-modified stamp. */
    val lastModified: Long,
    val isDirectory: Boolean,
)
