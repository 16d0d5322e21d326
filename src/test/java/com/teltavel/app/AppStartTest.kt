package com.teltavel.app

import com.teltavel.core.DeviceView
import com.teltavel.stubs.api.ApiStandIn
import com.teltavel.stubs.start.AppHost
import com.teltavel.stubs.webview.PageFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startLoadsThePageOffersItTheBridgeAndOnAPairedDeviceRunsAgentActivationAndHeartbeat() {
        val api = ApiStandIn().apply { addPairCode("ABCD2345") }
        val name = AppHost(api).use { host ->
            assertEquals("https://pos.vendor.example/", shadowOf(host.web).lastLoadedUrl)
            // A message posted from a page at another address is not taken.
            assertFalse(PageFrame(host.web, "https://other.example/", true).post("Chain29Native", """{"id":"x","cmd":"device.info"}"""))
            host.pump()
            assertTrue(host.services.isEmpty())
            val paired = host.call("p1", "device.pair", """{"code":"ABCD2345"}""").result()
            assertTrue(host.pumpUntil(20_000) { api.tickets.size == 1 })
            // An outdated view, for the heartbeat to replace.
            host.app.store.saveDevice(DeviceView("stale"))
            // The use block returns the paired device name, for the second start to check.
            paired.str("deviceName")
        }
        // The app started again on the paired device.
        AppHost(api).use { host ->
            val store = host.app.store
            assertTrue(host.pumpUntil(20_000) { host.services.any { it is PrintAgentService } && api.tickets.size == 2 })
            assertTrue(host.pumpUntil(20_000) { store.device()?.device_name == name })
            // There is exactly one heartbeat, and it carries this device's uuid and app version.
            val beat = api.heartbeats.single()
            assertEquals(store.deviceUuid(), beat.deviceUuid)
            assertEquals("1.0.0", beat.body.str("app_version"))
        }
    }
}
