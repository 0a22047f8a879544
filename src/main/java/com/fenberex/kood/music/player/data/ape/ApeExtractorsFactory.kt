/*
 * Builds the extractor list with a new ApeExtractor ahead of Media3's defaults, so APE files are
 * tried first and other formats still fall through to the default chain. The call without a uri
 * passes Uri.EMPTY, so that extractor has only an empty uri to open.
 */
package com.fenberex.kood.music.player.data.ape

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory

/** APE extractor；同时挂 Media3 默认链作兜底。 */
@UnstableApi
class ApeExtractorsFactory(
    private val context: Context,
) : ExtractorsFactory {

    /**
     * Created once and reused by each createExtractors call.
     */
    private val defaults = DefaultExtractorsFactory()

    override fun createExtractors(): Array<Extractor> {
        val resolver = context.contentResolver
        return arrayOf<Extractor>(ApeExtractor(resolver, Uri.EMPTY)) + defaults.createExtractors()
    }

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> {
        val resolver = context.contentResolver
        return arrayOf<Extractor>(ApeExtractor(resolver, uri)) + defaults.createExtractors(uri, responseHeaders)
    }
}
