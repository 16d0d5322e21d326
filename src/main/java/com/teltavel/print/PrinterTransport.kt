package com.teltavel.print

/** Sends a job's bytes to one printer. */
fun interface PrinterTransport {
    fun send(host: String, port: Int, data: ByteArray): SendResult
}

/** A send's outcome; [error] says why it failed. */
data class SendResult(val ok: Boolean, val error: String? = null)

/** A way to this device's own printer. */
interface BuiltInRoute : PrinterTransport {
    val label: String
    fun present(): Boolean
    fun status(): String
    /** Asks the system for access; true when it is already granted. */
    fun requestAccess(): Boolean
}
