/*
 * Lists the five orders a song list can be sorted in.
 */
package com.fenberex.kood.music.player.ui.home

enum class SongSort { TITLE, ARTIST, ALBUM, DURATION, ADDED_AT }
