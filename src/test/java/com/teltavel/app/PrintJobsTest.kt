/*
 * Holds the helpers the app tests share and checks where built-in printer jobs go. pair and print
 * drive the app through the POS bridge and ApiStandIn, pumping until the agent service runs or the
 * job's result arrives. usbPrinter builds an attached USB printer device, and stdout captures what
 * a block prints. The routing test removes the driver service, then offers a USB printer and
 * finally a bonded Bluetooth printer.
 */
package com.teltavel.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.teltavel.print.BuiltInPrinterRoutes
import com.teltavel.stubs.api.ApiStandIn
import com.teltavel.stubs.start.AppHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Pairs through the POS page's bridge with a code the API stand-in was given; the print agent then runs. */
internal fun AppHost.pair() {
    api.addPairCode("ABCD2345")
    assertTrue(post("""{"id":"pair","cmd":"device.pair","args":{"code":"ABCD2345"}}"""))
    // Pairing counts as done only once a PrintAgentService is running, checked within the 20_000
    // bound.
    assertTrue(pumpUntil(20_000) { services.any { it is PrintAgentService } })
}

/** What [block] writes to standard output (the stand-ins report there). */
internal fun stdout(block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val was = System.out
    // Autoflush writes each print through to the buffer, and finally restores the previous stream
    // even when block throws.
    System.setOut(PrintStream(out, true))
    try { block() } finally { System.setOut(was) }
    // The bytes are decoded with the platform's default charset.
    return out.toString()
}

/** A class 7 (printer) USB device with one bulk-OUT endpoint, id USB:04B8:0E15. */
internal fun usbPrinter(): UsbDevice {
    // The endpoint address 0x01 has the direction bit 0x80 clear, so it is OUT, with bulk
    // transfers and 512-byte packets.
    val iface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)
        .apply { setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))) }
    val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(iface)) }
    // Vendor 0x04B8 and product 0x0E15 give the USB:04B8:0E15 address the tests expect; the path
    // is the deviceName later stored for the module.
    return UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B8, 0x0E15, 0, 0, 0, "Acme", "Receipt", "1.0",
        arrayOf(config), null, false, false, false, false, false).build(object : IUsbSerialReader {
        override fun getSerial(packageName: String?) = "0001"
        override fun asBinder() = null
    })
}

/** Queues [text] for the built-in printer and waits for the result the agent reports. */
internal fun AppHost.print(text: String): ApiStandIn.Result {
    val id = api.queueJob(ApiStandIn.Printer("p1", "Counter", "builtin"), ApiStandIn.escPos(text))
    // single() also fails if the job was reported more than once.
    assertTrue(pumpUntil(20_000) { api.results.any { it.jobId == id } })
    return api.results.single { it.jobId == id }
}

@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    @Test
    fun `a job for the built-in printer prints on the LANDI driver and is reported`() {
        lateinit var result: ApiStandIn.Result
        val printed = AppHost().use { host ->
            host.pair()
            // Only the print is captured, so the output holds the driver's report of the job.
            stdout { result = host.print("Table 4") }
        }
        assertEquals(true to null, result.ok to result.error)
        assertTrue(printed, Regex("""\[LANDI printer] text \[.*] Table 4""").containsMatchIn(printed))
    }

    @Test
    fun `without the LANDI driver built-in jobs go to the USB printer, then to a LANDI Bluetooth printer`() = AppHost().use { host ->
        val app = host.app
        shadowOf(app.packageManager).removePackage(OmniDriverPrinter.SERVICE)
        host.pair()
        // With no driver and no other printer, the job fails with BuiltInPrinterRoutes.NONE.
        assertEquals(BuiltInPrinterRoutes.NONE, host.print("none").error)

        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val printer = usbPrinter()
        usb.addOrUpdateUsbDevice(printer, false)
        // An attached USB printer without permission fails the job with a request to allow it.
        assertEquals("Allow chain29 to use the built-in printer (tap OK on the screen), then reprint", host.print("ask").error)
        usb.addOrUpdateUsbDevice(printer, true)
        assertEquals(true to null, host.print("usb").let { it.ok to it.error })

        // Removing the USB printer leaves the Bluetooth route as the only one.
        usb.removeUsbDevice(printer)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
        adapter.setEnabled(true)
        val landi = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("LANDI Printer") }
        adapter.setBondedDevices(setOf(landi))
        assertEquals(true to null, host.print("bluetooth").let { it.ok to it.error })
        // Robolectric keeps one socket; what the app wrote waits in its sink.
        val sink = shadowOf(landi.createRfcommSocketToServiceRecord(BluetoothPrinters.SERIAL_PORT)).outputStreamSink
        // The bytes on the socket equal escPos("bluetooth") exactly.
        assertArrayEquals(ApiStandIn.escPos("bluetooth"), sink.readNBytes(sink.available()))
    }
}
