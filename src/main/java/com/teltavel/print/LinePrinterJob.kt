package com.teltavel.print

/** A printer that takes text lines and images rather than raw ESC/POS, such as a vendor SDK's. */
interface LinePrinterDevice {
    /** Readies the printer; null, or the problem that stops the job. */
    fun open(): String?
    fun text(line: String, style: EscPosReader.Style)
    fun feedLines(lines: Int)
    fun feedDots(dots: Int)
    fun cut()
    fun image(image: EscPosReader.Op.Image)
    /** Prints what was added and waits for the outcome. */
    fun print(): SendResult
    fun close()
    fun openDrawer(pin: Int): SendResult
}

/** Prints a job's ESC/POS bytes on a [LinePrinterDevice]. */
object LinePrinterJob {
    /**
     * Opens the device, plays each operation on it, prints, and always closes it. A drawer that did
     * not open does not fail a printed job; its problem rides along as the result's error.
     */
    fun run(data: ByteArray, device: LinePrinterDevice): SendResult {
        val ops = EscPosReader.read(data)
        var drawer: String? = null
        return try {
            device.open()?.let { return SendResult(false, it) }
            for (op in ops) when (op) {
                is EscPosReader.Op.Text -> device.text(op.line, op.style)
                is EscPosReader.Op.FeedLines -> device.feedLines(op.lines)
                is EscPosReader.Op.FeedDots -> device.feedDots(op.dots)
                EscPosReader.Op.Cut -> device.cut()
                is EscPosReader.Op.Image -> device.image(op)
                is EscPosReader.Op.DrawerKick -> device.openDrawer(op.pin).let { if (!it.ok) drawer = it.error }
            }
            val printed = device.print()
            if (printed.ok && drawer != null) SendResult(true, drawer) else printed
        } catch (e: Exception) {
            // A device that throws fails the job with what it said.
            SendResult(false, "The built-in printer failed (${e.message ?: e.javaClass.simpleName})")
        } finally {
            device.close()
        }
    }
}
