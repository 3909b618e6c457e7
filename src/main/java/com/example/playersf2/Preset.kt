package com.example.playersf2

/**
 * One instrument of a library file: its position in the file's preset list, and its name.
 */
data class Preset(val index: Int, val name: String)
