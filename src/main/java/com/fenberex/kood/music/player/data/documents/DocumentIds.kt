package com.fenberex.kood.music.player.data.documents

import android.net.Uri
import android.provider.DocumentsContract

/** The document-id half of a tree or tree-rooted document URI. */
fun documentIdOf(uri: Uri): String = runCatching {
    DocumentsContract.getDocumentId(uri)
}.getOrElse {
    // A bare tree URI has no document id, so use its tree id.
    DocumentsContract.getTreeDocumentId(uri)
}
