/*
 * Checks the customer screen end to end under Robolectric. After pairing and a POS-page events
 * subscription, an external display is added and the customer page is loaded in a Presentation on
 * it. That page talks over its own bridge before the display is removed. PageFrame posts messages
 * into a WebView as a page at a given URL, and the test compares each page's replies and the
 * printed API report.
 */
package com.teltavel.app

import android.app.Presentation
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebView
import com.teltavel.stubs.start.AppHost
import com.teltavel.stubs.webview.PageFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CustomerDisplayTest {
    @Test
    fun `a presentation display gets the customer page with its narrow bridge, and attach and loss are hinted`() {
        val url = "https://vendor.example/display/"
        lateinit var screen: PageFrame
        lateinit var posEvents: List<String>
        val out = stdout {
            AppHost().use { host ->
                host.api.addDisplayCode("ABC-234")
                host.pair()
                // Subscribing before any display exists is what lets posEvents hold the whole
                // lost, attached, lost sequence checked at the end.
                host.post("""{"id":"e","cmd":"events.subscribe"}""")
                // Adding the display changes nothing visible until the looper is pumped; only then
                // is cfd.attached true.
                val id = ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL)
                host.pump()
                assertTrue(host.app.cfd.attached)
                // The Presentation's content view is the screen's root, which holds the customer WebView.
                val content = (ShadowDialog.getLatestDialog() as Presentation).findViewById<ViewGroup>(android.R.id.content)
                val web = (content.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
                assertEquals(url, shadowOf(web).lastLoadedUrl)
                // A frame at the POS start URL gets false from post on this WebView, so the
                // customer page's bridge only takes the display URL.
                assertFalse(PageFrame(web, host.app.config.startUrl, true).post("Chain29Native", "{}"))
                screen = PageFrame(web, url, true)
                screen.post("Chain29Native", """{"id":"s","cmd":"events.subscribe"}""")
                // The code is sent as "ABC-234" but reaches the API as "ABC234", as the printed
                // claim report shows.
                screen.post("Chain29Native", """{"id":"c","cmd":"display.code","args":{"code":"ABC-234"}}""")
                screen.post("Chain29Native", """{"id":"i","cmd":"device.info"}""")
                assertTrue(host.pumpUntil(20_000) {
                    ShadowLog.getLogsForTag("CustomerDisplay").any { it.msg.startsWith("built-in screen paired to") }
                })
                ShadowDisplayManager.removeDisplay(id)
                host.pump()
                assertFalse(host.app.cfd.attached)
                posEvents = host.page.replies().filter { "\"display." in it }
            }
        }
        assertEquals(listOf(
            """{"id":"s","ok":true,"result":{"subscribed":true}}""",
            """{"kind":"event","type":"display.attached"}""",
            """{"id":"c","ok":true,"result":{"relayed":true}}""",
            """{"id":"i","ok":false,"error":{"code":"cmd","message":"Not available on the customer screen"}}""",
        ), screen.replies())
        assertTrue(out, Regex("""\[api] display code ABC234 claimed by \S+: channel""").containsMatchIn(out))
        // The first "lost" arrives when the POS page subscribes, before any display was added.
        assertEquals(listOf("lost", "attached", "lost").map { """{"kind":"event","type":"display.$it"}""" }, posEvents)
    }
}
