package com.fenberex.kood.music.player.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.scan.CoverCache
import java.io.File

/** Pure mapping from TrackEntity to Media3 MediaItem. Injects CoverCache for deterministic cover URI. */
class MediaItemFactory(
    private val coverCache: CoverCache,
    /**
     * Resolves a cached local file for a [TrackEntity]; the `{ null }`
     * default resolves none, so the track's own URI is used.
     */
    private val cacheFileFor: (TrackEntity) -> File? = { null },
) {

    /** Build a MediaItem from [track] for Media3 consumption. */
    fun fromTrack(track: TrackEntity): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(track.title)
            .apply { track.artist?.let { setArtist(it) } }
            .apply {
                // Artwork is set only when the track has a hash; the same hash always yields the
                // same cover file URI.
                track.artHash?.let { hash ->
                    setArtworkUri(Uri.fromFile(coverCache.file(hash)))
                }
            }
            .build()

        // Prefer the cached local file when one exists; otherwise use the
        // track's own URI.
        val cacheFile = cacheFileFor(track)
        // A cached file, when resolved, always wins over track.uri, whatever that URI points to.
        val mediaUri = when {
            cacheFile != null -> Uri.fromFile(cacheFile)
            else -> Uri.parse(track.uri)
        }
        // The media id is the track id as a decimal string.
        return MediaItem.Builder()
            .setUri(mediaUri)
            .setMediaId(track.id.toString())
            .setMediaMetadata(metadata)
            .apply {
                // Only CUE sub-tracks with a start offset are clipped; without an end offset
                // Media3 plays on to the end of the source.
                clipRangeOf(track)?.let { range ->
                    setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(range.startMs)
                            .apply { range.endMs?.let { setEndPositionMs(it) } }
                            .build(),
                    )
                }
            }
            .build()
    }
}
