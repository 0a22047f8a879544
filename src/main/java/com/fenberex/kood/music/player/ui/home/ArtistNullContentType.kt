package com.fenberex.kood.music.player.ui.home

/** 默认 content type（返回 null）。 */
object ArtistNullContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every artist item in one shared reuse group.
     */
    override fun invoke(it: Any?): Nothing? = null
}
