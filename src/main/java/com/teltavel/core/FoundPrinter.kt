package com.teltavel.core

/**
 * A printer found by a discovery scan.
 */
data class FoundPrinter(
    val ip: String,
    val port: Int,
    /** Printer-reported model/name. Free text off the network, so it should
     *  only be shown through [shownName]. */
    val name: String? = null,
) {
    /**
     * [name] with control characters removed, trimmed and cut to 60
     * characters; null when nothing is left.
     */
    fun shownName(): String? =
        name
            ?.filterNot { it.isISOControl() }
            ?.trim()
            ?.take(60)
            ?.ifEmpty { null }
}
