package com.teltavel.core

import java.util.concurrent.CopyOnWriteArrayList

/** The hint names that are published to the page. */
object Hints {
    const val DISPLAY_ATTACHED = "display.attached"
    const val DISPLAY_LOST = "display.lost"
    const val PAYMENT_STARTED = "payment.started"
    const val PAYMENT_REFUSED = "payment.refused"

    val ALL = setOf(DISPLAY_ATTACHED, DISPLAY_LOST, PAYMENT_STARTED, PAYMENT_REFUSED)
}

/** Hands each published hint to every subscriber; a throwing subscriber doesn't stop the rest. */
class HintBus {
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun publish(type: String) {
        for (l in listeners) runCatching { l(type) }
    }

    /** Returns the unsubscriber. */
    fun subscribe(listener: (String) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }
}

/** A token bucket: [capacity] requests at once, refilled at [refillPerSecond]. */
class RateLimiter(
    private val capacity: Int,
    private val refillPerSecond: Double,
    private val nanos: () -> Long = System::nanoTime,
) {
    private var tokens = capacity.toDouble()
    private var last = nanos()

    @Synchronized
    fun tryAcquire(): Boolean {
        val now = nanos()
        tokens = minOf(capacity.toDouble(), tokens + (now - last) / 1e9 * refillPerSecond)
        last = now
        if (tokens < 1.0) return false
        tokens -= 1.0
        return true
    }
}
