/*
 * Bridges a controller future to a coroutine: when run, it reads the future's result and resumes
 * the continuation with the connected controller or with the failure.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class AwaitControllerRunnable(
    private val continuation: CancellableContinuation<MediaController>,
    private val future: ListenableFuture<MediaController>,
) : Runnable {
    override fun run() {
        // An ExecutionException is unwrapped to its cause so the waiting caller sees the real
        // error; it is kept whole when it has no cause.
        runCatching { future.get() }
            .onSuccess { continuation.resume(it) }
            .onFailure { error ->
                continuation.resumeWithException(
                    if (error is ExecutionException) error.cause ?: error else error,
                )
            }
    }
}
