/*
 * Long-press callback that stores the track as the actions target, then forwards it, so the target
 * is already set when onLongPress runs.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.db.TrackEntity

internal class TrackLongPressHandler(
    private val onLongPress: (TrackEntity) -> Unit,
    private val trackActionsTarget: MutableState<TrackEntity?>,
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) {
        trackActionsTarget.value = track
        onLongPress(track)
    }
}
