package com.teltavel.core

import java.net.URI

/** A web origin: scheme, host and port (-1 for the scheme's default). */
data class Origin(val scheme: String, val host: String, val port: Int) {

    /** The origin as WebView's allowed-origin rules take it: "https://host" or "https://host:port". */
    override fun toString(): String = if (port == -1) "$scheme://$host" else "$scheme://$host:$port"

    companion object {
        /** The origin of an http(s) URL with a host, else null. */
        fun parse(url: String?): Origin? {
            val uri = runCatching { URI(url ?: return null) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
            val default = if (scheme == "https") 443 else 80
            return Origin(scheme, host, if (uri.port == default) -1 else uri.port)
        }
    }
}

/** The origins that get Chain29Native. */
class OriginPolicy(val bridgeOrigins: List<Origin>) {

    /** An exact match against [bridgeOrigins]; null is refused. */
    fun isBridgeOrigin(origin: String?): Boolean =
        origin != null && bridgeOrigins.any { it.toString() == origin }

    companion object {
        /** The start URL's origin, and the debug origin when one is set. */
        fun forFlavor(flavor: Flavor, startOrigin: String, debugOrigin: String?): OriginPolicy =
            OriginPolicy(
                listOfNotNull(
                    requireNotNull(Origin.parse(startOrigin)) { "bad start origin for ${flavor.id}" },
                    debugOrigin?.takeIf { it.isNotBlank() }?.let(Origin::parse),
                ).distinct(),
            )
    }
}

/** The customer screen's page: its start URL, and the one origin it may load and bridge from. */
class CustomerDisplayPolicy(val startUrl: String, allowCleartext: Boolean) {
    val origin: Origin = requireNotNull(Origin.parse(startUrl)) { "bad customer display url" }

    init {
        require(origin.scheme == "https" || allowCleartext) { "the customer display must be https" }
    }

    val bridgePolicy = OriginPolicy(listOf(origin))

    /** A URL on [origin]. */
    fun allows(url: String): Boolean = Origin.parse(url) == origin
}
