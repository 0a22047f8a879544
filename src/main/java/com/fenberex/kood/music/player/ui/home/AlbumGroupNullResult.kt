/*
 * Shared function that takes an album group and always returns null.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.AlbumGroup

internal object AlbumGroupNullResult : (AlbumGroup) -> Nothing? {
    override fun invoke(it: AlbumGroup): Nothing? = null
}
