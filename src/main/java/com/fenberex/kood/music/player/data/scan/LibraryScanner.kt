/*
 * Walks a document tree, turns each audio file into one or more TrackEntity rows and reconciles
 * them with the rows TrackDao already holds, reporting progress as a Flow. scan first gathers
 * every audio file and each directory's listing through collectFiles. It then asks
 * IncrementalScanPolicy whether each file must be rebuilt. Rebuilt files go through buildTracks,
 * which reads tags, probes the audio, resolves cover art and, when a matching CUE sheet parses,
 * splits the file into virtual tracks. A Mutex lets one scan run at a time, and the CUE parse
 * cache is cleared at the start of each scan.
 */
package com.fenberex.kood.music.player.data.scan

import android.net.Uri
import android.util.Log
import com.fenberex.kood.music.player.core.format.FileNameParser
import com.fenberex.kood.music.player.data.cue.CueParseResult
import com.fenberex.kood.music.player.data.cue.CueParser
import com.fenberex.kood.music.player.data.cue.cueTrackRanges
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.db.TrackIdentityKeys
import com.fenberex.kood.music.player.data.documents.DocumentAccess
import com.fenberex.kood.music.player.data.documents.DocumentEntry
import com.fenberex.kood.music.player.data.documents.DocumentTree
import com.fenberex.kood.music.player.data.tag.TagData
import com.fenberex.kood.music.player.data.tag.TagReader
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex

/**
 * Collaborators are held for the scanner's lifetime. excludeShortSeconds is read once per scan,
 * and if it throws, the value 0 is used, which turns off the short-track filter.
 */
