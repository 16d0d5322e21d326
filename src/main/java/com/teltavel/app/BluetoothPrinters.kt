package com.teltavel.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.teltavel.print.PrinterTransport
import com.teltavel.print.SendResult
import java.io.IOException
import java.util.UUID

/**
 * Prints to Bluetooth printers the device is paired with: the job's ip is the printer's address,
 * and the bytes go over an RFCOMM serial-port socket.
 */
class BluetoothPrinters(private val context: Context) : PrinterTransport {

    /** A bonded device; [name] falls back to the address when the device gives none. */
    data class Paired(val name: String, val address: String)

    /** Null on devices without Bluetooth. */
    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    fun supported(): Boolean = adapter != null

    /** Android 12 and later ask for BLUETOOTH_CONNECT at run time; earlier ones grant it at install. */
    fun allowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun enabled(): Boolean = adapter?.isEnabled == true

    /** The bonded devices; empty without Bluetooth or without the permission. */
    fun paired(): List<Paired> {
        val a = adapter ?: return emptyList()
        if (!allowed()) return emptyList()
        return a.bondedDevices.orEmpty().map { Paired(it.name ?: it.address, it.address) }
    }

    fun pairedAddresses(): List<String> = paired().map { it.address }

    override fun send(host: String, port: Int, data: ByteArray): SendResult {
        val a = adapter ?: return SendResult(false, "This device has no Bluetooth")
        if (!allowed()) return SendResult(false, "Allow chain29 to connect to nearby devices, then reprint")
        if (!a.isEnabled) return SendResult(false, "Bluetooth is off on this device")
        // The address is uppercase, as Android writes it.
        val device = a.getRemoteDevice(host.trim().uppercase())
        // The socket is closed on every path, also when connect or write throws.
        return try {
            device.createRfcommSocketToServiceRecord(SERIAL_PORT).use { socket ->
                socket.connect()
                socket.outputStream.write(data)
                socket.outputStream.flush()
            }
            SendResult(true)
        } catch (e: IOException) {
            SendResult(false, "The Bluetooth printer ($host) did not take the job (${e.message ?: "no connection"})")
        }
    }

    companion object {
        /** The serial port profile's service UUID. */
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
