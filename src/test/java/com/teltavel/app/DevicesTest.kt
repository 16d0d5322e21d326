/*
 * Exercises the device side of the bridge under Robolectric: bonded Bluetooth and attached USB
 * printers with their permission asks, the setup screen's test print and switches, and starting
 * the print agent after boot. ask posts a command from the POS page and returns the first reply
 * that command adds. usbAsk probes for the USB permission broadcast without creating it.
 * setupTestPrint opens setup and hands back a closure that taps Test print and reads the outcome.
 */
package com.teltavel.app

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.hardware.usb.UsbManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.teltavel.stubs.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /** Posts [cmd] from the POS page and answers the bridge's reply (these verbs answer at once). */
    private fun AppHost.ask(cmd: String, args: String = "{}"): String {
        // The reply count taken before posting indexes the new reply; a verb that answered later
        // would leave that index out of range.
        val before = page.replies().size
        assertTrue(post("""{"id":"d","cmd":"$cmd","args":$args}"""))
        return page.replies()[before]
    }

    /**
     * The id is always "d", the id that ask posts with.
     */
    private fun ok(result: String) = """{"id":"d","ok":true,"result":$result}"""

    /** The broadcast the USB permission dialog is asked for with; null while no ask made it. */
    private fun AppHost.usbAsk(): PendingIntent? = PendingIntent.getBroadcast(app, 0,
        Intent(UsbPrinterTransport.ACTION_USB_PERMISSION).setPackage(app.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

    /** Opens device setup through the bridge; the answer taps its Test print and answers the result it shows. */
    private fun AppHost.setupTestPrint(): Pair<SetupActivity, () -> String> {
        ask("settings.open")
        assertTrue(pumpUntil { activities.any { it is SetupActivity } })
        // single() fails unless setup is the only entry in activities at this point.
        val setup = activities.single() as SetupActivity
        val result = setup.findViewById<TextView>(R.id.test_result)
        return setup to {
            setup.findViewById<View>(R.id.test_print).performClick()
            // Each call waits until the result view shows anything other than the
            // setup_test_printing text, and the same setup is reused across calls.
            assertTrue(pumpUntil { result.text != setup.getString(R.string.setup_test_printing) })
            result.text.toString()
        }
    }

    @Test
    fun `bonded Bluetooth and attached USB printers are listed and their permissions asked`() = AppHost().use { host ->
        val app = host.app
        val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
        adapter.setEnabled(true)
        // linkedSetOf keeps insertion order, which is the order the listing is compared in.
        adapter.setBondedDevices(linkedSetOf(
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Kitchen") },
            ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"),
        ))
        // Without BLUETOOTH_CONNECT the listing reports permission false and no printers, and asks
        // the activity for that permission.
        assertEquals(ok("""{"supported":true,"permission":false,"enabled":true,"printers":[]}"""), host.ask("printers.bluetooth"))
        assertEquals(listOf(BLUETOOTH_CONNECT), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        // The unnamed device is listed with its address as its name.
        assertEquals(ok("""{"supported":true,"permission":true,"enabled":true,"printers":[""" +
            """{"name":"Kitchen","address":"00:11:22:33:44:55"},{"name":"66:77:88:99:AA:BB","address":"66:77:88:99:AA:BB"}]}"""),
            host.ask("printers.bluetooth"))
        assertEquals(ok("""{"opened":true}"""), host.ask("bluetooth.settings"))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val printer = usbPrinter()
        usb.addOrUpdateUsbDevice(printer, false)
        val asked = { host.usbAsk() != null }
        val listed = { allowed: Boolean -> ok("""{"printers":[{"name":"Acme Receipt","address":"USB:04B8:0E15","allowed":$allowed}]}""") }
        // A plain listing never asks. Passing the device's address in access does ask, and
        // "usb:04b8:0e15" matches the listed "USB:04B8:0E15" despite its case.
        assertEquals(listed(false), host.ask("printers.usb"))
        assertFalse(asked())
        assertEquals(listed(false), host.ask("printers.usb", """{"access":"usb:04b8:0e15"}"""))
        assertTrue(asked())
        // Updating the device with permission turns allowed true without another ask.
        usb.addOrUpdateUsbDevice(printer, true)
        assertEquals(listed(true), host.ask("printers.usb"))
    }

    @Test
    fun `device setup's test print on a C20 learns its USB module, and its switches drive the agent and the home launcher`() {
        // Manufacturer and model are set before AppHost is created, so the app starts on that
        // model.
        ShadowBuild.setManufacturer("LANDI")
        ShadowBuild.setModel("C20 Pro")
        AppHost().use { host ->
            val app = host.app
            // With the driver service package removed, the test print's failure names that and the
            // USB module's permission step.
            shadowOf(app.packageManager).removePackage(OmniDriverPrinter.SERVICE)
            val (setup, testPrint) = host.setupTestPrint()
            val usb = shadowOf(app.getSystemService(UsbManager::class.java))
            val module = usbPrinter()
            usb.addOrUpdateUsbDevice(module, false)
            assertEquals("Test print failed: LANDI printer service not installed; this C20's USB print module: " +
                "Allow chain29 to use the C20 print module (tap OK on the screen), then reprint", testPrint())
            usb.addOrUpdateUsbDevice(module, true)
            assertEquals("Test print sent", testPrint())
            // A successful test print stores the module's deviceName in settings.c20Module.
            assertEquals(module.deviceName, app.settings.c20Module)

            host.pair()
            // With the agent running after pairing, tapping print_agent turns the setting off and
            // leaves no service running.
            setup.findViewById<View>(R.id.print_agent).performClick()
            host.pump()
            assertFalse(app.settings.printAgentOn || host.services.isNotEmpty())
            // The dedicated switch enables the HomeLauncher component.
            setup.findViewById<View>(R.id.dedicated).performClick()
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED,
                app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.teltavel.app.HomeLauncher")))
            setup.findViewById<View>(R.id.start_at_boot).performClick()
            assertTrue(app.settings.startAtBoot)
        }
    }

    @Test
    fun `device setup's test print asks again for the USB printer's access right after a job's send asked`() = AppHost().use { host ->
        val app = host.app
        shadowOf(app.packageManager).removePackage(OmniDriverPrinter.SERVICE)
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val printer = usbPrinter()
        usb.addOrUpdateUsbDevice(printer, false)
        host.pair()
        val allow = "Allow chain29 to use the built-in printer (tap OK on the screen), then reprint"
        // A job's send makes the first USB permission ask.
        assertEquals(allow, host.print("ask").error)
        // The send asked; with its broadcast gone, only a new ask brings it back.
        requireNotNull(host.usbAsk()).cancel()
        val (_, testPrint) = host.setupTestPrint()
        assertEquals("Test print failed: $allow", testPrint())
        // The test print asked again, so a broadcast exists once more.
        assertTrue(host.usbAsk() != null)
        usb.addOrUpdateUsbDevice(printer, true)
        assertEquals("Test print sent", testPrint())
    }

    @Test
    fun `after boot the print agent starts when the operator set it and the device is paired`() = AppHost().use { host ->
        val app = host.app
        // Each boot sends BOOT_COMPLETED, pumps, and reports whether a PrintAgentService is
        // running.
        val boot = {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            host.pump()
            host.services.any { it is PrintAgentService }
        }
        app.settings.startAtBoot = true
        // startAtBoot alone does not start the agent before pairing.
        assertFalse(boot())
        host.pair()
        // Pairing starts the agent, so it is stopped here; that leaves the next boots as the only
        // way it starts.
        PrintAgentService.stop(app)
        host.pump()
        app.settings.startAtBoot = false
        assertFalse(boot())
        app.settings.startAtBoot = true
        assertTrue(boot())
    }
}
