package com.fenberex.kood.music.player.playback.dsp

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Visible only within this file; gains here map to EqPreset.gainsDb by position.
 */
@Serializable
private data class StoredPreset(
    val name: String,
    val gains: List<Float>,
)

/** The custom presets as a JSON list, in display order. */
fun encodeCustomPresets(presets: List<EqPreset>): String = Json.encodeToString(
    ListSerializer(StoredPreset.serializer()),
    presets.map { StoredPreset(it.name, it.gainsDb) },
)

/** Reverses [encodeCustomPresets]. Null or unreadable text gives no presets. */
fun decodeCustomPresets(stored: String?): List<EqPreset> {
    if (stored == null) return emptyList()
    return runCatching { Json.decodeFromString(ListSerializer(StoredPreset.serializer()), stored) }
        .getOrDefault(emptyList())
        .map { EqPreset(it.name, it.gains) }
}
