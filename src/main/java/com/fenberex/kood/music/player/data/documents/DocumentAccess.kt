package com.fenberex.kood.music.player.data.documents

import android.net.Uri
import java.io.File

/** Named access to the document behind a SAF URI. */
interface DocumentAccess {

    /** Opens [uri] for reading and passes the file descriptor to [block]. */
    suspend fun <T> withReadFd(uri: Uri, block: (Int) -> T): T

    /** Raw bytes of the document. */
    suspend fun readBytes(uri: Uri): ByteArray?

    /** True when the document still exists. */
    suspend fun exists(uri: Uri): Boolean

    /** Deletes the document. */
    suspend fun delete(uri: Uri): Boolean

    /** A sibling document by display name. */
    suspend fun findSibling(uri: Uri, fileName: String): Uri?

    /** Copies the document into [dest]. */
    suspend fun copyTo(uri: Uri, dest: File)

    /** Writes [source] into the document. */
    suspend fun writeFrom(uri: Uri, source: File)
}
