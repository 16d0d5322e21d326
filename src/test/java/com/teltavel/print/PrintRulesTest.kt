/*
 * Checks which printer addresses the policy allows, why a TCP send gets refused, and how the
 * built-in printer moves a job from its first route to its module. The fake routes answer fixed
 * results and count their sends. The fixture's lambdas hold the learned flag, choose which
 * first-route errors let the module try, and count drawer kicks.
 */
package com.teltavel.print

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintRulesTest {
    @Test
    fun `only store-network IPv4 literals pass the app's policy, and a refused send says why`() {
        val store = PrinterAddressPolicy(false)
        assertTrue(store.allows("192.168.1.50") && store.allows("100.64.0.7"))
        for (host in listOf("8.8.8.8", "127.0.0.1", "printer.local", "192.168.1.256")) assertFalse(host, store.allows(host))
        assertTrue(PrinterAddressPolicy(true).allows("printer.local"))

        // Port 0 takes a free loopback port, and use closes the socket straight away, so nothing
        // listens there and a connect to it is refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Under the store policy the answer is the policy's own message, not a connection error.
        assertEquals(
            SendResult(false, "The printer address 127.0.0.1 is not on this store's network"),
            TcpPrinterTransport(store).send("127.0.0.1", closed, byteArrayOf(1)),
        )
        // The widened policy lets loopback through, so the real connect runs and is refused.
        val refused = TcpPrinterTransport(PrinterAddressPolicy(true)).send("127.0.0.1", closed, byteArrayOf(1))
        assertFalse(refused.ok)
        assertTrue(refused.error!!, refused.error!!.contains("refused the connection"))
    }

    private class Route(override val label: String, var present: Boolean, val answer: SendResult) : BuiltInRoute {
        var sent = 0
        override fun present() = present
        override fun status() = "$label is off"
        override fun requestAccess() = true
        override fun send(host: String, port: Int, data: ByteArray) = answer.also { sent++ }
    }

    private class C20(landiError: String, moduleOk: Boolean = true) {
        val landi = Route("LANDI", true, SendResult(false, landiError))
        val module = Route("module", true, SendResult(moduleOk, if (moduleOk) null else "unplugged"))
        var learned = false
        var drawers = 0
        val printer = C20BuiltIn(landi, module, { learned }, { learned = true }, { it?.contains("Out of paper") == true },
            { drawers++; SendResult(true) })
    }

    @Test
    fun `the C20 falls back to its module, learns it and passes the drawer kick on`() {
        val c20 = C20("Out of paper - load a new roll")
        // The out-of-paper error passes the predicate, so the module takes the job. The route is
        // then learned, and the drawer lambda runs once.
        assertEquals(SendResult(true), c20.printer.send(RoutingTransport.BUILTIN, 9100, EscPos.drawerKick()))
        assertTrue(c20.learned)
        assertEquals(1, c20.drawers)
        // Learned: the next job goes to the module alone.
        assertEquals(SendResult(true), c20.printer.send(RoutingTransport.BUILTIN, 9100, byteArrayOf(0x0A)))
        // Once the route is learned, the second job skips the first route: that route saw one send
        // and the module saw two. The line feed is not a drawer kick.
        assertEquals(listOf(1, 2, 1), listOf(c20.landi.sent, c20.module.sent, c20.drawers))
        assertEquals("C20 print module (USB)", c20.printer.label)
    }

    @Test
    fun `the C20 keeps LANDI's answer unless the module may print, and gives both failures`() {
        val cover = C20("The printer cover is open - close it")
        assertEquals(SendResult(false, "The printer cover is open - close it"), cover.printer.send("builtin", 9100, byteArrayOf()))
        // A cover-open error fails the predicate, so the module is never tried.
        assertEquals(0, cover.module.sent)

        val both = C20("Out of paper", moduleOk = false)
        assertEquals(SendResult(false, "Out of paper; this C20's USB print module: unplugged"), both.printer.send("builtin", 9100, byteArrayOf()))
        assertFalse(both.learned)

        // Without LANDI, its status is the failure that the module takes over from.
        val absent = C20("unused").apply { landi.present = false }
        // The status text fails the out-of-paper predicate. The module works but is left untried,
        // and the status comes back as the failure.
        assertEquals(SendResult(false, "LANDI is off"), absent.printer.send("builtin", 9100, byteArrayOf()))
    }
}
