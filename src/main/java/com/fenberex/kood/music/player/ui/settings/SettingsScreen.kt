package com.fenberex.kood.music.player.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import com.fenberex.kood.music.player.ui.theme.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设置页。States are handed down unread, so only the list items that read them recompose.
 */
@Composable
fun SettingsScreen(
    settings: SettingsRepository,
    onBack: () -> Unit,
    onOpenEqualizer: () -> Unit,
) {
    val context = LocalContext.current
    val container = (context.applicationContext as KoodMusicApplication).container
    val viewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.factory(container))
    // Toasts and snackbars follow IO work in this scope, so it names the main thread outright.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val snackbarHostState = remember { SnackbarHostState() }
    val showClearConfirmation = remember { mutableStateOf(false) }
    val showBackgroundGuide = remember { GuideShownState() }
    // The guide matters only while the system may stop the app in the background.
    val backgroundVisible = remember {
        val power = context.getSystemService(PowerManager::class.java)
        mutableStateOf(power?.isIgnoringBatteryOptimizations(context.packageName) != true)
    }
    // The picked tree's permission is kept across restarts, then the folder is stored and scanned.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            scope.launch {
                settings.setMusicTreeUri(uri.toString())
                viewModel.rescan()
            }
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = LocalKoodColors.current.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("settings_list"),
            content = SettingsLazyColumnContent(
                onBack = onBack,
                themeMode = settings.themeMode.collectAsState(initial = ThemeMode.DARK_DYNAMIC),
                lyricsFontSize = settings.lyricsFontSize.collectAsState(initial = 18),
                scope = scope,
                settings = settings,
                viewModel = viewModel,
                musicTreeUri = settings.musicTreeUri.collectAsState(initial = null),
                songCount = viewModel.songCount.collectAsState(),
                scanProgress = viewModel.scanProgress.collectAsState(),
                excludeShortSeconds = settings.excludeShortSeconds.collectAsState(initial = 0),
                folderPicker = folderPicker,
                onOpenEqualizer = onOpenEqualizer,
                currentTrack = viewModel.currentTrack.collectAsState(),
                cacheSizeBytes = viewModel.cacheSizeBytes.collectAsState(),
                showClearConfirmation = showClearConfirmation,
                defaultPlayMode = settings.defaultPlayMode.collectAsState(initial = PlayMode.SEQUENTIAL),
                smartShuffleEnabled = settings.smartShuffleEnabled.collectAsState(initial = false),
                pauseOnHeadsetUnplug = settings.pauseOnHeadsetUnplug.collectAsState(initial = true),
                pauseOnBluetoothDisconnect = settings.pauseOnBluetoothDisconnect.collectAsState(initial = true),
                snackbarHostState = snackbarHostState,
                showBackgroundGuide = showBackgroundGuide,
                backgroundVisible = backgroundVisible,
                backgroundAcknowledged = settings.backgroundGuideAcknowledged.collectAsState(initial = null),
                context = context,
            ),
        )
    }

    if (showClearConfirmation.value) {
        val dismiss = ClearConfirmationDismissAction(showClearConfirmation)
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("清理无损缓存") },
            text = { Text("将删除已转换的无损缓存文件，之后播放时会重新转换。") },
            confirmButton = {
                TextButton(
                    onClick = ClearCacheAction(scope, showClearConfirmation, viewModel, context),
                    modifier = Modifier.testTag("clear_cache_confirm"),
                ) { Text("清理") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("取消") } },
        )
    }

    if (showBackgroundGuide.value) {
        val dismiss = DismissBackgroundGuide(showBackgroundGuide)
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("后台运行指引") },
            text = {
                Text("1. 打开应用设置\n2. 在“电池”中选择“不受限制”\n3. 允许自启动与后台活动\n完成后回到这里点“我已设置”。")
            },
            confirmButton = {
                TextButton(onClick = { openApplicationSettings(context) }) { Text("打开应用设置") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("关闭") } },
        )
    }
}

/** 打开系统里本应用的详情页（电池、自启动等设置都在那里）。 */
internal fun openApplicationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Some systems have no such page; then nothing opens.
    runCatching { context.startActivity(intent) }
}