class LibraryScanner(
    private val tree: DocumentTree,
    private val access: DocumentAccess,
    private val tagReader: TagReader,
    private val audioProbe: AudioProbe,
    private val coverCache: CoverCache,
    private val trackDao: TrackDao,
    private val excludeShortSeconds: suspend () -> Int = { 0 },
) {
    // Held for the whole body of scan and released in its finally block, so a second concurrent
    // scan gets an Error emission instead of waiting.
    private val scanMutex = Mutex()
    // Parsed CUE results keyed by the sheet's relative path. It is cleared at the start of each
    // scan, so an edited sheet is read again on the next run.
    private val cueParseCache = HashMap<String, CueParseResult>()

    fun scan(treeUri: Uri): Flow<ScanProgress> = flow {
        if (!scanMutex.tryLock()) {
            emit(ScanProgress.Error(SCAN_BUSY_MESSAGE))
            // This return happens outside the try, so the finally never unlocks the mutex that the
            // running scan holds.
            return@flow
        }
        try {
            cueParseCache.clear()
            tree.beginScan(treeUri)
            // If the root directory cannot be listed, the error propagates out of collectFiles and
            // ends in the Error emission below.
            val record = collectFiles(treeUri)
            val files = record.files
            val total = files.size
            emit(ScanProgress.Scanning(done = 0, total = total))

            val excludeSeconds = runCatching { excludeShortSeconds() }.getOrDefault(0)
            // One timestamp for the whole run becomes addedAt of every row rebuilt in it.
            val scannedAt = System.currentTimeMillis()
            // Snapshot taken before any upsert, so the inserted and updated counts compare against
            // the state at scan start.
            val existingByKey = trackDao.getAll().associateBy { it.identityKey }
            // Identity keys still backed by a file in this run; markMissing flags every other
            // stored row.
            val seenKeys = HashSet<String>()
            var inserted = 0
            var updated = 0
            var unplayable = 0

            files.forEachIndexed { index, document ->
                currentCoroutineContext().ensureActive()
                val identityKey = TrackIdentityKeys.forFile(document.relPath)
                // Looks up the listing of the file's own directory, e.g. relPath "a/b/c.flac" uses
                // key "a/b", and a root-level file uses "", the key collectFiles gives the root.
                val siblings = record.directoryContents[parentRelPath(document.relPath)]
                    .orEmpty()
                val hasCueSheet = siblings.any { sibling ->
                    sibling.isCueSheet()
                }
                val existing = existingByKey[identityKey]
                // True only when a stored row names a cover hash whose cached file no longer
                // exists; new files and rows without a cover give false.
                val coverMissing = existing
                    ?.artHash
                    ?.let { hash -> !coverCache.file(hash).isFile }
                    ?: false
                val reparse = IncrementalScanPolicy.shouldReparse(
                    existing = existing,
                    sizeBytes = document.sizeBytes,
                    lastModified = document.lastModified,
                    hasCueSheet = hasCueSheet,
                    excludeShortSeconds = excludeSeconds,
                    coverMissing = coverMissing,
                )
                if (!reparse) {
                    // An unchanged file keeps its stored row untouched, and only its file identity
                    // key is recorded as seen.
                    seenKeys.add(identityKey)
                } else {
                    // Any failure other than cancellation while building becomes a single
                    // unplayable row, so one bad file does not abort the scan.
                    val candidates = try {
                        buildTracks(
                            document = document,
                            siblings = siblings,
                            excludeShortSeconds = excludeSeconds,
                            scannedAt = scannedAt,
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        listOf(unplayableTrack(document, error, scannedAt))
                    }
                    // A file yields zero rows (too short), one file row, or several CUE virtual
                    // rows, and each is stored separately.
                    candidates.forEach { candidate ->
                        val stored = existingByKey[candidate.identityKey]
                            ?.let { previous -> candidate.carryLosslessCachePathFrom(previous) }
                            ?: candidate
                        // Each row is upserted on its own. A failed write counts as unplayable, is
                        // not counted as inserted or updated, and its key is not marked seen.
                        try {
                            trackDao.upsert(listOf(stored))
                            seenKeys.add(stored.identityKey)
                            if (existingByKey.containsKey(stored.identityKey)) {
                                updated++
                            } else {
                                inserted++
                            }
                            if (!stored.isPlayable) unplayable++
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Throwable) {
                            unplayable++
                        }
                    }
                }
                // Progress is emitted after every file, including skipped ones, so done reaches
                // total.
                emit(ScanProgress.Scanning(done = index + 1, total = total))
            }
            // If any subdirectory failed to list, the scan is incomplete and no row is flagged
            // missing. For example, 1 failure skips markMissing entirely.
            if (record.enumerationFailures == 0) {
                markMissing(seenKeys)
            }
            // Pruning errors are ignored, so they cannot turn a finished scan into an Error.
            runCatching { coverCache.prune() }
            emit(
                ScanProgress.Done(
                    inserted = inserted,
                    updated = updated,
                    unplayable = unplayable,
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Other failures, such as a DAO read, end the flow with an Error carrying the message
            // or, when there is none, the exception's class name.
            emit(ScanProgress.Error(error.message ?: error.javaClass.simpleName))
        } finally {
            scanMutex.unlock()
        }
    }.flowOn(Dispatchers.IO)

    // Depth-first walk from the root, which has relative path "". Files are gathered in listing
    // order, and the children of every listed directory are stored under its relPath.
    private suspend fun collectFiles(treeUri: Uri): TreeContents {
        val files = ArrayList<DocumentEntry>()
        val directoryContents = LinkedHashMap<String, List<DocumentEntry>>()
        val enumerationFailures = collectDirectory(
            directoryUri = treeUri,
            directoryRelPath = "",
            files = files,
            directoryContents = directoryContents,
            rootDirectory = true,
        )
        return TreeContents(files, directoryContents, enumerationFailures)
    }

    // Returns how many subdirectory listings failed at or below this directory. For the root, a
    // listing failure is rethrown instead of counted.
    private suspend fun collectDirectory(
        directoryUri: Uri,
        directoryRelPath: String,
        files: MutableList<DocumentEntry>,
        directoryContents: MutableMap<String, List<DocumentEntry>>,
        rootDirectory: Boolean,
    ): Int {
        val children = try {
            tree.listChildren(directoryUri)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (rootDirectory) {
                throw error
            }
            // A disappearing subtree should not erase unrelated tracks, but the
            // incomplete scan must not be treated as authoritative for deletions.
            return 1
        }
        // The children are stored before filtering, so the sibling lists include hidden entries
        // and directories. That is why isCueSheet and the audio count in resolveCue filter again.
        directoryContents[directoryRelPath] = children
        var enumerationFailures = 0
        children.forEach { child ->
            if (ScanFilter.isHiddenName(child.displayName)) return@forEach
            if (child.isDirectory) {
                if (!ScanFilter.isExcludedDirectory(child.relPath)) {
                    enumerationFailures += collectDirectory(
                        directoryUri = child.uri,
                        directoryRelPath = child.relPath,
                        files = files,
                        directoryContents = directoryContents,
                        rootDirectory = false,
                    )
                }
            } else if (ScanFilter.isAudioFileName(child.displayName)) {
                files.add(child)
            }
        }
        return enumerationFailures
    }

    // The order matters. Tags are read first so a probe failure can still keep artist and album.
    // Then come the probe, the short-track filter and the cover, and last the CUE split, which
    // falls back to a single file row.
    private suspend fun buildTracks(
        document: DocumentEntry,
        siblings: List<DocumentEntry>,
        excludeShortSeconds: Int,
        scannedAt: Long,
    ): List<TrackEntity> {
        val tags = try {
            tagReader.read(document.uri)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Unreadable tags become empty TagData, so the title falls back to the file name.
            TagData()
        }

        val audio = try {
            audioProbe.probe(document.uri, document.displayName)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return listOf(
                unplayableTrack(document, error, scannedAt).copy(
                    artist = tags.artist.cleaned(),
                    album = tags.album.cleaned(),
                ),
            )
        }

        // With a 30 second threshold, a 25_000 ms file is dropped. It returns no rows, so its key
        // is not marked seen, and an earlier row for it is flagged missing by a complete scan. A
        // duration of 0 is never dropped.
        if (
            excludeShortSeconds > 0 &&
            audio.durationMs > 0L &&
            audio.durationMs < excludeShortSeconds * 1_000L
        ) {
            return emptyList()
        }

        // A cover failure leaves the track without art instead of failing the file.
        val cover = runCatching {
            resolveCover(document.uri, siblings)
        }.getOrNull()

        val cue = resolveCue(document, siblings, audio.durationMs)
        if (cue != null) {
            val virtualTracks = cueVirtualTracks(
                document = document,
                audio = audio,
                fileTags = tags,
                cueDocument = cue.first,
                cue = cue.second,
                cover = cover,
                scannedAt = scannedAt,
            )
            // A sheet that yields no ranges falls back to the plain file row.
            if (virtualTracks.isNotEmpty()) return virtualTracks
        }
        return listOf(
            fileTrack(
                document = document,
                tags = tags,
                audio = audio,
                cover = cover,
                scannedAt = scannedAt,
            ),
        )
    }

    // The title comes from the tags, or else from the file name through fallbackTitle. Blank tag
    // strings count as absent through cleaned.
    private fun fileTrack(
        document: DocumentEntry,
        tags: TagData,
        audio: AudioSpec,
        cover: CoverArt?,
        scannedAt: Long,
    ): TrackEntity {
        return TrackEntity(
            identityKey = TrackIdentityKeys.forFile(document.relPath),
            uri = document.uri.toString(),
            relPath = document.relPath,
            title = tags.title.cleaned() ?: fallbackTitle(document.displayName),
            artist = tags.artist.cleaned(),
            album = tags.album.cleaned(),
            albumArtist = tags.albumArtist.cleaned(),
            trackNo = tags.trackNo,
            discNo = tags.discNo,
            year = tags.year,
            genre = tags.genre.cleaned(),
            durationMs = audio.durationMs,
            format = audio.format,
            bitDepth = audio.bitDepth,
            sampleRate = audio.sampleRate,
            channels = audio.channels,
            bitrate = audio.bitrate,
            sizeBytes = document.sizeBytes,
            modifiedAt = document.lastModified,
            artHash = cover?.hash,
            artUri = cover?.uri,
            sourceType = TrackEntity.SOURCE_FILE,
            addedAt = scannedAt,
            isMissing = false,
            isPlayable = true,
            lastError = null,
        )
    }

    // All virtual rows share the audio file's uri and differ by cueStartMs and cueEndMs. Each
    // identity key is built from the file's relPath and the track's start offset.
    private fun cueVirtualTracks(
        document: DocumentEntry,
        audio: AudioSpec,
        fileTags: TagData,
        cueDocument: DocumentEntry,
        cue: CueParseResult.Success,
        cover: CoverArt?,
        scannedAt: Long,
    ): List<TrackEntity> {
        // Values from the sheet take priority over the file's own tags for album and album artist.
        val albumArtist = cue.albumArtist.cleaned() ?: fileTags.albumArtist.cleaned()
        val album = cue.album.cleaned() ?: fileTags.album.cleaned()
        val ranges = cueTrackRanges(
            tracks = cue.tracks,
            totalDurationMs = audio.durationMs,
        )
        return ranges.map { range ->
            val track = range.track
            TrackEntity(
                identityKey = TrackIdentityKeys.forCueVirtual(document.relPath, track.startMs),
                uri = document.uri.toString(),
                relPath = document.relPath,
                title = track.title.cleaned() ?: "曲目 ${track.number}",
                artist = track.performer.cleaned() ?: albumArtist ?: fileTags.artist.cleaned(),
                album = album,
                albumArtist = albumArtist,
                trackNo = track.number,
                discNo = fileTags.discNo,
                year = fileTags.year,
                genre = fileTags.genre.cleaned(),
                durationMs = range.endMs?.minus(track.startMs) ?: if (audio.durationMs > 0L) {
                    audio.durationMs - track.startMs
                } else {
                    0L
                },
                format = audio.format,
                bitDepth = audio.bitDepth,
                sampleRate = audio.sampleRate,
                channels = audio.channels,
                bitrate = audio.bitrate,
                sizeBytes = document.sizeBytes,
                modifiedAt = document.lastModified,
                artHash = cover?.hash,
                artUri = cover?.uri,
                sourceType = TrackEntity.SOURCE_CUE_VIRTUAL,
                cueFile = cueDocument.uri.toString(),
                cueStartMs = track.startMs,
                cueEndMs = range.endMs,
                addedAt = scannedAt,
                isMissing = false,
                isPlayable = true,
                lastError = null,
            )
        }
    }

    // Returns the chosen sheet and its parse result. It returns null when there is no sheet, when
    // cueMatch picks none, or when the chosen sheet did not parse as Success.
    private suspend fun resolveCue(
        document: DocumentEntry,
        siblings: List<DocumentEntry>,
        durationMs: Long,
    ): Pair<DocumentEntry, CueParseResult.Success>? {
        val cueDocuments = siblings.filter { it.isCueSheet() }
        if (cueDocuments.isEmpty()) return null
        val hasSameNameSheet = cueDocuments.any { cue ->
            sameBaseName(cue.displayName, document.displayName)
        }
        // A lone sheet whose base name differs from the audio file is parsed up front, so cueMatch
        // can compare the audio name with the file named in the sheet. In every other case the
        // candidates carry only display names.
        val preloadedDocument = cueDocuments.singleOrNull()
            ?.takeIf { !hasSameNameSheet }
        val preloadedResult = preloadedDocument?.let { cue ->
            readCueCached(cue, durationMs)
        }
        val candidates = cueDocuments.map { cue ->
            CueCandidate(
                displayName = cue.displayName,
                file = (
                    if (cue === preloadedDocument) {
                        preloadedResult as? CueParseResult.Success
                    } else {
                        null
                    }
                )?.file,
            )
        }
        // Counts visible audio files in the directory; the filters repeat the walk's rules because
        // the sibling list is unfiltered.
        val audioFileCount = siblings.count { sibling ->
            !sibling.isDirectory &&
                !ScanFilter.isHiddenName(sibling.displayName) &&
                ScanFilter.isAudioFileName(sibling.displayName)
        }
        val selectedIndex = cueMatch(
            audioDisplayName = document.displayName,
            candidates = candidates,
            audioFileCount = audioFileCount,
        ) ?: return null
        val selectedDocument = cueDocuments[selectedIndex]
        // Reuses the preloaded result so the same sheet is not looked up twice.
        val selectedResult = if (selectedDocument === preloadedDocument) {
            preloadedResult
        } else {
            readCueCached(selectedDocument, durationMs)
        }
        val success = selectedResult as? CueParseResult.Success ?: return null
        return selectedDocument to success
    }

    private fun DocumentEntry.isCueSheet(): Boolean {
        return !isDirectory &&
            !ScanFilter.isHiddenName(displayName) &&
            ScanFilter.extensionOf(displayName) == "cue"
    }

    // Compares names without their last extension, ignoring case: "Album.flac" and "album.CUE"
    // match, and a name without a dot is compared whole.
    private fun sameBaseName(first: String, second: String): Boolean {
        val firstBase = first.substringBeforeLast('.', first)
        val secondBase = second.substringBeforeLast('.', second)
        return firstBase.equals(secondBase, ignoreCase = true)
    }

    // The first result for a sheet is kept, including Invalid or Unsupported, along with the
    // duration used for that parse. Later audio files in the same directory reuse it.
    private suspend fun readCueCached(cueDocument: DocumentEntry, fileDurationMs: Long): CueParseResult {
        return cueParseCache[cueDocument.relPath] ?: readCue(cueDocument, fileDurationMs).also {
            cueParseCache[cueDocument.relPath] = it
        }
    }

    // Copies the sheet to a temporary file and parses its bytes. Read or parse exceptions become
    // Invalid, and the temporary file is deleted in every case.
    private suspend fun readCue(cueDocument: DocumentEntry, fileDurationMs: Long): CueParseResult {
        val temporary = File.createTempFile("kood-cue-", ".cue")
        return try {
            access.copyTo(cueDocument.uri, temporary)
            CueParser.parse(temporary.readBytes(), fileDurationMs).also { result ->
                if (result is CueParseResult.Unsupported) {
                    Log.w(LOG_TAG, "Falling back to a single file row for ${cueDocument.displayName}: ${result.reason}")
                }
                if (result is CueParseResult.Invalid) {
                    Log.w(LOG_TAG, "Ignoring CUE ${cueDocument.displayName}: ${result.reason}")
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(LOG_TAG, "Cannot read CUE ${cueDocument.displayName}", error)
            CueParseResult.Invalid(error.message ?: error.javaClass.simpleName)
        } finally {
            temporary.delete()
        }
    }

    // Shares the file identity key, so it stands in place of any earlier row for this file. It
    // carries no tags or cover, and it has a zero duration.
    private fun unplayableTrack(
        document: DocumentEntry,
        error: Throwable,
        scannedAt: Long,
    ): TrackEntity {
        return TrackEntity(
            identityKey = TrackIdentityKeys.forFile(document.relPath),
            uri = document.uri.toString(),
            relPath = document.relPath,
            title = fallbackTitle(document.displayName),
            durationMs = 0L,
            format = ScanFilter.extensionOf(document.displayName) ?: document.displayName.lowercase(Locale.ROOT),
            sizeBytes = document.sizeBytes,
            modifiedAt = document.lastModified,
            sourceType = TrackEntity.SOURCE_FILE,
            addedAt = scannedAt,
            isMissing = false,
            isPlayable = false,
            lastError = shortError(error),
        )
    }

    // An embedded picture takes priority and records no uri. A sibling image records its own uri.
    // Both are stored in coverCache by content.
    private suspend fun resolveCover(uri: Uri, siblings: List<DocumentEntry>): CoverArt? {
        audioProbe.embeddedPicture(uri)?.takeIf { it.isNotEmpty() }?.let { embedded ->
            return CoverArt(coverCache.put(embedded), uri = null)
        }
        val sibling = findSiblingCover(siblings) ?: return null
        val temporary = File.createTempFile("kood-cover-", ".jpg")
        return try {
            access.copyTo(sibling.uri, temporary)
            val bytes = temporary.readBytes()
            // An empty image file gives no cover, and the finally still deletes the temporary
            // file.
            if (bytes.isEmpty()) return null
            CoverArt(coverCache.put(bytes), uri = sibling.uri.toString())
        } finally {
            temporary.delete()
        }
    }

    private fun findSiblingCover(siblings: List<DocumentEntry>): DocumentEntry? {
        // The order of SIBLING_COVER_NAMES sets the priority: cover.jpg wins over folder.jpg even
        // when both exist.
        return SIBLING_COVER_NAMES.firstNotNullOfOrNull { cover ->
            siblings.firstOrNull { sibling ->
                !sibling.isDirectory && sibling.displayName.equals(cover, ignoreCase = true)
            }
        }
    }

    // Reads the table again instead of using the snapshot from scan start, so rows inserted during
    // this scan are checked too. Only rows not already missing are rewritten.
    private suspend fun markMissing(seenKeys: Set<String>) {
        trackDao.getAll().forEach { track ->
            if (track.identityKey !in seenKeys && !track.isMissing) {
                trackDao.update(track.copy(isMissing = true))
            }
        }
    }

    // For ALAC rows, keeps the cachePath of the previous row, compared after trimming and
    // lowercasing the format. Any other format, or a previous row without a cachePath, returns the
    // candidate as built.
    private fun TrackEntity.carryLosslessCachePathFrom(
        existing: TrackEntity,
    ): TrackEntity {
        val normalizedFormat = format?.trim()?.lowercase(Locale.ROOT) ?: return this
        if (normalizedFormat !in LOSSLESS_FORMATS) return this
        val existingCachePath = existing.cachePath ?: return this
        return copy(cachePath = existingCachePath)
    }

    private fun fallbackTitle(displayName: String): String {
        // Strips only the last extension before parsing, e.g. "01 - Song.live.flac" is parsed as
        // "01 - Song.live".
        return FileNameParser.parse(displayName.substringBeforeLast('.', displayName)).title
    }

    private fun parentRelPath(relPath: String): String {
        // Everything before the last slash, or "" for a root-level path.
        return relPath.substringBeforeLast('/', missingDelimiterValue = "")
    }

    // Prefixes a fixed message to the error text, trimmed and cut to MAX_ERROR_LENGTH characters.
    // A null or blank message gives the fixed message alone.
    private fun shortError(error: Throwable): String {
        val message = error.message?.trim()?.take(MAX_ERROR_LENGTH)?.takeIf(String::isNotEmpty)
        return if (message == null) {
            "无法读取音频信息"
        } else {
            "无法读取音频信息：$message"
        }
    }

    // Trims text and turns null, empty or whitespace-only text into null.
    private fun String?.cleaned(): String? = this?.trim()?.takeIf(String::isNotEmpty)

    // Content hash in coverCache plus the source uri, which is null for embedded art.
    private data class CoverArt(
        val hash: String,
        val uri: String?,
    )

    // The result of the tree walk. A nonzero enumerationFailures value means the file list may be
    // incomplete.
    private class TreeContents(
        val files: List<DocumentEntry>,
        val directoryContents: Map<String, List<DocumentEntry>>,
        val enumerationFailures: Int,
    )

    private companion object {
        const val LOG_TAG = "CueScanner"
        const val SCAN_BUSY_MESSAGE = "扫描正在进行"
        const val MAX_ERROR_LENGTH = 120

        val SIBLING_COVER_NAMES = listOf("cover.jpg", "folder.jpg", "front.jpg")
        val LOSSLESS_FORMATS = setOf("alac")
    }
}
