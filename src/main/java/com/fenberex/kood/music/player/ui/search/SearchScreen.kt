/*
 * Builds a music search screen that sends each typed query to a view model and shows matching
 * songs, albums and artists with the matched text highlighted. SearchScreen gets the view model
 * from the application container, collects its query, results and pending flag as Compose state,
 * and passes them with callbacks into the stateless SearchContent. SearchContent draws the back
 * button and input field, then picks between an empty area, a no-results message or
 * SearchResultList. Every result row passes its text and the query through highlight, and a tapped
 * row hands its list or key values back up to the callers.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.R
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import com.fenberex.kood.music.player.data.repository.ArtistGroup
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors

@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenAlbum: (String, String) -> Unit,
    onOpenArtist: (String) -> Unit,
    onSongPlayed: (Long) -> Unit = {},
) {
    // Requires the running Application to be KoodMusicApplication, otherwise the cast below
    // throws; the container it exposes provides both the view model factory and the playback
    // connection.
    val container = (LocalContext.current.applicationContext as KoodMusicApplication).container
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
    // recompositions reuse one SearchViewModel rather than building a new one each time.
    val viewModel: SearchViewModel = viewModel(factory = SearchViewModel.factory(container))
    val query by viewModel.query.collectAsState()
    val results by viewModel.results.collectAsState()
    val searchPending by viewModel.searchPending.collectAsState()
    // Clearing is just setting the query to an empty string, which also removes the clear button
    // and empties the result area once the new query is collected.
    SearchContent(
        query = query,
        results = results,
        searchPending = searchPending,
        onQueryChange = viewModel::setQuery,
        onClear = { viewModel.setQuery("") },
        onBack = onBack,
        onPlaySong = { tracks, index ->
            container.playbackConnection.playQueueLatest(tracks, index)
            tracks.getOrNull(index)?.let { track -> onSongPlayed(track.id) }
        },
        onOpenAlbum = onOpenAlbum,
        onOpenArtist = onOpenArtist,
    )
}

/**
 * Holds no search state of its own: query, results and the pending flag all come from the caller,
 * and every user action is reported through the callbacks, which keeps it drivable from tests and
 * previews.
 */
@Composable
fun SearchContent(
    query: String,
    results: SearchResults,
    searchPending: Boolean = false,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onPlaySong: (tracks: List<TrackEntity>, index: Int) -> Unit = { _, _ -> },
    onOpenAlbum: (String, String) -> Unit = { _, _ -> },
    onOpenArtist: (String) -> Unit = {},
) {
    val colors = LocalKoodColors.current
    val focusRequester = remember { FocusRequester() }

    // Focus the input as soon as the screen opens.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // A blank query, including one made only of spaces, leaves the trailing slot null so no clear
    // button is drawn, matching the blank case of the when below.
    val clearButton: (@Composable () -> Unit)? = if (query.isNotBlank()) {
        {
            IconButton(
                onClick = onClear,
                modifier = Modifier.testTag("search_clear"),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = "清空搜索",
                    tint = colors.text,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    } else {
        null
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = colors.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 8.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("search_back"),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_back),
                        contentDescription = "返回",
                        tint = colors.text,
                        modifier = Modifier.size(20.dp),
                    )
                }
                // The field shows only the query it is given, so each keystroke must go through
                // onQueryChange and come back as a new query before it appears; weight(1f) lets it
                // take the row width left after the back button.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .testTag("search_input"),
                    textStyle = TextStyle(color = colors.text, fontSize = 14.sp),
                    placeholder = {
                        Text(
                            text = "搜索",
                            color = colors.text.copy(alpha = 0.5f),
                            fontSize = 14.sp,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_search),
                            contentDescription = null,
                            tint = colors.text.copy(alpha = 0.5f),
                            modifier = Modifier.size(18.dp),
                        )
                    },
                    trailingIcon = clearButton,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                        disabledContainerColor = colors.surface,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.text.copy(alpha = 0.2f),
                        focusedTextColor = colors.text,
                        unfocusedTextColor = colors.text,
                        focusedPlaceholderColor = colors.text.copy(alpha = 0.5f),
                        unfocusedPlaceholderColor = colors.text.copy(alpha = 0.5f),
                    ),
                )
            }

            // True only when all three result lists are empty; combined with searchPending it
            // separates "still searching" from "nothing matched".
            val noResults = results.songs.isEmpty() && results.albums.isEmpty() && results.artists.isEmpty()
            // Branch order matters: a blank query hides any results left from an earlier query,
            // and a pending search with empty lists falls to the list branch. For example, query
            // "ab" with searchPending true and no results draws an empty list rather than briefly
            // showing the not-found message.
            when {
                query.isBlank() -> {
                    Box(modifier = Modifier.fillMaxSize())
                }

                !searchPending && noResults -> {
                    CenteredSearchMessage(text = "没有找到相关歌曲")
                }

                else -> {
                    SearchResultList(
                        query = query,
                        results = results,
                        onPlaySong = onPlaySong,
                        onOpenAlbum = onOpenAlbum,
                        onOpenArtist = onOpenArtist,
                    )
                }
            }
        }
    }
}

