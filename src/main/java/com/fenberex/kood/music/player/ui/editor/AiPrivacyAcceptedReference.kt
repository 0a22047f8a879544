/*
 * Wraps a receiver held as `Any` in a no-argument callback; invoking it casts the receiver to
 * `TagEditorViewModel` and calls `onAiPrivacyAccepted`.
 */
package com.fenberex.kood.music.player.ui.editor

private class AiPrivacyAcceptedReference(private val receiver: Any) :
    () -> Unit {
    override fun invoke() = callAccepted()

    private fun callAccepted() {
        (receiver as TagEditorViewModel).onAiPrivacyAccepted()
    }
}
