/*
 * Checks when the payment bridge starts a sale. The bridge gets the terminal name (null for none),
 * a readiness check, the key of the running sale and a launcher that reports success. Each start
 * in these tests publishes exactly one started or refused hint.
 */
package com.teltavel.terminal

import com.teltavel.core.Hints
import com.teltavel.terminal.PaymentBridge.Mode
import com.teltavel.terminal.PaymentBridge.StartResult
import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentBridgeTest {
    private val hints = mutableListOf<String>()

    @Test
    fun `the app's bridge has no on-device terminal and refuses sales with a reason`() {
        val bridge = PaymentBridge(null, { false }, { null }, { false }, publishHint = { hints += it })
        val none = "This device has no card terminal of its own"
        assertEquals(PaymentBridge.Capabilities(Mode.NONE, false, none), bridge.capabilities())
        assertEquals(StartResult.Refused("unavailable", none), bridge.start("sale-1"))
        // The empty key is refused as args even though there is no terminal, so the key is checked
        // before the terminal.
        assertEquals("args", (bridge.start("") as StartResult.Refused).code)
        assertEquals(listOf(Hints.PAYMENT_REFUSED, Hints.PAYMENT_REFUSED), hints)
    }

    @Test
    fun `an on-device terminal starts a sale once and refuses while not ready, busy or failing`() {
        var ready = false
        var running: String? = null
        var takes = true
        val launched = mutableListOf<String>()
        // The fake launcher records each key it is given. When it takes the sale, that key becomes
        // the running one.
        val bridge = PaymentBridge("T1", { ready }, { running }, { key ->
            launched += key; if (takes) running = key; takes
        }, publishHint = { hints += it })

        assertEquals(PaymentBridge.Capabilities(Mode.ON_DEVICE, false, "The card terminal T1 is not ready"), bridge.capabilities())
        assertEquals("unavailable", (bridge.start("a") as StartResult.Refused).code)
        ready = true
        assertEquals(StartResult.Started, bridge.start("a"))
        // Repeating the key of the running sale answers Started again without relaunching, as the
        // launched list below confirms.
        assertEquals(StartResult.Started, bridge.start("a"))
        assertEquals("busy", (bridge.start("b") as StartResult.Refused).code)
        running = null
        takes = false
        // With nothing running and the launcher declining, the start is refused as failed.
        assertEquals("failed", (bridge.start("c") as StartResult.Refused).code)
        assertEquals(listOf("a", "c"), launched)
        assertEquals(
            listOf(Hints.PAYMENT_REFUSED, Hints.PAYMENT_STARTED, Hints.PAYMENT_STARTED, Hints.PAYMENT_REFUSED, Hints.PAYMENT_REFUSED),
            hints,
        )
    }
}
