/*
 * Builds the app's navigation graph: a remembered NavController hosts one composable destination
 * per route in Routes, starting at home. Screens move forward by building a route string through
 * the Routes helpers and move back through one shared lambda that pops the stack. Each destination
 * reads its arguments from the back-stack entry's bundle and falls back to an empty string, null
 * or 0 when a value is missing. The only state held here is centerTrackId, which search writes and
 * home reads and clears.
 */
package com.fenberex.kood.music.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.ui.detail.AlbumDetailScreen
import com.fenberex.kood.music.player.ui.detail.ArtistDetailScreen
import com.fenberex.kood.music.player.ui.detail.PlaylistDetailScreen
import com.fenberex.kood.music.player.ui.editor.BatchEditorScreen
import com.fenberex.kood.music.player.ui.editor.TagEditorScreen
import com.fenberex.kood.music.player.ui.equalizer.EqualizerScreen
import com.fenberex.kood.music.player.ui.home.HomeScreen
import com.fenberex.kood.music.player.ui.player.PlayerScreen
import com.fenberex.kood.music.player.ui.ringtone.RingtoneScreen
import com.fenberex.kood.music.player.ui.search.SearchScreen
import com.fenberex.kood.music.player.ui.settings.SettingsScreen

/**
 * 应用的导航根：从首页出发，按 [Routes] 打开各个页面。
 */
@Composable
fun NavigationRoot(settings: SettingsRepository) {
    // The controller and centerTrackId live at this level, so every destination below shares the
    // same instances.
    val navController = rememberNavController()
    // A song played from search is centred in the home song list when home shows again.
    var centerTrackId by rememberSaveable { mutableStateOf<Long?>(null) }
    // One lambda serves as every screen's back action; the Boolean that popBackStack returns is
    // dropped.
    val back: () -> Unit = { navController.popBackStack() }
    // Built once and reused by the editor and ringtone routes, so both read trackId as a Long.
    val trackIdArgument = listOf(navArgument("trackId") { type = NavType.LongType })

    NavHost(navController = navController, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            // Home receives centerTrackId and clears it through onCenterHandled, so each id set by
            // search is acted on once.
            HomeScreen(
                onOpenSearch = { navController.navigate(Routes.SEARCH) },
                onOpenSettings = { navController.navigate(Routes.SETTINGS) },
                onOpenPlayer = { navController.navigate(Routes.PLAYER) },
                onOpenAlbum = { navController.navigate(Routes.album(it.name, it.albumArtist)) },
                onOpenArtist = { navController.navigate(Routes.artist(it.name)) },
                onOpenPlaylist = { navController.navigate(Routes.playlist(it)) },
                onEditTags = { navController.navigate(Routes.editor(it.id)) },
                onMakeRingtone = { navController.navigate(Routes.ringtone(it.id)) },
                onBatchEdit = { navController.navigate(Routes.batchEditor(it)) },
                centerTrackId = centerTrackId,
                onCenterHandled = { centerTrackId = null },
            )
        }
        composable(Routes.SEARCH) {
            // onSongPlayed only stores the id; rememberSaveable above keeps it across recreation
            // until home reads it.
            SearchScreen(
                onBack = back,
                // Search sends "" for an album without album artist; that album's route is the
                // one without the artist segment.
                onOpenAlbum = { name, albumArtist -> navController.navigate(Routes.album(name, albumArtist.ifEmpty { null })) },
                onOpenArtist = { navController.navigate(Routes.artist(it)) },
                onSongPlayed = { centerTrackId = it },
            )
        }
        // Player and equalizer get nothing from this root but the shared back action.
        composable(Routes.PLAYER) { PlayerScreen(onBack = back) }
        composable(Routes.SETTINGS) {
            // Settings gets the repository passed into this root, and in this graph the equalizer
            // route is navigated to only from settings.
            SettingsScreen(
                settings = settings,
                onBack = back,
                onOpenEqualizer = { navController.navigate(Routes.EQUALIZER) },
            )
        }
        composable(Routes.EQUALIZER) { EqualizerScreen(onBack = back) }
        // The artist route declares no argument list, so the name is read with getString, and a
        // missing name becomes an empty string.
        composable(Routes.ARTIST) { entry ->
            ArtistDetailScreen(
                artistName = entry.arguments?.getString("name").orEmpty(),
                onBack = back,
                onOpenAlbum = { navController.navigate(Routes.album(it.name, it.albumArtist)) },
            )
        }
        // playlistId is declared as a Long; the screen gets null only when the entry has no
        // argument bundle at all.
        composable(
            Routes.PLAYLIST,
            arguments = listOf(navArgument("playlistId") { type = NavType.LongType }),
        ) { entry ->
            PlaylistDetailScreen(playlistId = entry.arguments?.getLong("playlistId"), onBack = back)
        }
        // This album route reads albumArtist from the bundle, and getString gives null when it is
        // absent.
        composable(Routes.ALBUM) { entry ->
            AlbumDetailScreen(
                albumName = entry.arguments?.getString("name").orEmpty(),
                albumArtist = entry.arguments?.getString("albumArtist"),
                onBack = back,
            )
        }
        // This route passes albumArtist as null explicitly instead of reading it from the
        // arguments.
        composable(Routes.ALBUM_WITHOUT_ARTIST) { entry ->
            AlbumDetailScreen(
                albumName = entry.arguments?.getString("name").orEmpty(),
                albumArtist = null,
                onBack = back,
            )
        }
        // A missing argument bundle gives trackId 0; the editor can also push settings on top of
        // itself.
        composable(Routes.EDITOR, arguments = trackIdArgument) { entry ->
            TagEditorScreen(
                trackId = entry.arguments?.getLong("trackId") ?: 0L,
                onBack = back,
                onOpenSettings = { navController.navigate(Routes.SETTINGS) },
            )
        }
        // Same trackId argument and the same fallback to 0 as the editor route.
        composable(Routes.RINGTONE, arguments = trackIdArgument) { entry ->
            RingtoneScreen(trackId = entry.arguments?.getLong("trackId") ?: 0L, onBack = back)
        }
        // The ids arrive as one string argument and are passed on unparsed; an absent argument
        // becomes an empty string.
        composable(Routes.BATCH_EDITOR) { entry ->
            BatchEditorScreen(idsArgument = entry.arguments?.getString("ids").orEmpty(), onBack = back)
        }
    }
}
