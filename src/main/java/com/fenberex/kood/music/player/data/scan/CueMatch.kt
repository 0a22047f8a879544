package com.fenberex.kood.music.player.data.scan

/** A CUE sheet beside an audio file; [file] is its FILE entry when the sheet was already parsed. */
data class CueCandidate(
    val displayName: String,
    val file: String?,
)

/**
 * Picks the sheet for [audioDisplayName] and returns its index in [candidates], or null. A sheet
 * with the same base name wins, then one whose FILE entry names the audio file, then the only sheet
 * when the folder holds only one audio file.
 */
fun cueMatch(
    audioDisplayName: String,
    candidates: List<CueCandidate>,
    audioFileCount: Int,
): Int? {
    val audioBase = audioDisplayName.substringBeforeLast('.', audioDisplayName)
    candidates.indexOfFirst { candidate ->
        candidate.displayName.substringBeforeLast('.', candidate.displayName).equals(audioBase, ignoreCase = true)
    }.takeIf { it >= 0 }?.let { return it }
    candidates.indexOfFirst { candidate ->
        candidate.file?.equals(audioDisplayName, ignoreCase = true) == true
    }.takeIf { it >= 0 }?.let { return it }
    return if (audioFileCount == 1 && candidates.size == 1) 0 else null
}
