package com.example.playersf2

/**
 * A saved mixer configuration: one TrackState per track.
 */
data class AppState(val tracks: List<TrackState>)

/**
 * sf2FileName is a library file name, or null for an empty track. volume is 0..127.
 */
data class TrackState(
    val index: Int,
    val sf2FileName: String?,
    val presetIndex: Int,
    val volume: Int,
    val isActive: Boolean,
    val instrumentName: String
)
