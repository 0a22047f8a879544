package com.fenberex.kood.music.player.ui.settings

/**
 * No-op action.
 */
internal fun SettingsScreenEmptyAction() {}
