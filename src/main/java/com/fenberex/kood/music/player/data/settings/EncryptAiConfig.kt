/*
 * Passes the AI config string to KeystoreCrypto.encrypt and returns that call's result unchanged.
 */
package com.fenberex.kood.music.player.data.settings

suspend fun encryptAiConfig(value: String) = KeystoreCrypto.encrypt(value)
