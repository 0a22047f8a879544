/*
 * Shows an equalizer screen: an on/off switch, one vertical slider per band gain, a wrap-around
 * row of preset chips, and buttons to reset or save the current gains as a custom preset.
 * EqualizerScreen wires an EqualizerViewModel's state flows and actions into
 * EqualizerScreenContent, which holds no state except which dialog is open. Gains are normalized
 * first. The highlighted chip comes from selectedPresetName, which matches those gains against
 * each preset within a small tolerance. Built-in presets get a plain chip. Other presets also get
 * a menu that opens a shared name dialog for renaming, or deletes them directly.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.playback.dsp.EqBands
import com.fenberex.kood.music.player.playback.dsp.EqPreset
import com.fenberex.kood.music.player.playback.dsp.isBuiltInPresetName
import com.fenberex.kood.music.player.playback.dsp.normalizeGains
import com.fenberex.kood.music.player.ui.BackTitleBar
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Length of the slider track once rotated upright; it also sets the height of each band column's
 * slider area.
 */
private val BandSliderLength = 176.dp
/**
 * Cross-axis size of the slider before rotation, so it becomes the visual width of the standing
 * slider.
 */
private val BandSliderThickness = 28.dp

@Composable
fun EqualizerScreen(
    onBack: () -> Unit,
) {
    // The cast requires the application object to be a KoodMusicApplication; any other Application
    // subclass makes it throw ClassCastException.
    val container = (LocalContext.current.applicationContext as KoodMusicApplication).container
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the factory
    // only builds it the first time and state survives recomposition.
    val viewModel: EqualizerViewModel = viewModel(factory = EqualizerViewModel.factory(container))
    val enabled by viewModel.enabled.collectAsState()
    val gains by viewModel.gains.collectAsState()
    val presets by viewModel.presets.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the view model, so collection starts once and restarts only if a different instance
    // arrives. showSnackbar suspends until the snackbar is gone, so messages queue and appear one
    // at a time.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    EqualizerScreenContent(
        enabled = enabled,
        gains = gains,
        presets = presets,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onToggleEnabled = viewModel::setEnabled,
        onBandChange = viewModel::setBandGain,
        onSelectPreset = viewModel::selectPreset,
        onReset = viewModel::reset,
        onSaveAs = viewModel::saveAs,
        onRename = viewModel::rename,
        onDelete = viewModel::delete,
    )
}

