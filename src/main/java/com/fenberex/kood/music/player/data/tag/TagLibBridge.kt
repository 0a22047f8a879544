package com.fenberex.kood.music.player.data.tag

object TagLibBridge {
    init {
        // Loads the native library once, on first use of this object.
        System.loadLibrary("koodtag")
    }

    // Reads give TagData's JSON, or "" when the file can't be read. A write takes the fields to
    // change as the same JSON (null removes a field) and gives "" on success, else the reason.
    external fun readTagsFd(fd: Int): String
    external fun readTagsPath(path: String): String
    external fun writeTagsPath(
        path: String,
        tagsJson: String,
        coverPath: String?,
        removeCover: Boolean,
    ): String
}
