/*
 * Cover supplier that returns null for any album, so no cover file is given.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.AlbumGroup

internal object ArtistDetailNoCoverFile : (AlbumGroup) -> Nothing? {
    override fun invoke(
        it: AlbumGroup,
    ): Nothing? = null
}
