package com.teltavel.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import com.teltavel.print.BuiltInRoute
import com.teltavel.print.PrinterTransport
import com.teltavel.print.SendResult

/**
 * Talks to a thermal printer the device reaches directly over USB. There is no "print over
 * USB" API: you open the device and write raw ESC/POS to its bulk OUT endpoint.
 *
 * Uses the stock `android.hardware.usb` API.
 */
class UsbPrinterTransport(private val context: Context) : BuiltInRoute {

    override val label = "USB"

    val moduleRoute: BuiltInRoute = object : BuiltInRoute {
        override val label = "C20 print module (USB)"
        // Without a USB host, usb is null and this is false rather than null.
        override fun present(): Boolean = usb?.let { module(it) != null } == true
        override fun status(): String {
            val u = usb ?: return "no USB host"
            val found = module(u) ?: return "none"
            return idOf(found.first) + if (u.hasPermission(found.first)) " · ready" else " · needs permission (tap OK on the screen)"
        }
        override fun requestAccess(): Boolean {
            val u = usb ?: return false
            val found = module(u) ?: return false
            if (u.hasPermission(found.first)) return true
            // Resetting lastAsk makes an explicit request always raise the dialog, bypassing the
            // rate limit.
            lastAsk = 0
            askPermission(u, found.first)
            return false
        }
        override fun send(host: String, port: Int, data: ByteArray): SendResult {
            val u = usb ?: return SendResult(false, "This device has no USB host")
            val found = module(u) ?: return SendResult(false, "No USB print module in this C20")
            return write(u, found, data, "C20 print module")
        }
    }

    val byId: PrinterTransport = object : PrinterTransport {
        override fun send(host: String, port: Int, data: ByteArray): SendResult {
            val u = usb ?: return SendResult(false, "This device has no USB host")
            // idOf uses uppercase hex, so the stored id is trimmed and uppercased before
            // comparing.
            val target = host.trim().uppercase()
            val found = allPrinters(u)
                .filter { it.first.deviceName != moduleName() }
                .firstOrNull { idOf(it.first) == target }
                ?: return SendResult(false, "The USB printer ($host) is not plugged into this register")
            return write(u, found, data, "USB printer")
        }
    }

    /**
     * Null on devices without USB host support. Every entry point then returns its "no USB host"
     * result.
     */
    private val usb: UsbManager? get() = context.getSystemService(UsbManager::class.java)

    /** True when a USB printer with a bulk-OUT endpoint is connected. */
    override fun present(): Boolean = usb?.let { findPrinter(it) } != null

    /**
     * A USB printer attached right now: its "USB:VVVV:PPPP" id, a display name, and whether
     * permission to use it has been granted.
     */
    data class Attached(val id: String, val name: String, val allowed: Boolean)

    /** Every attached printer, one entry per id. */
    fun attached(): List<Attached> {
        val u = usb ?: return emptyList()
        return allPrinters(u).map { (dev, _, _) ->
            val name = listOfNotNull(dev.manufacturerName, dev.productName).joinToString(" ").ifBlank { "USB printer" }
            Attached(idOf(dev), name, u.hasPermission(dev))
        }.distinctBy { it.id }
    }

    /**
     * Returns the IDs of any *external* bulk-OUT printer interfaces connected right now
     * (the built-in module is excluded, as elsewhere).
     */
    fun attachedIds(): List<String> = runCatching {
        val u = usb ?: return@runCatching emptyList<String>()
        // Two devices with the same VID:PID share an id, so duplicates collapse to one entry.
        allPrinters(u).filter { it.first.deviceName != moduleName() }.map { idOf(it.first) }.distinct()
    }.getOrDefault(emptyList())

    /**
     * A failing learnedModule callback counts as "no learned module" instead of throwing.
     */
    private fun moduleName(): String? = runCatching { learnedModule() }.getOrNull()

    // -- The C20's built-in print module --

    /** USB device name of the C20 module currently attached, if any. */
    fun moduleDeviceName(): String? = usb?.let { module(it)?.first }?.deviceName

    /** Asks permission for the attached printer with [id]; true if it's already granted. */
    fun requestAccess(id: String): Boolean {
        val u = usb ?: return false
        // Uppercased to match idOf. Unlike byId, the id is not trimmed.
        val dev = allPrinters(u).firstOrNull { idOf(it.first) == id.uppercase() }?.first ?: return false
        if (u.hasPermission(dev)) return true
        lastAsk = 0
        askPermission(u, dev)
        return false
    }

