package com.fenberex.kood.music.player.data.scan

/** What [LibraryScanner.scan] reports while it walks the picked folder. */
sealed interface ScanProgress {

    /** No scan has run yet; the settings screen starts here. */
    data object Idle : ScanProgress

    data class Scanning(val done: Int, val total: Int) : ScanProgress

    data class Done(val inserted: Int, val updated: Int, val unplayable: Int) : ScanProgress

    data class Error(val message: String) : ScanProgress
}
