/*
 * Drives the bridge the way the POS page does: a command is posted as JSON, and the host is pumped
 * until a reply with the same id appears. Three Robolectric tests use these helpers. The first
 * covers pairing errors, then the agent printing three queued jobs and reporting them. The second
 * covers event subscription, a ticket and a payment hint, up to a 401 that unpairs. The third
 * covers the answers to device, payment, print page, setup and kiosk commands.
 */
package com.teltavel.app

import com.teltavel.print.PrintAgent
import com.teltavel.stubs.api.ApiStandIn
import com.teltavel.stubs.start.AppHost
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Posts [cmd] from the POS page and answers its reply. */
internal fun AppHost.call(id: String, cmd: String, args: String = "{}"): JsonObject {
    // args is pasted in unquoted, so it must already be JSON text.
    assertTrue(post("""{"id":"$id","cmd":"$cmd","args":$args}"""))
    return reply(id)
}

/** The reply to [id], waited for. */
internal fun AppHost.reply(id: String): JsonObject {
    // Waits up to 20 seconds; if two replies share an id, the first one is returned.
    assertTrue("no reply to $id", pumpUntil(20_000) { replies().any { it.str("id") == id } })
    return replies().first { it.str("id") == id }
}

internal fun AppHost.replies() = page.replies().map { Json.parseToJsonElement(it).jsonObject }
internal fun AppHost.events() = replies().filter { it.str("kind") == "event" }.map { it.str("type") }
internal fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
/**
 * Both throw when the reply lacks the key, which fails the test at that call.
 */
internal fun JsonObject.result() = this["result"]!!.jsonObject
internal fun JsonObject.error() = this["error"]!!.jsonObject.str("code")
private fun code(c: String) = """{"code":"$c"}"""

