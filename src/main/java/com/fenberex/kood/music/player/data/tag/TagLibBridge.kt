package com.fenberex.kood.music.player.data.tag

object TagLibBridge {
    init {
        // Loads the native library once, on first use of this object.
        System.loadLibrary("koodtag")
    }

    external fun readTagsFd(fd: Int): String
    external fun readTagsPath(path: String): String
    external fun writeTagsPath(
        path: String,
        tagsJson: String,
        coverPath: String?,
        removeCover: Boolean,
    ): String
}
