/*
 * Checks how DeviceApi reads HTTP answers and how DeviceActivation handles tickets, against a JDK
 * HttpServer on a free loopback port. Every request gets the current answer status and body, and
 * its Authorization header is kept in auth. So a test sets answer before a call and can see
 * afterwards what was sent.
 */
package com.teltavel.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceApiTest {
    /** The answer for the next request: status and body. */
    private var answer = 200 to "{}"
    private var auth: String? = null
    /**
     * Port 0 lets the system choose a free port, read back through server.address.port for the
     * base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization")
            val body = answer.second.toByteArray()
            ex.sendResponseHeaders(answer.first, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val api = DeviceApi("http://127.0.0.1:${server.address.port}", allowCleartext = true)

    @After
    fun stop() = server.stop(0)

    private fun pair() = api.pair("ABCD2345", "dev-1", Flavor.POS, "Till 1", "M1", "1.0.0")

    @Test
    fun readsEachKindOfAnswer() {
        answer = 200 to """{"device_token":"t1","device":{"device_name":"Till 1","extra":1}}"""
        assertEquals(ApiResult.Ok(Pairing("t1", DeviceView("Till 1"))), pair())
        answer = 401 to ""
        // 401 maps to NotPaired, and the token was sent with the "Device " prefix.
        assertEquals(ApiResult.NotPaired, api.heartbeat("dev-1", "t1", "1.0.0", "b4837d6", "running"))
        assertEquals("Device t1", auth)
        answer = 400 to """{"detail":{"code":"bad_code","message":"Unknown code"}}"""
        assertEquals(ApiResult.Refused(400, "bad_code", "Unknown code"), pair())
        answer = 403 to """{"detail":"Not yours"}"""
        assertEquals(ApiResult.Refused(403, null, "Not yours"), pair())
        answer = 404 to "<html>"
        // A detail object gives code and message and a detail string gives only a message; a
        // non-JSON body gives the generic "Refused (404)".
        assertEquals(ApiResult.Refused(404, null, "Refused (404)"), pair())
        answer = 503 to "{}"
        assertEquals(ApiResult.Unavailable("chain29 answered 503"), pair())
        answer = 200 to """{"device_token":"t1"}"""
        // A 200 without the device object is not taken as a pairing.
        assertEquals(ApiResult.Unavailable("Unexpected answer from chain29"), pair())
        server.stop(0)
        assertEquals(ApiResult.Unavailable("Cannot reach chain29"), pair())
    }

    @Test
    fun activationKeepsAndPushesTheTicketAndReschedulesBeforeExpiry() {
        var now = 1_000_000L
        var invalidated = 0
        var token: String? = "t1"
        // The lambdas give the device id, the current token, an invalidation hook and the clock.
        val activation = DeviceActivation(api, { "dev-1" }, { token }, { invalidated++ }) { now }
        val pushed = mutableListOf<String>()
        val unsubscribe = activation.subscribe { pushed += it }
        val report = ActivationReport("LANDI", "C20 Pro", "1.0.0", 2, true)

        answer = 200 to """{"ticket":"tk_0123456789abcdef","expires_in":600,"profile":"counter"}"""
        assertTrue(activation.activate(report) is ApiResult.Ok)
        assertEquals(listOf("tk_0123456789abcdef"), pushed)
        assertEquals("counter", activation.current()!!.profile)
        // An expires_in of 600 is 600_000 ms, and the next activation is scheduled at 480_000,
        // which is 120 s before expiry.
        assertEquals(480_000L, activation.nextDelayMs())
        now += 600_000L
        assertNull(activation.current())

        answer = 200 to """{"ticket":"short","expires_in":600}"""
        assertTrue(activation.activate(report) is ApiResult.Unavailable)
        // A ticket like "short" is refused as Unavailable. Each failure in a row doubles the
        // delay: RETRY_MS, then 2 × RETRY_MS.
        assertEquals(DeviceActivation.RETRY_MS, activation.nextDelayMs())
        activation.activate(report)
        assertEquals(2 * DeviceActivation.RETRY_MS, activation.nextDelayMs())

        unsubscribe()
        answer = 401 to ""
        assertEquals(ApiResult.NotPaired, activation.activate(report))
        // The 401 calls the invalidation hook exactly once.
        assertEquals(1, invalidated)
        token = null
        answer = 200 to """{"ticket":"tk_0123456789abcdef","expires_in":600}"""
        auth = "none"
        assertEquals(ApiResult.NotPaired, activation.activate(report))
        // With no token no request is sent, since auth keeps the "none" set just before.
        assertEquals("none", auth)
        assertEquals(1, pushed.size)
    }
}
