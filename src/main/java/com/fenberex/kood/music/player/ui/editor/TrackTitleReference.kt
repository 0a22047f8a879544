/*
 * Looks up a track title by id through the view model; a null title passes through unchanged.
 */
package com.fenberex.kood.music.player.ui.editor

internal class TrackTitleReference(
    private val viewModel: BatchEditorViewModel,
) : (Long) -> String? {
    override fun invoke(trackId: Long): String? = viewModel.trackTitle(trackId)
}
