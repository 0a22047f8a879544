package com.fenberex.kood.music.player.ui.editor

import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.tag.TagData
import com.fenberex.kood.music.player.data.tag.TagReader
import com.fenberex.kood.music.player.ui.LibraryUiTest.Companion.writeWav
import java.io.File
import kood.stubs.LocalFolderDocumentsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.robolectric.Shadows.shadowOf

/** A music folder served through the documents provider stand-in, and the app's own container. */
class EditorTestLibrary(val folder: File) {
    val container: AppContainer = ApplicationProvider.getApplicationContext<KoodMusicApplication>().container
    private val tree = LocalFolderDocumentsProvider.register("kood.test.editor", folder)

    fun uriOf(name: String): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, "root/$name")

    /** A short silent 16-bit mono WAV, which TagLib tags through an ID3v2 chunk. */
    fun wav(name: String): File = writeWav(File(folder, name), seconds = 1)

    fun insert(track: TrackEntity): Long = runBlocking { container.database.trackDao().insertIgnoring(track) }

    fun track(id: Long): TrackEntity = runBlocking { container.database.trackDao().getById(id)!! }

    fun fileTrack(name: String, title: String = name.substringBeforeLast('.'), artHash: String? = null) = insert(
        TrackEntity(identityKey = name, uri = uriOf(name).toString(), relPath = name, title = title, format = "wav", artHash = artHash),
    )

    fun readTags(name: String): TagData =
        runBlocking { TagReader(container.safDocumentAccess, Json { ignoreUnknownKeys = true }).read(uriOf(name)) }

    /** Everything [flow] emits, gathered on the main thread as the screen would. */
    fun <T> collect(flow: Flow<T>): List<T> = mutableListOf<T>().also { list ->
        CoroutineScope(Dispatchers.Main.immediate).launch { flow.collect { list += it } }
    }

    /** Runs the main looper until [value] gives something; the view models' work hops between threads. */
    fun <T : Any> awaitValue(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
