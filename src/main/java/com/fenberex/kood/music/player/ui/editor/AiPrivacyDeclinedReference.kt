/*
 * Wraps a receiver held as `Any` in a no-argument callback; invoking it casts the receiver to
 * `TagEditorViewModel` and calls `onAiPrivacyDeclined`.
 */
package com.fenberex.kood.music.player.ui.editor

private class AiPrivacyDeclinedReference(private val receiver: Any) :
    () -> Unit {
    override fun invoke() = callDeclined()

    private fun callDeclined() {
        (receiver as TagEditorViewModel).onAiPrivacyDeclined()
    }
}
