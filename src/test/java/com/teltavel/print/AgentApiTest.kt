/*
 * Runs PrintAgent through a real DeviceApi against the ApiStandIn HTTP server on a free port, with
 * Store fixing the device id and token. In one test the server asks for a printer search, and the
 * test checks what the agent reports. In the other a kiosk is linked, and its claim and result go
 * through KioskEndpoint.
 */
package com.teltavel.print

import com.teltavel.core.ApiResult
import com.teltavel.core.DeviceApi
import com.teltavel.core.DeviceStore
import com.teltavel.core.Flavor
import com.teltavel.core.FoundPrinter
import com.teltavel.stubs.api.ApiStandIn
import java.io.File
import java.net.InetAddress
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The agent against the API stand-in: the server asks for a printer search; a kiosk claims as itself. */
class AgentApiTest {
    @get:Rule val tmp = TemporaryFolder()

    private val server = ApiStandIn(port = 0).start()
    private val api = DeviceApi("https://app.vendor.example:${server.boundPort}")

    @After
    fun stop() = server.stop()

    private class Store(val id: String, val token: String) : DeviceStore {
        override fun token() = token
        override fun deviceUuid() = id
        override fun clearPairing() {}
    }

    @Test
    fun `a discovery ask is answered with the printers found on the store network`() {
        server.addPairCode("ABCD2345")
        val pairing = (api.pair("ABCD2345", "dev-1", Flavor.POS, "Till", null, "1.0.0") as ApiResult.Ok).value
        val scanner = PrinterScanner(
            localNets = { listOf(PrinterScanner.LocalNet(InetAddress.getByName("192.168.77.2") as java.net.Inet4Address, 24)) },
            probe = { host, _, _ -> host == "192.168.77.50" },
            announced = { listOf(FoundPrinter("192.168.77.50", 9100, "Kitchen")) },
        )
        // The transport succeeds for anything; no job is queued here.
        val agent = PrintAgent(api, Store("dev-1", pairing.deviceToken), FileJournal(File(tmp.root, "j.log")),
            { _, _, _ -> SendResult(true) }, scanner = scanner)
        server.queueDiscovery(port = 9100)

        // runOnce answers the discovery ask in the same round.
        assertEquals(PrintAgent.State.RUNNING, agent.runOnce().state)
        val found = server.discoveries.single().found.single().jsonObject
        assertEquals("192.168.77.50", found["ip"]!!.jsonPrimitive.content)
        assertEquals("Kitchen", found["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a kiosk's agent claims and reports through the kiosk endpoint`() {
        val kiosk = "KIOSK-frontdesk1"
        val token = "k".repeat(40)
        server.linkKiosk(kiosk, token)
        val job = server.queueJob(ApiStandIn.Printer("p1", "Counter", "builtin"), ApiStandIn.escPos("Order 12"), kiosk)
        val printed = mutableListOf<ByteArray>()
        // The network route always fails and the built-in route records the bytes, so the
        // "builtin" printer's job lands in printed.
        val agent = PrintAgent(api, Store(kiosk, token), FileJournal(File(tmp.root, "j.log")),
            RoutingTransport({ _, _, _ -> SendResult(false, "not a network printer") }, { _, _, data -> printed += data; SendResult(true) }),
            endpoint = KioskEndpoint(api, { true }, { 58 }))

        agent.runOnce()
        // The result carries the kiosk id as its device.
        assertEquals(ApiStandIn.Result(kiosk, job, true, null), server.results.single())
        assertTrue(String(printed.single()).contains("Order 12"))
    }
}
