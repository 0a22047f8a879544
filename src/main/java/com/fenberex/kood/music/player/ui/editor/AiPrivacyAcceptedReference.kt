package com.fenberex.kood.music.player.ui.editor

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to one TagEditorViewModel; any other receiver makes invoke throw
 * ClassCastException.
 */
private class AiPrivacyAcceptedReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        TagEditorViewModel::class.java,
        "onAiPrivacyAccepted",
        "onAiPrivacyAccepted()V",
        0,
    ),
    () -> Unit {
    override fun invoke() = callAccepted()

    private fun callAccepted() {
        (receiver as TagEditorViewModel).onAiPrivacyAccepted()
    }
}
