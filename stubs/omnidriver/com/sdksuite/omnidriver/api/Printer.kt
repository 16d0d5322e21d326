// Stand-in for the LANDI OmniDriver SDK's printer, cash box and their callbacks and errors (see
// OmniDriver.kt): a print job is written to standard output when it is started.
package com.sdksuite.omnidriver.api

import android.os.Bundle

interface OnPrintListener {
    fun onFinish()
    fun onError(code: Int)
}

open class OmniDriverException(message: String) : RuntimeException(message)

class CashBoxException(message: String) : OmniDriverException(message)

class CashBox {
    fun openBox() = println("[LANDI cash box] drawer opened")
}

class Printer {
    private var open = false
    private var format = ""
    private val page = mutableListOf<String>()

    /** 0: ready, 2: the printer is not open. */
    val status: Int get() = if (open) 0 else 2

    fun openDevice(type: Int) { open = true }

    fun setGray(gray: Int) { page += "gray $gray" }

    fun setFormat(size: Int, flags: Int) { format = "size $size flags 0x${flags.toString(16)}" }

    fun setFormat(format: Bundle) {
        this.format = format.keySet().sorted().joinToString(" ") { "$it=${format.getInt(it)}" }
    }

    fun addText(text: String, align: Int) { page += "text [$format align $align] $text" }

    fun feedLine(lines: Int) { page += "feed $lines lines" }

    fun feedPixel(dots: Int) { page += "feed $dots dots" }

    fun cutPaper() { page += "cut" }

    /** The size is read from the PNG's header. */
    fun addImage(png: ByteArray, align: Int, offset: Int) {
        val int = { at: Int -> (at until at + 4).fold(0) { v, i -> (v shl 8) or (png[i].toInt() and 0xFF) } }
        page += "image ${int(16)}x${int(20)} dots align $align"
    }

    /** Prints the queued page, then reports on another thread as the driver does. */
    fun startPrint(listener: OnPrintListener) {
        if (!open) throw OmniDriverException("printer not open")
        page.forEach { println("[LANDI printer] $it") }
        page.clear()
        Thread { listener.onFinish() }.start()
    }

    fun closeDevice() { open = false }
}
