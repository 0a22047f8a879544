/*
 * A shared callback that accepts a string and does nothing with it.
 */
package com.fenberex.kood.music.player.ui.detail

internal object PlaylistDetailStringIgnored : (String) -> Unit {
    override fun invoke(text: String) {
    }
}