    /** The C20's print module: the learned device, else the only printer that is not one the
     * merchant set up ([setUpIds]). */
    private fun module(u: UsbManager): Triple<UsbDevice, UsbInterface, UsbEndpoint>? {
        // Both steps work over the same list, so the learned module wins only while it is still
        // attached.
        val all = allPrinters(u)
        // 1) The learned module, matched by its USB device name.
        moduleName()?.let { name -> all.firstOrNull { it.first.deviceName == name } }?.let { return it }
        // 2) Otherwise the only printer whose id isn't among the set-up ones; null when
        //    there are none or several.
        return all.filter { idOf(it.first) !in setUpIds }.singleOrNull()
    }

    /** IDs of the printers the merchant set up; [module] never falls back to one of these. */
    @Volatile var setUpIds: Set<String> = emptySet()

    /** Supplies the C20 module's USB device name; it's re-read each time it's used. */
    @Volatile var learnedModule: () -> String? = { null }

    /** When the permission prompt was last raised (elapsed realtime); 0 lets the next ask through. */
    @Volatile private var lastAsk = 0L

    override fun status(): String {
        val u = usb ?: return "No USB host on this device"
        val (dev, _, _) = findPrinter(u) ?: return "No built-in printer found (no USB printer)"
        val name = listOfNotNull(dev.manufacturerName, dev.productName).joinToString(" ").ifBlank { "USB printer" }
        // Lowercase "vvvv:pppp" is for display only and doesn't match the "USB:VVVV:PPPP" ids used
        // for lookup.
        val id = "%04x:%04x".format(dev.vendorId, dev.productId)
        return "$name ($id) · ${if (u.hasPermission(dev)) "ready" else "needs permission (Test print asks)"}"
    }

    fun describeUsb(): String {
        val u = usb ?: return "none"
        val devices = u.deviceList.values.map { d ->
            val classes = (0 until d.interfaceCount).joinToString("/") { d.getInterface(it).interfaceClass.toString() }
            "%04x:%04x class %s".format(d.vendorId, d.productId, classes)
        }
        return if (devices.isEmpty()) "none" else devices.joinToString(", ")
    }

    override fun send(host: String, port: Int, data: ByteArray): SendResult {
        val u = usb ?: return SendResult(false, "This device has no USB host; no built-in printer found")
        val found = findPrinter(u)
            ?: return SendResult(false, "No built-in printer found on this device (no USB printer)")
        return write(u, found, data, "built-in printer")
    }

    /** Asks the OS to authorize the built-in printer; returns true if it's already allowed. */
    override fun requestAccess(): Boolean {
        val u = usb ?: return false
        val (dev, _, _) = findPrinter(u) ?: return false
        // Same as the module route: reset lastAsk so this explicit request is never rate-limited.
        return if (u.hasPermission(dev)) true else { lastAsk = 0; askPermission(u, dev); false }
    }

    private fun write(u: UsbManager, found: Triple<UsbDevice, UsbInterface, UsbEndpoint>, data: ByteArray, what: String): SendResult {
        val (dev, iface, ep) = found
        // The ask here keeps lastAsk, so repeated sends don't re-pop the dialog within
        // ASK_EVERY_MS.
        if (!u.hasPermission(dev)) { askPermission(u, dev); return SendResult(false, "Allow chain29 to use the $what (tap OK on the screen), then reprint") }
        val conn = u.openDevice(dev) ?: return SendResult(false, "Could not open the $what")
        // The outer finally closes the connection on every path, including the early returns
        // inside.
        return try {
            try {
                // Claim with `force` so a kernel driver holding the interface is detached.
                if (!conn.claimInterface(iface, true)) return SendResult(false, "The $what is busy")
                var off = 0
                while (off < data.size) {
                    // Data goes out in slices of at most CHUNK bytes, each with its own timeout.
                    // For example, 40_000 bytes go as 16_384 + 16_384 + 7_232. A short write only
                    // advances off by n, so the rest is resent from there.
                    val n = conn.bulkTransfer(ep, data, off, minOf(CHUNK, data.size - off), WRITE_TIMEOUT_MS)
                    // Zero, a negative result or a timeout ends the job. The finally blocks still
                    // release the interface and close the connection.
                    if (n <= 0) return SendResult(false, "The $what stopped taking data (paper or cover?)")
                    off += n
                }
                SendResult(true)
            } finally {
                // Runs even if the claim failed. A failure here is swallowed so that close() below
                // still runs.
                runCatching { conn.releaseInterface(iface) }
            }
        } finally {
            conn.close()
        }
    }

