package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.repository.LibraryRepository
import com.fenberex.kood.music.player.data.repository.QueueRepository
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first

/**
 * Rebuilds the last queue (items + plan), or — when nothing was saved — just the user's default play
 * mode.
 */
internal suspend fun PlaybackConnection.loadRestoredPlayback(
    queueRepository: QueueRepository,
    settingsRepository: SettingsRepository,
    libraryRepository: LibraryRepository,
): PlaybackConnection.RestoredPlayback {
    val ids = queueRepository.loadQueue()
    val stateEntity = queueRepository.loadState()
    // Saved ids with no state, or a saved current track with no ids, still go through planning; the
    // row seeded on creation holds neither, so it counts as nothing saved.
    if (ids.isEmpty() && stateEntity?.currentTrackId == null) {
        // Nothing to restore — still apply the user's preferred default play mode.
        return PlaybackConnection.RestoredPlayback(
            tracks = emptyList(),
            items = emptyList(),
            plan = null,
            fallbackMode = settingsRepository.defaultPlayMode.first(),
        )
    }
    val byId = libraryRepository.all().associateBy { it.id }
    // Ids missing from the library or not queueable are dropped, so getValue below can't throw.
    val validIds = ids.filter { byId[it]?.isQueueable() == true }
    val tracks = validIds.map { byId.getValue(it) }
    // Planning uses the filtered ids, not the saved ones.
    val plan = RestorePlanner.plan(validIds, stateEntity)
    return PlaybackConnection.RestoredPlayback(
        tracks = tracks,
        items = tracks.map { mediaItemFactory.fromTrack(it) },
        plan = plan,
        fallbackMode = plan.playMode,
    )
}
