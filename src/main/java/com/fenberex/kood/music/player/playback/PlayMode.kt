package com.fenberex.kood.music.player.playback

/** Four playback modes the user can cycle through (sequential → loop-all → loop-one → shuffle). */
enum class PlayMode { SEQUENTIAL, LOOP_ALL, LOOP_ONE, SHUFFLE }
