/*
 * Defines the four mode glyphs as path commands on the 24-unit grid that icon() sets up, and each
 * is built once, when the object is first accessed. LoopOne repeats LoopAll's two arrow paths and
 * adds a third, so edits to the arrows must be made in both.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.ui.graphics.vector.ImageVector

object PlayModeIcons {
    val Sequential: ImageVector =
        icon("PlaylistPlay") {
            // Bars are 2 units tall: at y 6 and 10 they span x 3 to 14, and at y 14 only x 3 to
            // 10.
            moveTo(3f, 10f); horizontalLineToRelative(11f); verticalLineToRelative(2f); horizontalLineTo(3f); close()
            moveTo(3f, 6f); horizontalLineToRelative(11f); verticalLineToRelative(2f); horizontalLineTo(3f); close()
            moveTo(3f, 14f); horizontalLineToRelative(7f); verticalLineToRelative(2f); horizontalLineTo(3f); close()
            // Triangle from (16, 13) to (16, 21) with its point at (22, 17).
            moveTo(16f, 13f); verticalLineToRelative(8f); lineToRelative(6f, -4f); close()
        }

    val LoopAll: ImageVector =
        icon("Repeat") {
            // Top arrow: shaft along y 5 to 7, head tip at (21, 6), and a leg down x 5 to 7 to y
            // 11.
            moveTo(7f, 7f); horizontalLineToRelative(10f); verticalLineToRelative(3f); lineToRelative(4f, -4f); lineToRelative(-4f, -4f); verticalLineToRelative(3f)
            horizontalLineTo(5f); verticalLineToRelative(6f); horizontalLineToRelative(2f); verticalLineTo(7f); close()
            // Bottom arrow mirrors it: tip at (3, 18), shaft along y 17 to 19, and a leg up x 17
            // to 19 to y 13.
            moveTo(17f, 17f); horizontalLineTo(7f); verticalLineToRelative(-3f); lineToRelative(-4f, 4f); lineToRelative(4f, 4f)
            verticalLineToRelative(-3f); horizontalLineToRelative(12f); verticalLineToRelative(-6f); horizontalLineToRelative(-2f); verticalLineToRelative(4f); close()
        }

    val LoopOne: ImageVector =
        icon("RepeatOne") {
            moveTo(7f, 7f); horizontalLineToRelative(10f); verticalLineToRelative(3f); lineToRelative(4f, -4f); lineToRelative(-4f, -4f); verticalLineToRelative(3f)
            horizontalLineTo(5f); verticalLineToRelative(6f); horizontalLineToRelative(2f); verticalLineTo(7f); close()
            moveTo(17f, 17f); horizontalLineTo(7f); verticalLineToRelative(-3f); lineToRelative(-4f, 4f); lineToRelative(4f, 4f)
            verticalLineToRelative(-3f); horizontalLineToRelative(12f); verticalLineToRelative(-6f); horizontalLineToRelative(-2f); verticalLineToRelative(4f); close()
            // Extra path within x 10 to 13 and y 9 to 15, in the space between the two arrows.
            moveTo(13f, 15f); verticalLineTo(9f); horizontalLineToRelative(-1f); lineToRelative(-2f, 1f); verticalLineToRelative(1f); horizontalLineToRelative(1.5f); verticalLineToRelative(4f); horizontalLineTo(13f); close()
        }

    val Shuffle: ImageVector =
        icon("Shuffle") {
            moveTo(10.59f, 9.17f)
            lineTo(5.41f, 4f)
            lineTo(4f, 5.41f)
            lineToRelative(5.17f, 5.17f)
            lineToRelative(1.42f, -1.41f)
            close()
            moveTo(14.5f, 4f)
            lineToRelative(2.04f, 2.04f)
            lineTo(4f, 18.59f)
            lineTo(5.41f, 20f)
            lineTo(17.96f, 7.46f)
            lineTo(20f, 9.5f)
            verticalLineTo(4f)
            horizontalLineToRelative(-5.5f)
            close()
            // After close the pen is back at (14.5, 4), so this relative move starts the last
            // piece at (14.83, 13.41).
            moveToRelative(0.33f, 9.41f)
            lineToRelative(-1.41f, 1.41f)
            lineToRelative(3.13f, 3.13f)
            lineTo(14.5f, 20f)
            horizontalLineTo(20f)
            verticalLineToRelative(-5.5f)
            lineToRelative(-2.04f, 2.04f)
            lineToRelative(-3.13f, -3.13f)
            close()
        }
}
