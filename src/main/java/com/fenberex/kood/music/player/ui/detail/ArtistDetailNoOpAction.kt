/*
 * No-argument action whose invoke does nothing, usable wherever () -> Unit is needed.
 */
package com.fenberex.kood.music.player.ui.detail

internal object ArtistDetailNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
