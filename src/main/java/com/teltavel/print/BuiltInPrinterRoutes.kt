package com.teltavel.print

// PrinterTransport that routes any job to the first built-in route that is
// present on this device.
class BuiltInPrinterRoutes(
    private val routes: List<BuiltInRoute>,
    // The fallback message; if it throws, NONE is used instead.
    private val whyNone: () -> String = { NONE },
) : PrinterTransport {

    // A route whose probe throws counts as not present.
    fun active(): BuiltInRoute? =
        routes.firstOrNull { runCatching { it.present() }.getOrDefault(false) }

    private fun none(): String = runCatching { whyNone() }.getOrDefault(NONE)

    // The route is probed again on every send, so a route that appears or goes away takes effect
    // on the next job. With no route present, the job fails with the fallback message.
    override fun send(host: String, port: Int, data: ByteArray): SendResult =
        active()?.send(host, port, data) ?: SendResult(false, none())

    // Reads as "label: status" for the active route.
    fun status(): String = active()?.let { "${it.label}: ${it.status()}" } ?: none()

    // Only the route that is actually here may answer.
    fun requestAccess(): Boolean = active()?.requestAccess() ?: false

    companion object {
        const val NONE =
            "No built-in printer found on this device (no LANDI printer service, no USB printer, no LANDI Bluetooth printer)"
    }
}
