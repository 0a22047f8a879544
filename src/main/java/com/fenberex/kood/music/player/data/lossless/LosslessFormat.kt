/*
 * Lossless target formats a conversion can request; only one exists.
 */
package com.fenberex.kood.music.player.data.lossless

enum class LosslessFormat { ALAC }
