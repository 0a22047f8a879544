package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.db.TrackEntity

/** Preparation of the start track before a queue plays: a lossless file is converted first. */
sealed interface PreparationState {
    data object Idle : PreparationState
    /** The cached copy of [track] is being made. */
    data class Preparing(val track: TrackEntity) : PreparationState
    /** The cached copy of [track] could not be made; retryPlayPreparation tries again. */
    data class Failed(val track: TrackEntity, val reason: String) : PreparationState
}
