package com.fenberex.kood.music.player.ui.search

/** SearchScreen 使用的空 (Long) -> Unit 回调。 */
private object SearchScreenNoOpLongCallback : (Long) -> Unit {
    /**
     * One shared instance that ignores every id it receives.
     */
    override fun invoke(id: Long) = Unit
}
