/*
 * Drives the search screen inside the app shell that LibraryUiTest sets up. A query with no match
 * shows the not-found message; the field is then cleared, and pinyin initials find a Chinese
 * title. An album result opens its detail page, and play-all fills the queue. Each step waits for
 * the node the next one needs.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.fenberex.kood.music.player.ui.LibraryUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest : LibraryUiTest() {

    @Test
    fun pinyinInitialsFindAChineseTitleAndOpenItsAlbum() {
        click(hasTestTag("home_search"))
        // Typing needs the input node in the tree, and it only appears once the click's navigation
        // has settled.
        waitFor { compose.onAllNodes(hasTestTag("search_input")).fetchSemanticsNodes().isNotEmpty() }
        // Once a search settles on nothing, the not-found message shows.
        compose.onNodeWithTag("search_input").performTextInput("zzz")
        waitFor { compose.onAllNodes(hasText("没有找到相关歌曲")).fetchSemanticsNodes().isNotEmpty() }
        // Clearing first keeps "qt" from being typed after "zzz", because performTextInput adds to
        // the field's text.
        click(hasTestTag("search_clear"))
        // "qt" are the initials of 晴天's pinyin, so the song result proves matching by initials
        // rather than by characters.
        compose.onNodeWithTag("search_input").performTextInput("qt")
        waitForNode("search_result_song", "晴天")
        // 晴天精选 has no album artist, so it opens through the route without one.
        click(hasTestTag("search_result_album") and hasText("晴天精选"))
        waitForNode("detail_track_row", "晴天")
        click(hasTestTag("album_play_all"))
        waitForQueue(sunny)
    }
}
