package com.teltavel.app

import android.content.Context
import com.teltavel.print.BuiltInRoute
import com.teltavel.print.SendResult

/**
 * The built-in printer of LANDI terminals that is reached over Bluetooth: a bonded device whose
 * name says it is a LANDI printer. Jobs go over the same serial-port socket as any Bluetooth
 * printer.
 */
class LandiBluetoothPrinter(context: Context) : BuiltInRoute {

    override val label = "LANDI Bluetooth printer"

    private val bluetooth = BluetoothPrinters(context)

    /** The first bonded device named as a LANDI printer, or null. */
    private fun printer(): BluetoothPrinters.Paired? =
        bluetooth.paired().firstOrNull { isLandiPrinter(it.name) }

    override fun present(): Boolean = bluetooth.enabled() && printer() != null

    override fun status(): String {
        if (!bluetooth.supported()) return "no Bluetooth on this device"
        if (!bluetooth.allowed()) return "needs the nearby devices permission"
        if (!bluetooth.enabled()) return "Bluetooth is off"
        val p = printer() ?: return "none paired"
        return "${p.name} (${p.address}) · ready"
    }

    /** The permission is asked for by an activity; this only says whether it is granted. */
    override fun requestAccess(): Boolean = bluetooth.allowed()

    /** [host] is ignored: the job goes to the paired LANDI printer. */
    override fun send(host: String, port: Int, data: ByteArray): SendResult {
        val p = printer() ?: return SendResult(false, "No LANDI Bluetooth printer is paired with this device")
        return bluetooth.send(p.address, port, data)
    }

    companion object {
        /** A name holding both "LANDI" and "print", in any case. */
        fun isLandiPrinter(name: String): Boolean =
            name.contains("landi", ignoreCase = true) && name.contains("print", ignoreCase = true)
    }
}
