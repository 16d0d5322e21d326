package com.teltavel.app

/**
 * The customer display as the app last saw it: whether one is attached, whether its WebView
 * runs under its own profile, and its size in pixels. The defaults mean no display.
 */
data class CfdStatus(
    val attached: Boolean = false,
    val isolated: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
)
