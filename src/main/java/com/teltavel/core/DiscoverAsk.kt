package com.teltavel.core

import kotlinx.serialization.Serializable

/**
 * A printer discovery sweep request.
 *
 * `id` identifies the sweep. `port`/`timeout_ms` are the scan parameters,
 * usually left at their defaults.
 */
@Serializable
data class DiscoverAsk(
    val id: String,
    val port: Int = 9100,
    val timeout_ms: Int = 1000,
)
