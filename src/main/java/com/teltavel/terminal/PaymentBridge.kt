package com.teltavel.terminal

import com.teltavel.core.Hints

/**
 * The card payment this device offers the page: a sale on its own, on-device card terminal, when
 * the build has one. Both answers are worked out from the constructor's inputs on every call.
 */
class PaymentBridge(
    /** The on-device terminal's name; null when this build has none. */
    private val onDeviceTerminal: String?,
    /** Whether that terminal can take a sale now. */
    private val ready: () -> Boolean,
    /** The request key of the sale the terminal is running, null when it runs none. */
    private val saleInProgress: () -> String?,
    /** Hands a sale to the terminal; true when it took it. */
    private val launch: (requestKey: String) -> Boolean,
    /** Gets each hint in [Hints.ALL] that a sale start gives. */
    private val publishHint: (String) -> Unit,
) {
    /** How this device takes card payments; sent lowercase. */
    enum class Mode { NONE, ON_DEVICE }

    data class Capabilities(val mode: Mode, val onDeviceAvailable: Boolean, val reason: String?)

    sealed class StartResult {
        object Started : StartResult() {
            override fun toString() = "Started"
        }
        data class Refused(val code: String, val reason: String) : StartResult()
    }

    // A throw from `ready` reads as not ready.
    fun capabilities(): Capabilities = when {
        onDeviceTerminal == null -> Capabilities(Mode.NONE, false, NO_TERMINAL)
        !runCatching { ready() }.getOrDefault(false) ->
            Capabilities(Mode.ON_DEVICE, false, "The card terminal $onDeviceTerminal is not ready")
        else -> Capabilities(Mode.ON_DEVICE, true, null)
    }

    /**
     * Starts a sale under [requestKey]. The sale the terminal already runs under the same key counts
     * as started, so a page that asks twice does not start two sales.
     */
    fun start(requestKey: String): StartResult {
        val result = when {
            requestKey.isBlank() -> StartResult.Refused("args", "Bad argument: requestKey is empty")
            else -> capabilities().let { caps ->
                val running = runCatching { saleInProgress() }.getOrNull()
                when {
                    !caps.onDeviceAvailable -> StartResult.Refused("unavailable", caps.reason ?: NO_TERMINAL)
                    running == requestKey -> StartResult.Started
                    running != null -> StartResult.Refused("busy", "Another sale is running on the card terminal")
                    runCatching { launch(requestKey) }.getOrDefault(false) -> StartResult.Started
                    else -> StartResult.Refused("failed", "The card terminal did not take the sale")
                }
            }
        }
        publishHint(if (result is StartResult.Started) Hints.PAYMENT_STARTED else Hints.PAYMENT_REFUSED)
        return result
    }

    private companion object {
        const val NO_TERMINAL = "This device has no card terminal of its own"
    }
}
