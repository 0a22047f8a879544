/*
 * Conversion status: in progress, ready with an output file, or failed with a reason.
 */
package com.fenberex.kood.music.player.data.lossless

import java.io.File

sealed interface LosslessState {
    data object Converting : LosslessState
    data class Ready(val file: File) : LosslessState
    data class Failed(val reason: String) : LosslessState
}