/**
 * Stateless apart from dialog visibility: every change is reported through callbacks, and the
 * caller must feed updated enabled, gains and presets back in. The defaults let it render
 * standalone.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EqualizerScreenContent(
    enabled: Boolean,
    gains: List<Float>,
    presets: List<EqPreset>,
    modifier: Modifier = Modifier,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    onBack: () -> Unit = {},
    onToggleEnabled: (Boolean) -> Unit = {},
    onBandChange: (Int, Float) -> Unit = { _, _ -> },
    onSelectPreset: (EqPreset) -> Unit = {},
    onReset: () -> Unit = {},
    onSaveAs: (String) -> Unit = {},
    onRename: (String, String) -> Unit = { _, _ -> },
    onDelete: (String) -> Unit = {},
) {
    val colors = LocalKoodColors.current
    // Recomputed only when the gains list changes. The normalized list drives both the sliders and
    // preset matching, so they always agree.
    val normalizedGains = remember(gains) { gains.normalizeGains() }
    // Null when no preset matches, in which case no chip is highlighted.
    val currentPresetName = remember(normalizedGains, presets) {
        selectedPresetName(normalizedGains, presets)
    }
    var showSaveDialog by remember { mutableStateOf(false) }
    // Holds the name of the custom preset being renamed; a non-null value is what opens the rename
    // dialog.
    var renameTarget by remember { mutableStateOf<String?>(null) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { BackTitleBar("均衡器", "eq", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
        ) {
            EnableRow(enabled = enabled, onToggleEnabled = onToggleEnabled)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 4.dp),
            ) {
                // One slider per normalized gain. The index passed back is the band position, and
                // it must also be valid for EqBands.FREQUENCIES_HZ because bandLabel reads it.
                normalizedGains.forEachIndexed { index, gain ->
                    BandSlider(
                        index = index,
                        gainDb = gain,
                        onGainChange = { onBandChange(index, it) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "预设",
                color = colors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selection is by name, so every chip whose name equals the first matching
                // preset's name is highlighted.
                presets.forEach { preset ->
                    val selected = preset.name == currentPresetName
                    // Built-in names get a plain chip; any other name is treated as custom and
                    // gets the rename/delete menu.
                    if (preset.name.isBuiltInPresetName()) {
                        PresetChip(
                            preset = preset,
                            selected = selected,
                            onClick = { onSelectPreset(preset) },
                        )
                    } else {
                        CustomPresetChip(
                            preset = preset,
                            selected = selected,
                            onClick = { onSelectPreset(preset) },
                            onRename = { renameTarget = preset.name },
                            onDelete = { onDelete(preset.name) },
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onReset,
                    modifier = Modifier.testTag("eq_reset"),
                ) {
                    Text(text = "重置", color = colors.text)
                }
                Spacer(modifier = Modifier.weight(1f))
                // Only opens the save dialog; the save callback fires when the dialog is
                // confirmed.
                Surface(
                    onClick = { showSaveDialog = true },
                    modifier = Modifier.testTag("eq_save_custom"),
                    shape = RoundedCornerShape(16.dp),
                    color = colors.accent,
                ) {
                    Text(
                        text = "另存为自定义",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = colors.background,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }

    // Dialogs are placed outside the Scaffold, since AlertDialog opens in its own window anyway.
    if (showSaveDialog) {
        NameDialog(
            title = "另存为自定义预设",
            initialName = "",
            confirmLabel = "保存",
            fieldTag = "eq_save_name",
            confirmTag = "eq_save_confirm",
            onDismiss = { showSaveDialog = false },
            onConfirm = {
                showSaveDialog = false
                onSaveAs(it)
            },
        )
    }
    // Copied into a local val so it smart-casts to non-null, and so the confirm lambda keeps the
    // original name even after renameTarget is set to null.
    val renameName = renameTarget
    if (renameName != null) {
        NameDialog(
            title = "重命名预设",
            initialName = renameName,
            confirmLabel = "确定",
            fieldTag = "eq_rename_name",
            confirmTag = "eq_rename_confirm",
            onDismiss = { renameTarget = null },
            onConfirm = {
                renameTarget = null
                onRename(renameName, it)
            },
        )
    }
}

/**
 * Switch row whose subtitle switches between an enabled text and a bypass text, depending on
 * enabled.
 */
@Composable
private fun EnableRow(enabled: Boolean, onToggleEnabled: (Boolean) -> Unit) {
    val colors = LocalKoodColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "均衡器开关",
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = if (enabled) "已启用" else "已旁路，原声直通",
                color = colors.text.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
        }
        Switch(
            checked = enabled,
            onCheckedChange = onToggleEnabled,
            modifier = Modifier.testTag("eq_enabled"),
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.background,
                checkedTrackColor = colors.accent,
            ),
        )
    }
}

/**
 * Shows one band as a stacked column: the formatted gain above, the vertical slider, and the
 * frequency label below.
 */
