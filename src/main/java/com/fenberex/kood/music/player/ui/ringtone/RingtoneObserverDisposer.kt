/*
 * Acts as a DisposableEffect result. Disposing it detaches the given observer from the owner's
 * lifecycle, so the observer stops receiving lifecycle events.
 */
package com.fenberex.kood.music.player.ui.ringtone

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RingtoneObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
