/*
 * Checks the web bridge's message gate and its helpers without Android. Bridge.parse takes the raw
 * message, its origin, whether it came from the main frame, the flavor and the OriginPolicy. It
 * returns Ok with the request, or Rejected with an id and a code. The tests also cover exact
 * origin matching, the customer display's URL policy and RateLimiter's token bucket.
 */
package com.teltavel.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeTest {
    private val policy = OriginPolicy.forFlavor(Flavor.POS, "https://pos.vendor.example/", debugOrigin = null)

    private fun parse(message: String?, origin: String? = "https://pos.vendor.example", mainFrame: Boolean = true, flavor: Flavor = Flavor.POS) =
        Bridge.parse(message, origin, mainFrame, flavor, policy)

    /**
     * The cast throws if parse accepted the message, which fails the test.
     */
    private fun refusal(message: String?, origin: String? = "https://pos.vendor.example", mainFrame: Boolean = true, flavor: Flavor = Flavor.POS) =
        (parse(message, origin, mainFrame, flavor) as Bridge.Parsed.Rejected).let { it.id to it.code }

    @Test
    fun acceptsADeclaredCommandFromThePosOrigin() {
        val ok = parse("""{"id":"a1","cmd":"terminal.sale","args":{"requestKey":"k"}}""") as Bridge.Parsed.Ok
        assertEquals(Bridge.Command.TERMINAL_SALE, ok.request.command)
        assertEquals("k", ok.request.args["requestKey"]!!.content)
    }

    @Test
    fun refusesEachBadMessageWithItsCode() {
        val info = """{"id":"1","cmd":"device.info"}"""
        assertEquals(null to "origin", refusal(info, "https://evil.example"))
        // A port other than the default makes a different origin.
        assertEquals(null to "origin", refusal(info, "https://pos.vendor.example:8443"))
        assertEquals(null to "origin", refusal(info, null))
        assertEquals(null to "frame", refusal(info, mainFrame = false))
        // The message is not JSON, yet the code is "size", so length is checked before parsing.
        assertEquals(null to "size", refusal("x".repeat(Bridge.MAX_MESSAGE_CHARS + 1)))
        assertEquals(null to "shape", refusal("{id:1"))
        assertEquals(null to "shape", refusal("[1]"))
        // An unknown top-level key is a shape fault too.
        assertEquals(null to "shape", refusal("""{"id":"1","cmd":"device.info","x":1}"""))
        assertEquals(null to "id", refusal("""{"id":7,"cmd":"device.info"}"""))
        // The id must be a string, and a string id holding "é" is refused.
        assertEquals(null to "id", refusal("""{"id":"é","cmd":"device.info"}"""))
        // Once the id is valid it is echoed in refusals, so the page can match them; faults found
        // earlier carry no id.
        assertEquals("1" to "cmd", refusal("""{"id":"1","cmd":"device.nope"}"""))
        assertEquals("1" to "args", refusal("""{"id":"1","cmd":"device.info","args":{"x":1}}"""))
        assertEquals("1" to "args", refusal("""{"id":"1","cmd":"device.pair","args":{"code":5}}"""))
        // args are checked against each command: an unknown key, a wrong type and null are all
        // refused.
        assertEquals("1" to "args", refusal("""{"id":"1","cmd":"device.pair","args":null}"""))
    }

    @Test
    fun gatesVerbsPerFlavor() {
        assertEquals("1" to "cmd", refusal("""{"id":"1","cmd":"kiosk.unlink"}"""))
        assertTrue(parse("""{"id":"1","cmd":"kiosk.unlink"}""", flavor = Flavor.KIOSK) is Bridge.Parsed.Ok)
        // device.pair is refused under KIOSK, and display.code is refused under DVSTORE.
        assertEquals("1" to "cmd", refusal("""{"id":"1","cmd":"device.pair","args":{"code":"ABCD2345"}}""", flavor = Flavor.KIOSK))
        assertEquals("1" to "cmd", refusal("""{"id":"1","cmd":"display.code","args":{"code":"ABC234"}}""", flavor = Flavor.DVSTORE))
    }

    @Test
    fun matchesOriginsExactly() {
        val withDebug = OriginPolicy.forFlavor(Flavor.POS, "https://pos.vendor.example/", "http://10.0.2.2:8080")
        assertTrue(withDebug.isBridgeOrigin("http://10.0.2.2:8080"))
        assertFalse(policy.isBridgeOrigin("http://pos.vendor.example"))
        // A host that merely starts with the allowed one does not match.
        assertFalse(policy.isBridgeOrigin("https://pos.vendor.example.evil.example"))
        assertEquals(null, Origin.parse("file:///sdcard/x.html"))
        val display = CustomerDisplayPolicy("https://vendor.example/display/", false)
        assertTrue(display.allows("https://vendor.example/display/next"))
        assertFalse(display.allows("https://pos.vendor.example/"))
    }

    @Test
    fun rateLimiterRefillsItsBucketOverTime() {
        var now = 0L
        // With two tokens and a rate of 1.0, advancing the clock by 1_000_000_000 restores exactly
        // one token, not both.
        val limiter = RateLimiter(2, 1.0) { now }
        assertTrue(limiter.tryAcquire())
        assertTrue(limiter.tryAcquire())
        assertFalse(limiter.tryAcquire())
        now += 1_000_000_000L
        assertTrue(limiter.tryAcquire())
        assertFalse(limiter.tryAcquire())
    }
}
