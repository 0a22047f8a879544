package com.fenberex.kood.music.player.ui.editor

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.math.max
import kotlin.math.min

/** Maximum side of the previewed / saved cover. */
private const val MAX_COVER_SIDE = 1000

/** JPEG quality used for the cover. */
private const val COVER_QUALITY = 90

/**
 * @return JPEG bytes of the cover, or null if the URI could not be opened
 *         or decoded. We make:
 *         1. Separate decode (just bounds) → width × height of the original;
 *         2. decode with an `inSampleSize` matched to the target size
 *            → we don't load the full image in memory;
 *         3. center-crop square + downscale to at most [MAX_COVER_SIDE];
 *         4. JPEG quality [COVER_QUALITY].
 */
fun processCoverJpeg(resolver: ContentResolver, uri: Uri): ByteArray? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode yields no bitmap; only the stream itself may be missing.
    (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
    // BitmapFactory reports non-positive sizes when the header cannot be decoded, so stop here.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    val decodeOpts = BitmapFactory.Options().apply {
        inSampleSize = coverSampleSizeFor(bounds.outWidth, bounds.outHeight)
    }
    // A second stream is opened because the bounds pass consumed the first.
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, decodeOpts)
    } ?: return null

    val side = min(decoded.width, decoded.height)
    if (side <= 0) return null
    // Centered square crop, e.g. 1000×750 starts at x=125, y=0, giving 750×750.
    val cropped: Bitmap = Bitmap.createBitmap(
        decoded,
        (decoded.width - side) / 2,
        (decoded.height - side) / 2,
        side,
        side,
    )
    // Only shrinks: a 750 side stays 750, a 1500 side becomes 1000.
    val target = min(side, MAX_COVER_SIDE)
    val scaled = if (cropped.width != target) {
        Bitmap.createScaledBitmap(cropped, target, target, true)
    } else {
        cropped
    }
    val bytes = java.io.ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, COVER_QUALITY, out)
        out.toByteArray()
    }
    // Create calls may hand back their source, so identity checks stop one bitmap being recycled
    // twice.
    if (scaled !== cropped) scaled.recycle()
    if (cropped !== decoded) cropped.recycle()
    decoded.recycle()
    return bytes
}

private fun coverSampleSizeFor(width: Int, height: Int): Int {
    // Maximum inSampleSize still giving a size >= MAX_COVER_SIDE
    // — we ensure no upscale later.
    var s = 1
    // 4000×3000 gives 4 (decoded about 1000×750), while a long side under 2000 keeps 1.
    while (max(width, height) / (s * 2) >= MAX_COVER_SIDE) s *= 2
    return s
}

/** Parse a comma-separated list of track IDs (`"1,2,3"` → `listOf(1L, 2L, 3L)`);
 *  invalid, non-positive and duplicate IDs are dropped. */
fun parseTrackIds(raw: String?): List<Long> = raw.orEmpty().split(',')
    .mapNotNull { it.trim().toLongOrNull() }
    .filter { it > 0 }
    .distinct()
