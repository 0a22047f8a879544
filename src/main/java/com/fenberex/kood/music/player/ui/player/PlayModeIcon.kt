/*
 * Maps each PlayMode to its icon and provides icon(), which runs the caller's path commands on a
 * fresh PathBuilder and adds the nodes as one black-filled, unstroked path on a 24 by 24 viewport,
 * so path coordinates match the dp units of the 24dp icon.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

import com.fenberex.kood.music.player.playback.PlayMode

/**
 * The when has no else branch, so a new PlayMode value fails to compile until it is mapped here;
 * each call returns the same prebuilt instance held in PlayModeIcons.
 */
fun playModeIcon(mode: PlayMode): ImageVector =
    when (mode) {
        PlayMode.SEQUENTIAL -> PlayModeIcons.Sequential
        PlayMode.LOOP_ALL -> PlayModeIcons.LoopAll
        PlayMode.LOOP_ONE -> PlayModeIcons.LoopOne
        PlayMode.SHUFFLE -> PlayModeIcons.Shuffle
    }

// Builds a 24dp icon with a single black-filled path.
internal fun icon(name: String, pathBuilder: PathBuilder.() -> Unit): ImageVector =
    ImageVector
        .Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = PathBuilder().apply(pathBuilder).nodes,
            pathFillType = DefaultFillType,
            name = "",
            fill = SolidColor(Color.Black),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
        )
        .build()
