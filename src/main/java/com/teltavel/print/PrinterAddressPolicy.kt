package com.teltavel.print

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Which hosts a network print job may go to. Unless [anyHost], only an IPv4 literal on a store
 * network ([PrinterScanner.storeNetwork]); a name is never looked up.
 */
class PrinterAddressPolicy(private val anyHost: Boolean) {
    fun allows(host: String): Boolean {
        if (anyHost) return true
        val parts = IPV4.matchEntire(host)?.groupValues?.drop(1)?.map { it.toInt() } ?: return false
        if (parts.any { it > 255 }) return false
        val address = InetAddress.getByAddress(ByteArray(4) { parts[it].toByte() }) as Inet4Address
        return PrinterScanner.storeNetwork(address)
    }

    private companion object {
        val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")
    }
}
