/*
 * A shared callback that accepts a set of ids and ignores it.
 */
package com.fenberex.kood.music.player.ui.detail

internal object PlaylistDetailIdsIgnored : (Set<Long>) -> Unit {
    override fun invoke(ids: Set<Long>) {
    }
}
