package com.fenberex.kood.music.player.playback.dsp

/** Fixed curves offered before the custom presets; they are never stored. */
object BuiltInEqPresets {
    val ALL: List<EqPreset> = listOf(
        EqPreset("平坦", zeroGains()),
        EqPreset("低音增强", listOf(6f, 5f, 4f, 2f, 0f, 0f, 0f, 0f, 0f, 0f)),
        EqPreset("高音增强", listOf(0f, 0f, 0f, 0f, 0f, 0f, 2f, 4f, 5f, 6f)),
        EqPreset("人声", listOf(-3f, -2f, -1f, 1f, 3f, 4f, 3f, 1f, 0f, -1f)),
        EqPreset("流行", listOf(-1f, 1f, 3f, 4f, 3f, 0f, -1f, -1f, 1f, 2f)),
        EqPreset("摇滚", listOf(5f, 3f, 1f, -1f, -2f, -1f, 1f, 3f, 4f, 5f)),
        EqPreset("古典", listOf(4f, 3f, 2f, 1f, -1f, -1f, 0f, 2f, 3f, 4f)),
        EqPreset("爵士", listOf(3f, 2f, 1f, 2f, -1f, -1f, 0f, 1f, 2f, 3f)),
    )
}

fun isBuiltInPresetName(name: String): Boolean = BuiltInEqPresets.ALL.any { it.name == name }

@JvmName("isBuiltInPresetNameOf")
fun String.isBuiltInPresetName(): Boolean = isBuiltInPresetName(this)

/** A custom preset with the same name is replaced where it stands; otherwise one is appended. */
fun saveAsPreset(current: List<EqPreset>, name: String, gains: List<Float>): List<EqPreset> {
    val preset = EqPreset(name, gains.normalizeGains())
    return if (current.any { it.name == name }) {
        current.map { if (it.name == name) preset else it }
    } else {
        current + preset
    }
}

/** Keeps the gains and the position; an unknown old name leaves the list as it is. */
fun renamePreset(current: List<EqPreset>, old: String, new: String): List<EqPreset> =
    current.map { if (it.name == old) it.copy(name = new) else it }

fun deletePreset(current: List<EqPreset>, name: String): List<EqPreset> =
    current.filterNot { it.name == name }
