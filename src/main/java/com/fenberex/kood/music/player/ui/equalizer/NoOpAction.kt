/*
 * A click handler with no arguments that does nothing when invoked.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal object NoOpAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