    // -- discovery --

    /**
     * The first attached printer: a USB class 7 (Printer) interface first, then the bulk-OUT
     * interface of a device from a known thermal-printer vendor. Devices from other vendors
     * are never picked.
     */
    private fun findPrinter(u: UsbManager): Triple<UsbDevice, UsbInterface, UsbEndpoint>? =
        allPrinters(u).firstOrNull()

    /** Every attached bulk-OUT printer interface — class 7 first, then devices of
     *  [THERMAL_VENDORS] that have no class 7 one. */
    private fun allPrinters(u: UsbManager): List<Triple<UsbDevice, UsbInterface, UsbEndpoint>> {
        val all = u.deviceList.values
        // Class 7 printers come first, so findPrinter prefers them over vendor matches.
        val classPrinters = all.mapNotNull { dev -> bulkOut(dev) { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER } }
        // A device that already has a class 7 interface is skipped here, so it is never listed
        // twice.
        val thermal = all.filter { it.vendorId in THERMAL_VENDORS && classPrinters.none { c -> c.first == it } }
            .mapNotNull { dev -> bulkOut(dev) { true } }
        return classPrinters + thermal
    }

    private fun bulkOut(dev: UsbDevice, accept: (UsbInterface) -> Boolean): Triple<UsbDevice, UsbInterface, UsbEndpoint>? {
        for (i in 0 until dev.interfaceCount) {
            val iface = dev.getInterface(i)
            if (!accept(iface)) continue
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                // Takes the first bulk OUT endpoint of the first accepted interface. Interfaces
                // without one are passed over.
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    return Triple(dev, iface, ep)
                }
            }
        }
        return null
    }

    companion object {
        private const val ASK_EVERY_MS = 60_000L
        /**
         * 16 KiB per bulkTransfer call.
         */
        private const val CHUNK = 16_384
        /**
         * Per-chunk timeout, not for the whole job.
         */
        private const val WRITE_TIMEOUT_MS = 5_000

        /** Action of the USB permission broadcast. */
        const val ACTION_USB_PERMISSION = "com.teltavel.app.USB_PRINTER_PERMISSION"

        /**
         * The printer's USB identity, "USB:VVVV:PPPP" (vendor and product id, readable without
         * permission). A different device with the same VID:PID shares this id.
         */
        fun idOf(d: UsbDevice): String =
            "USB:%04X:%04X".format(d.vendorId, d.productId)

        /**
         * Vendors of thermal USB printers, as a fallback for devices whose printer interface
         * isn't USB class 7. Deliberately not an allow-all: other USB accessories stay excluded.
         */
        val THERMAL_VENDORS = setOf(
            0x0519,
            0x04B8,
            0x0590,
            0x1504,
            0x1659,
            0x0DD4,
            0x154F,
        )
    }

    /**
     * Raise the OS USB-permission dialog for [dev]. Rate-limited to once per [ASK_EVERY_MS]
     * unless [lastAsk] was reset, so it doesn't re-pop on every retry.
     */
    private fun askPermission(u: UsbManager, dev: UsbDevice) {
        val now = SystemClock.elapsedRealtime()
        // The dialog is raised at most once per ASK_EVERY_MS unless lastAsk is 0. For example,
        // after an ask at 10_000 ms a retry at 40_000 ms is skipped (30_000 < 60_000), and one at
        // 70_000 ms gets through.
        if (lastAsk != 0L && now - lastAsk < ASK_EVERY_MS) return
        lastAsk = now
        // setPackage limits the permission broadcast to this app. Request code 0 means each ask
        // reuses the same PendingIntent slot.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // If the request throws, no dialog appears. lastAsk is already set, so the next ask waits
        // ASK_EVERY_MS.
        runCatching { u.requestPermission(dev, pi) }
    }
}
