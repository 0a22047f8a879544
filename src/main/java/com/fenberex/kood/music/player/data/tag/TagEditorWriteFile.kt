/*
 * Writes the rollback file back over the URI, capturing any error in a Result.
 */
package com.fenberex.kood.music.player.data.tag

import android.net.Uri

import java.io.File

private suspend fun TagEditor.writeFileResult(
    uri: Uri?,
    rollback: File,
): Result<Unit> = runCatching<Unit> { access.writeFrom(uri!!, rollback) }
