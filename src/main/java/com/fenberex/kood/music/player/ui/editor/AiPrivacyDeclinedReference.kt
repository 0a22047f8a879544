package com.fenberex.kood.music.player.ui.editor

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to one TagEditorViewModel; any other receiver makes invoke throw
 * ClassCastException.
 */
private class AiPrivacyDeclinedReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        TagEditorViewModel::class.java,
        "onAiPrivacyDeclined",
        "onAiPrivacyDeclined()V",
        0,
    ),
    () -> Unit {
    override fun invoke() = callDeclined()

    private fun callDeclined() {
        (receiver as TagEditorViewModel).onAiPrivacyDeclined()
    }
}