@Composable
private fun SearchResultList(
    query: String,
    results: SearchResults,
    onPlaySong: (tracks: List<TrackEntity>, index: Int) -> Unit,
    onOpenAlbum: (String, String) -> Unit,
    onOpenArtist: (String) -> Unit,
) {
    // Each section below is emitted only when its list is non-empty, always in the order songs,
    // albums, artists, each preceded by its own header item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 8.dp,
            end = 16.dp,
            bottom = 24.dp,
        ),
    ) {
        if (results.songs.isNotEmpty()) {
            item { SearchSectionHeader("歌曲") }
            // Lazy list keys must not repeat, so track ids have to be unique within songs; the
            // click passes the whole songs list plus the row's index so the caller can queue all
            // results starting at that song.
            itemsIndexed(results.songs, key = { _, it -> it.id }) { index, track ->
                SongResultRow(
                    track = track,
                    query = query,
                    onClick = { onPlaySong(results.songs, index) },
                )
            }
        }
        if (results.albums.isNotEmpty()) {
            item { SearchSectionHeader("专辑") }
            // The key joins name and album artist, so albums with the same name by different
            // artists stay distinct; a null artist turns into the text "null" here, e.g.
            // "Blue::null", whereas the click below sends an empty string for it.
            items(results.albums, key = { "${it.name}::${it.albumArtist}" }) { album ->
                AlbumResultRow(
                    album = album,
                    query = query,
                    onClick = { onOpenAlbum(album.name, album.albumArtist.orEmpty()) },
                )
            }
        }
        if (results.artists.isNotEmpty()) {
            item { SearchSectionHeader("歌手") }
            // Artists are keyed by name alone, so names must be unique within the artists list.
            items(results.artists, key = { it.name }) { artist ->
                ArtistResultRow(
                    artist = artist,
                    query = query,
                    onClick = { onOpenArtist(artist.name) },
                )
            }
        }
    }
}

@Composable
internal fun SearchSectionHeader(title: String) {
    val colors = LocalKoodColors.current
    Text(
        text = title,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        color = colors.text.copy(alpha = 0.55f),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
internal fun SongResultRow(
    track: TrackEntity,
    query: String,
    onClick: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("search_result_song")
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
    ) {
        Text(
            text = highlight(track.title, query, colors.accent),
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A missing artist becomes an empty string, which highlight returns unstyled, leaving a
        // blank subtitle line.
        Text(
            text = highlight(track.artist.orEmpty(), query, colors.accent),
            modifier = Modifier.padding(top = 2.dp),
            color = colors.text.copy(alpha = 0.55f),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun AlbumResultRow(
    album: AlbumGroup,
    query: String,
    onClick: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("search_result_album")
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
    ) {
        Text(
            text = highlight(album.name, query, colors.accent),
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // When the album has no artist, a fallback label is shown instead, and it goes through
        // highlight too, so a query matching that label is highlighted as well.
        Text(
            text = highlight(album.albumArtist ?: "未知歌手", query, colors.accent),
            modifier = Modifier.padding(top = 2.dp),
            color = colors.text.copy(alpha = 0.55f),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun ArtistResultRow(
    artist: ArtistGroup,
    query: String,
    onClick: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("search_result_artist")
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
    ) {
        Text(
            text = highlight(artist.name, query, colors.accent),
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The count line is built from trackCount and the size of the albums list and is never
        // highlighted or limited to one line, unlike the other subtitles.
        Text(
            text = "${artist.trackCount} 首 · ${artist.albums.size} 张专辑",
            modifier = Modifier.padding(top = 2.dp),
            color = colors.text.copy(alpha = 0.55f),
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun CenteredSearchMessage(text: String) {
    val colors = LocalKoodColors.current
    // Fills the space under the search bar and centres the message, with side padding so a long
    // message wraps before touching the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = colors.text.copy(alpha = 0.7f), fontSize = 12.sp)
    }
}

/** Marks every case-insensitive occurrence of the trimmed [query] in [text] bold in [accent]. */
fun highlight(text: String, query: String, accent: Color): AnnotatedString {
    // Trimming means a query like " ab " highlights "ab" in the text; whitespace typed around the
    // query is never highlighted.
    val needle = query.trim()
    // The empty-needle check also keeps the loop below from running forever: indexOf with an empty
    // needle matches at the start offset itself, and adding a length of zero would never move past
    // it.
    return if (needle.isEmpty() || text.isEmpty()) {
        AnnotatedString(text)
    } else {
        buildAnnotatedString {
            append(text)
            // Each span is needle.length long; case-insensitive indexOf compares the text one
            // character at a time against the needle, so every match covers exactly that many
            // characters.
            var start = text.indexOf(needle, ignoreCase = true)
            while (start >= 0) {
                addStyle(
                    SpanStyle(color = accent, fontWeight = FontWeight.Bold),
                    start = start,
                    end = start + needle.length,
                )
                // The next search starts at the end of the current match, so matches never
                // overlap: in "aaaa" the query "aa" styles 0..2 and 2..4, while in "aaa" it styles
                // only 0..2; indexOf returns -1 once no match is left, which ends the loop.
                start = text.indexOf(needle, start + needle.length, ignoreCase = true)
            }
        }
    }
}
