/*
 * Clears the handle reference when a drag ends. Later updates then move nothing until a new handle
 * is picked.
 */
package com.fenberex.kood.music.player.ui.ringtone

import kotlin.jvm.internal.Ref

internal class WaveformDragEndClear(
    private val handle: Ref.ObjectRef<DragHandle?>
) : () -> Unit {
    operator override fun invoke() {
        handle.element = null
    }
}