@Composable
private fun BandSlider(
    index: Int,
    gainDb: Float,
    onGainChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalKoodColors.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = formatGainDb(gainDb),
            modifier = Modifier.fillMaxWidth(),
            color = colors.text.copy(alpha = 0.85f),
            fontSize = 8.sp,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
        // Reserves vertical room equal to the rotated track's length, because rotation changes
        // only drawing and input, not the space measured in layout.
        Box(
            modifier = Modifier
                .height(BandSliderLength)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Horizontal slider rotated to stand vertically in the band column.
            Slider(
                value = gainDb,
                onValueChange = onGainChange,
                valueRange = EqBands.MIN_GAIN_DB..EqBands.MAX_GAIN_DB,
                steps = 0,
                modifier = Modifier
                    .height(BandSliderThickness)
                    .requiredWidth(BandSliderLength)
                    .rotate(-90f)
                    .testTag("eq_band_$index"),
                colors = SliderDefaults.colors(
                    thumbColor = colors.accent,
                    activeTrackColor = colors.accent,
                    inactiveTrackColor = colors.surface,
                ),
            )
        }
        Text(
            text = bandLabel(index),
            modifier = Modifier.fillMaxWidth(),
            color = colors.text.copy(alpha = 0.6f),
            fontSize = 8.sp,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Selected chips swap to accent fill with background-colored bold text. The test tag embeds the
 * preset name, so tags stay unique only when names are.
 */
@Composable
private fun PresetChip(
    preset: EqPreset,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalKoodColors.current
    Surface(
        onClick = onClick,
        modifier = Modifier.testTag("eq_preset_${preset.name}"),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) colors.accent else colors.surface,
    ) {
        Text(
            text = preset.name,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (selected) colors.background else colors.text,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/**
 * Each custom chip keeps its own menu-open flag, so opening one menu leaves the others closed.
 */
@Composable
private fun CustomPresetChip(
    preset: EqPreset,
    selected: Boolean,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LocalKoodColors.current
    var menuExpanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        PresetChip(preset = preset, selected = selected, onClick = onClick)
        // The Box wraps both the button and the menu, so the dropdown anchors to the button.
        Box {
            IconButton(
                onClick = { menuExpanded = true },
                modifier = Modifier
                    .height(32.dp)
                    .width(28.dp)
                    .testTag("eq_preset_menu_${preset.name}"),
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "预设操作",
                    tint = colors.text.copy(alpha = 0.7f),
                )
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // Both menu items close the menu before running their action, so it does not stay
                // open over the rename dialog.
                DropdownMenuItem(
                    text = { Text("重命名") },
                    onClick = {
                        menuExpanded = false
                        onRename()
                    },
                    modifier = Modifier.testTag("eq_preset_rename_${preset.name}"),
                )
                DropdownMenuItem(
                    text = { Text("删除") },
                    onClick = {
                        menuExpanded = false
                        onDelete()
                    },
                    modifier = Modifier.testTag("eq_preset_delete_${preset.name}"),
                )
            }
        }
    }
}

/**
 * Text-entry dialog shared by save and rename; only the texts, test tags and callbacks differ.
 */
@Composable
private fun NameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    fieldTag: String,
    confirmTag: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on initialName, so the field resets whenever the dialog is reused with a different
    // starting name.
    var name by remember(initialName) { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("预设名称") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(fieldTag),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name) },
                enabled = name.isNotBlank(),
                modifier = Modifier.testTag(confirmTag),
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
    )
}

/**
 * Returns the name of the first preset whose gain count matches and whose every gain is within
 * 0.05 dB of the given one. For example, gains [3.02, -1.0] match a preset [3.0, -1.0]. A size
 * mismatch skips a preset without comparing values. An empty gains list matches the first preset
 * with no gains, because all() is true on an empty range.
 */
fun selectedPresetName(
    gains: List<Float>,
    presets: List<EqPreset>,
): String? = presets.firstOrNull { preset ->
    preset.gainsDb.size == gains.size &&
        preset.gainsDb.indices.all { index ->
            abs(preset.gainsDb[index].toFloat() - gains[index]) < 0.05f
        }
}?.name

/**
 * Clamps to the EqBands range, then rounds to one decimal through an integer. For example, 3.14
 * becomes 31.4, which rounds to 31 and gives "+3.1 dB". Going through roundToInt also makes -0.04
 * give "0.0 dB", with no minus sign. Only values above zero get a plus sign, and Locale.US keeps
 * the decimal point a dot.
 */
fun formatGainDb(gainDb: Float): String {
    val clamped = gainDb.coerceIn(EqBands.MIN_GAIN_DB, EqBands.MAX_GAIN_DB)
    val rounded = (clamped * 10f).roundToInt() / 10f
    val sign = if (rounded > 0f) "+" else ""
    return String.format(Locale.US, "%s%.1f dB", sign, rounded)
}

/**
 * Throws IndexOutOfBoundsException when index is outside FREQUENCIES_HZ. Frequencies of 1000 Hz
 * and up are shown as whole kHz, so 16000 gives "16 kHz" and 2500 rounds up to "3 kHz". Lower
 * values are rounded to whole Hz, so 62.5 gives "63 Hz".
 */
fun bandLabel(index: Int): String {
    val frequency = EqBands.FREQUENCIES_HZ[index]
    return if (frequency >= 1_000) {
        "${(frequency / 1_000.0).roundToInt()} kHz"
    } else {
        "${frequency.roundToInt()} Hz"
    }
}
