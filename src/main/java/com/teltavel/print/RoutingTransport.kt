package com.teltavel.print

/**
 * Sends a job addressed to [BUILTIN] to [usb], this device's own printer; every other host goes
 * to [tcp].
 */
class RoutingTransport(
    private val tcp: PrinterTransport,
    private val usb: PrinterTransport,
) : PrinterTransport {
    override fun send(host: String, port: Int, data: ByteArray): SendResult =
        if (host.equals(BUILTIN, ignoreCase = true)) usb.send(host, port, data) else tcp.send(host, port, data)

    companion object {
        /** The printer address that names this device's built-in printer. */
        const val BUILTIN = "builtin"
    }
}
