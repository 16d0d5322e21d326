package com.teltavel.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** What the device reports when it asks for activation. */
data class ActivationReport(
    val manufacturer: String,
    val model: String,
    val appVersion: String,
    val displays: Int,
    val customerDisplayConnected: Boolean,
)

/** The API's activation: the device ticket and what the server decided for this device. */
data class Activation(
    val ticket: String,
    val expiresIn: Long,
    val checkoutMode: String?,
    val profile: String?,
    val cardTerminal: String?,
    val diagnostics: List<String>,
    val grantedAtSeconds: Long,
) {
    val expiresAtSeconds: Long get() = grantedAtSeconds + expiresIn
}

/**
 * Reports the device to the API with the stored pairing, keeps the activation and hands its
 * ticket to subscribers. A 401 calls [onInvalidated].
 */
class DeviceActivation(
    private val api: DeviceApi,
    private val deviceUuid: () -> String,
    private val token: () -> String?,
    private val onInvalidated: () -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    @Volatile private var kept: Activation? = null
    @Volatile private var failures = 0
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun activate(report: ActivationReport): ApiResult<Activation> {
        val t = token() ?: return ApiResult.NotPaired
        val result = api.activate(deviceUuid(), t, report, clock() / 1000)
        when (result) {
            is ApiResult.Ok -> {
                kept = result.value
                failures = 0
                for (l in listeners) runCatching { l(result.value.ticket) }
            }
            ApiResult.NotPaired -> {
                kept = null
                failures = 0
                onInvalidated()
            }
            else -> failures++
        }
        return result
    }

    /** The kept activation while it is unexpired. */
    fun current(): Activation? = kept?.takeIf { clock() / 1000 < it.expiresAtSeconds }

    /** Renews at four fifths of the ticket's life; after failures, backs off from 15 s to 15 min. */
    fun nextDelayMs(): Long {
        if (failures > 0) return minOf(MAX_BACKOFF_MS, RETRY_MS shl minOf(failures - 1, 10))
        val a = current() ?: return RETRY_MS
        val left = a.expiresAtSeconds * 1000 - clock()
        return maxOf(RETRY_MS, minOf(left, a.expiresIn * 1000 * 4 / 5))
    }

    /** Returns the unsubscriber. */
    fun subscribe(listener: (String) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    companion object {
        const val RETRY_MS = 15_000L
        const val MAX_BACKOFF_MS = 15 * 60_000L

        /** A device ticket's shape. */
        val TICKET = Regex("^[A-Za-z0-9_\\-.]{16,512}$")

        private const val LABEL_CHARS = 60
        private const val MAX_LINES = 20

        /** A ticket of [TICKET]'s shape; else it throws. */
        fun ticketOf(element: JsonElement?): String {
            val t = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
            require(t != null && TICKET.matches(t)) { "bad ticket" }
            return t
        }

        /** A short text, or null. */
        fun label(element: JsonElement?): String? =
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.filterNot { it.isISOControl() }?.trim()?.take(LABEL_CHARS)?.ifEmpty { null }

        /** A list of short texts. */
        fun lines(element: JsonElement?): List<String> =
            (element as? JsonArray)?.mapNotNull(::label)?.take(MAX_LINES) ?: emptyList()
    }
}