@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {

    @Test
    fun pairsWithACodeTheApiKnowsThenTheAgentPrintsAndReports() = AppHost().use { host ->
        val (app, api) = host.app to host.api
        assertEquals("args", host.call("p1", "device.pair", code("ABCD2341")).error())
        // A well-formed code that the API has not been given answers refused; the first code is
        // turned down as a bad argument.
        assertEquals("refused", host.call("p2", "device.pair", code("ABCD2345")).error())
        api.addPairCode("ABCD2345")
        api.stop()
        assertEquals("offline", host.call("p3", "device.pair", code("ABCD2345")).error())
        api.start()
        // The stand-in answers under its own lock: held here, the first registration stays in flight.
        synchronized(api) {
            // Posted without waiting, so p4 is still in flight when p5 asks and gets busy.
            assertTrue(host.post("""{"id":"p4","cmd":"device.pair","args":${code("ABCD2345")}}"""))
            assertEquals("busy", host.call("p5", "device.pair", code("ABCD2345")).error())
        }
        assertEquals("true", host.reply("p4").result().str("paired"))
        val uuid = app.store.deviceUuid()
        assertTrue(host.pumpUntil(20_000) {
            host.services.any { it is PrintAgentService } && api.tickets.any { it.deviceUuid == uuid }
        })
        // Once the device is paired, another pair request answers with already set to true,
        // whatever the code.
        assertEquals("true", host.call("p6", "device.pair", code("ZZZZ2345")).result().str("already"))

        repeat(2) { api.queueJob(ApiStandIn.Printer("p1", "Counter", "builtin"), ApiStandIn.escPos("Table $it")) }
        api.queueJob(ApiStandIn.Printer("p2", null, "127.0.0.1"), ApiStandIn.escPos("Bar"))
        assertTrue(host.pumpUntil(30_000) { api.results.size == 3 })
        assertEquals(listOf(true, true, false), api.results.map { it.ok })
        val status = host.call("s1", "print.status").result()
        assertEquals(listOf("running", "true", "2", "1", ""), listOf("state", "enabled", "printed", "failed", "lastError").map { status.str(it) })
        assertTrue(status.str("lastPollAt")!!.toLong() > 0)
        val printers = status["printers"].toString()
        // A printer with a null name is reported with an empty name.
        assertTrue(printers, """"id":"p1","name":"Counter","ok":true,"error":""""" in printers)
        assertTrue(printers, """"id":"p2","name":"","ok":false,"error":"The printer address""" in printers)
    }

    /**
     * An hour-long poll keeps the agent waiting after its claim, so the later activation is what
     * meets the 401.
     */
    @Test
    fun subscriberGetsTheTicketAndHintsUntilA401UnpairsAndStopsTheAgent() = AppHost(ApiStandIn(pollSeconds = 3600)).use { host ->
        val (app, api) = host.app to host.api
        host.call("e1", "events.subscribe")
        // Subscribing answers with display.lost before any pairing.
        assertEquals(listOf("display.lost"), host.events())
        api.addPairCode("ABCD2345")
        host.call("p1", "device.pair", code("ABCD2345"))
        // The activation that pairing asks for pushes its ticket to the page that subscribed before.
        assertTrue(host.pumpUntil(20_000) { "device.ticket" in host.events() })
        val ticket = api.tickets.single().ticket
        assertEquals(ticket, host.replies().first { it.str("type") == "device.ticket" }.str("ticket"))
        // A page subscribing after the activation gets it too, after the ack.
        val seen = host.page.replies().size
        host.call("e2", "events.subscribe")
        // The ack comes first, then the stored ticket, then display.lost.
        assertEquals(listOf("e2", "device.ticket", "display.lost"), host.replies().drop(seen).map { it.str("id") ?: it.str("type") })
        assertEquals(ticket, host.replies()[seen + 1].str("ticket"))
        // A refused sale's hint reaches the subscriber.
        val sale = host.call("t1", "terminal.sale", """{"requestKey":"k1"}""").result()
        // This device has no on-device terminal, so the sale is refused as unavailable and the
        // refusal hint goes to subscribers.
        assertEquals(listOf("false", "unavailable"), listOf(sale.str("started"), sale.str("code")))
        assertTrue(host.pumpUntil(20_000) { host.events().last() == "payment.refused" })

        // The agent has claimed and waits an hour; a server that no longer knows the device answers 401.
        assertTrue(host.pumpUntil(20_000) { app.agent.status().state == PrintAgent.State.RUNNING })
        api.stop()
        val forgetful = ApiStandIn().start()
        try {
            app.requestActivation()
            // The 401 unpairs the device and stops every service, and no activation is left.
            assertTrue(host.pumpUntil(20_000) { !app.store.isPaired() && host.services.isEmpty() })
            assertNull(app.activation.current())
        } finally {
            forgetful.stop()
        }
    }

    @Test
    fun answersDeviceInfoPaymentPrintPageAndSetupAndGatesKioskVerbs() = AppHost().use { host ->
        val info = host.call("i1", "device.info").result()
        // The reply is compared as text, so the field order and every default value must match.
        assertEquals(
            """{"app":"pos","version":"1.0.0","versionCode":5007,"build":"b4837d6","paired":false,"deviceName":"",""" +
                """"printAgent":true,"dedicated":false,"kiosk":{"deviceOwner":false,"lockTask":false,"homeApp":false},""" +
                """"hardware":{"profile":"generic","label":"Android device","handheld":false,"builtInPrinter":false,""" +
                """"paperWidthMm":0,"cashDrawer":false},"customerDisplay":{"supported":true,"attached":false,""" +
                """"isolated":false,"width":0,"height":0}}""",
            info.toString(),
        )
        val caps = host.call("c1", "terminal.capabilities").result()
        assertEquals(listOf("none", "false"), listOf(caps.str("mode"), caps.str("onDevice")))
        assertFalse(caps.str("reason").isNullOrBlank())
        // An empty requestKey comes back as a result with code args, not as an error reply.
        assertEquals("args", host.call("t1", "terminal.sale", """{"requestKey":""}""").result().str("code"))
        val kiosk = host.call("k1", "kiosk.link", """{"deviceId":"KIOSK-frontdesk1","token":"${"a".repeat(32)}"}""")
        assertEquals(listOf("cmd", "Not available in this app"), kiosk["error"]!!.jsonObject.let { listOf(it.str("code"), it.str("message")) })
        assertEquals("true", host.call("g1", "print.page").result().str("opened"))
        // Robolectric has no print service: the system's PrintManager logs that it was asked.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { "print" in it.msg })
        assertEquals("true", host.call("o1", "settings.open").result().str("opened"))
        // settings.open answers at once; the setup activity appears only after pumping.
        assertTrue(host.pumpUntil(20_000) { host.activities.any { it is SetupActivity } })
    }
}
