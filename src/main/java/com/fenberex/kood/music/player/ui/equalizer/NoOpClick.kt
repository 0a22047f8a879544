/*
 * Another callback with no arguments whose invocation returns at once with no effect.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal object NoOpClick : () -> Unit {
    override fun invoke(): Unit = Unit
}
