package com.teltavel.core

/**
 * The result of a claim: the claimed jobs plus the settings the server hands back with them.
 */
data class Claimed(
    /** The claimed jobs to resolve, print, and complete. */
    val jobs: List<ClaimedJob>,
    /** Adopted next poll interval. */
    val pollSeconds: Int,
    /** Optional discovery request; null when none was sent. */
    val discover: DiscoverAsk? = null,
    /** Optional list of USB printers; null when none was sent. */
    val usbPrinters: List<String>? = null,
)
