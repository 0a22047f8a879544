/*
 * Gives coroutine callers Android storage-access-framework operations on content URIs: reading
 * through a raw descriptor or bytes, copying to and overwriting from local files, checking
 * presence, deleting, and finding a file in the same folder. Every stream, descriptor and cursor
 * is closed by use before the call returns. The reading and writing methods throw IOException when
 * the resolver gives no handle. exists, delete and findSibling instead turn runtime failures into
 * false or null, and delete falls back on exists to decide its result.
 */
package com.fenberex.kood.music.player.data.documents

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Production [DocumentAccess] over the device's [ContentResolver]. Every call
 * performs blocking I/O, so each is dispatched to [Dispatchers.IO].
 */
class SafDocumentAccess(private val resolver: ContentResolver) : DocumentAccess {

    /**
     * The fd is only valid inside block; an integer kept after block returns refers to a closed
     * descriptor.
     */
    override suspend fun <T> withReadFd(uri: Uri, block: (fd: Int) -> T): T =
        withContext(Dispatchers.IO) {
            val descriptor = resolver.openFileDescriptor(uri, "r")
                ?: throw IOException("Cannot open document for reading: $uri")
            // The descriptor stays open while the block runs.
            descriptor.use { block(it.fd) }
        }

    override suspend fun copyTo(uri: Uri, dest: File) {
        withContext(Dispatchers.IO) {
            // The mkdirs result is ignored; if the folder cannot be made, outputStream throws
            // instead.
            dest.parentFile?.mkdirs()
            resolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            } ?: throw IOException("Cannot open document for reading: $uri")
        }
    }

    override suspend fun writeFrom(uri: Uri, source: File) {
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates, so a source shorter than the old document leaves none of the
            // old bytes behind.
            resolver.openOutputStream(uri, "wt")?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: throw IOException("Cannot open document for writing: $uri")
        }
    }

    override suspend fun exists(uri: Uri): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Present means the cursor has at least one row; a null cursor, an empty one or a
                // provider exception all give false.
                resolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_SIZE), null, null, null)
                    ?.use { it.moveToFirst() } ?: false
            } catch (e: RuntimeException) {
                false
            }
        }

    override suspend fun readBytes(uri: Uri): ByteArray =
        withContext(Dispatchers.IO) {
            // The whole document is loaded into memory at once.
            resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Cannot open document for reading: $uri")
        }

    override suspend fun delete(uri: Uri): Boolean =
        withContext(Dispatchers.IO) {
            try {
                DocumentsContract.deleteDocument(resolver, uri)
            } catch (e: FileNotFoundException) {
                // Already-gone is the goal; a still-present file is a failure.
                !exists(uri)
            } catch (e: RuntimeException) {
                false
            }
        }

    override suspend fun findSibling(uri: Uri, fileName: String): Uri? =
        withContext(Dispatchers.IO) {
            try {
                val docId = DocumentsContract.getDocumentId(uri)
                // Only treat `/` as a path separator when it is actually
                // present, otherwise use the tree's own document id as the
                // parent.
                val parentId = if (docId.contains('/')) {
                    docId.substringBeforeLast('/')
                } else {
                    DocumentsContract.getTreeDocumentId(uri)
                }
                // For example, docId "primary:Music/a.mp3" gives parent "primary:Music", while an
                // id such as "/x" leaves an empty parent and ends the search.
                if (parentId.isEmpty()) return@withContext null

                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentId)
                resolver.query(
                    childrenUri,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    ),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // Rows with a null id or name are skipped, not treated as the end.
                        val childId = cursor.getString(0) ?: continue
                        val name = cursor.getString(1) ?: continue
                        // The first case-insensitive match wins, so "Song.LRC" matches "song.lrc";
                        // this may be uri's own document.
                        if (name.equals(fileName, ignoreCase = true)) {
                            return@withContext DocumentsContract.buildDocumentUriUsingTree(uri, childId)
                        }
                    }
                    null
                }
            } catch (e: RuntimeException) {
                // Covers URIs that are not document or tree URIs, for which the id lookups throw.
                null
            }
        }
}
