package com.fenberex.kood.music.player.data.documents

import android.net.Uri

/** Lists one level of the picked tree at a time. */
interface DocumentTree {

    /** Lists the immediate children of [parentUri] (a directory document). */
    suspend fun listChildren(parentUri: Uri): List<DocumentEntry>

    /** Called before a scan of [rootUri]; does nothing by default. */
    fun beginScan(rootUri: Uri) {}
}
