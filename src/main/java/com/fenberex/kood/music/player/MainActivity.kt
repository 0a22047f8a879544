/*
 * Hosts the Compose UI, re-theming it whenever the stored theme mode changes and passing the same
 * settings repository into navigation.
 */
package com.fenberex.kood.music.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.fenberex.kood.music.player.ui.NavigationRoot
import com.fenberex.kood.music.player.ui.theme.KoodTheme
import com.fenberex.kood.music.player.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on the Application having created the container in its onCreate.
        val settings = (application as KoodMusicApplication).container.settings

        setContent {
            // DARK_DYNAMIC is shown until the settings flow emits its first value.
            val themeMode by settings.themeMode.collectAsState(initial = ThemeMode.DARK_DYNAMIC)
            KoodTheme(themeMode) {
                NavigationRoot(settings = settings)
            }
        }
    }
}
