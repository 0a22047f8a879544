package com.fenberex.kood.music.player

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.fenberex.kood.music.player.data.scan.CoverCache
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import java.io.File

/**
 * A single top-level delegate keeps one DataStore per file; two instances on the same "settings"
 * file would fail at runtime.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "settings")

/**
 * 手动依赖容器
 */
class AppContainer(private val context: Context) {
    val settings by lazy { SettingsRepository(context.settingsDataStore) }
    // Coil's disk cache uses a "coil" subfolder of this directory.
    val coverCacheDir: File by lazy { File(context.filesDir, "covers") }
    val coverCache: CoverCache by lazy { CoverCache(coverCacheDir) }
}
