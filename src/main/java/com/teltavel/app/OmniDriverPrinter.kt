/*
 * Drives a LANDI terminal's built-in printer and cash drawer through a bound driver service and
 * exposes them as a BuiltInRoute. The synchronized send and openDrawer both call connect first. On
 * a background thread, connect starts the bind and waits on a latch that the connection callbacks
 * release, and those callbacks record the connected flag and the last problem. send then hands the
 * bytes and a new Device to LinePrinterJob.run; Device performs the printer operations on the
 * driver's Printer and blocks until the queued job reports back. After a refused bind, present()
 * says no for 30 s.
 */
package com.teltavel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import com.teltavel.print.BuiltInRoute
import com.teltavel.print.EscPosReader
import com.teltavel.print.LandiPrinterStatus
import com.teltavel.print.LinePrinterDevice
import com.teltavel.print.LinePrinterJob
import com.teltavel.print.SendResult
import com.sdksuite.omnidriver.OmniConnection
import com.sdksuite.omnidriver.OmniDriver
import com.sdksuite.omnidriver.api.CashBoxException
import com.sdksuite.omnidriver.api.OmniDriverException
import com.sdksuite.omnidriver.api.OnPrintListener
import com.sdksuite.omnidriver.api.Printer
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Built-in printer and cash drawer of LANDI terminals, driven through the
 * `com.sdksuite.omnidriver` service.
 */
class OmniDriverPrinter(private val context: Context) : BuiltInRoute {

    override val label = "LANDI OmniDriver"

    /** [present] says no for [BIND_RETRY_MS] after the service refused to bind. */
    @Volatile private var bindRefusedAt = 0L
    /**
     * Written by the connection callbacks and read by connect after its latch opens, so it is
     * volatile.
     */
    @Volatile private var connected = false
    @Volatile private var lastProblem: String? = null
    /**
     * Holds the latch of the connect call in progress, or null, so callbacks arriving when nobody
     * waits release nothing.
     */
    private val waiting = AtomicReference<CountDownLatch?>(null)

    /**
     * Zero means never refused or cleared by a later connect; refused at time t, this stays true
     * until t + 29,999 ms.
     */
    private val bindRefused get() = bindRefusedAt != 0L &&
        System.currentTimeMillis() - bindRefusedAt < BIND_RETRY_MS

    /** The driver is available when its service package is installed. */
    fun serviceInstalled(): Boolean = runCatching {
        // getPackageInfo throws when the package is missing, and runCatching turns that into
        // false.
        context.packageManager.getPackageInfo(SERVICE, 0)
    }.isSuccess

    /**
     * Created on first use, from the application context rather than the given one.
     */
    private val driver by lazy { OmniDriver.me(context.applicationContext) }

    private val connection = object : OmniConnection() {
        override fun onConnected() {
            // Clears the refusal and the problem so present() and status() report ready again.
            connected = true; lastProblem = null; bindRefusedAt = 0L
            waiting.get()?.countDown()
        }

        override fun onDisconnected(reason: Int) {
            connected = false
            // 1: the bind was refused, 2: the service stopped.
            if (reason == 1) bindRefusedAt = System.currentTimeMillis()
            // Kept for status() and for connect to return after its wait.
            lastProblem = when (reason) {
                1 -> "the LANDI printer service would not connect"
                2 -> "the LANDI printer service stopped (it reconnects on the next print)"
                else -> "the LANDI printer service disconnected ($reason)"
            }
            // Releases a waiting connect on failure too, so it returns at once rather than after
            // the full timeout.
            waiting.get()?.countDown()
        }
    }

    override fun requestAccess(): Boolean = true

    /**
     * Inside the refusal window this is false even when the service is installed.
     */
    override fun present(): Boolean = !bindRefused && serviceInstalled()

    /**
     * The order sets the priority: missing service beats refusal, and refusal beats a stale
     * connected flag.
     */
    override fun status(): String = when {
        !serviceInstalled() -> "LANDI printer service not installed"
        bindRefused -> "the LANDI printer service would not connect (tries again in 30 s)"
        connected -> "ready"
        else -> lastProblem ?: "ready (connects on the first print)"
    }

    @Synchronized
    override fun send(host: String, port: Int, data: ByteArray): SendResult {
        // host and port are not used; a connect problem is returned with a printer prefix.
        connect()?.let { return SendResult(false, "Built-in printer: $it") }
        return LinePrinterJob.run(data, Device())
    }

    /** Opens the cash drawer over the same connection and lock as printing. */
    @Synchronized
    fun openDrawer(): SendResult {
        connect()?.let { return SendResult(false, "Cash drawer: $it") }
        return try {
            driver.getCashBox(Bundle()).openBox()
            SendResult(true)
        } catch (e: RuntimeException) {
            SendResult(false, "The cash drawer did not open (${e.message ?: e.javaClass.simpleName})")
        }
    }

    /** Connects on demand and waits up to [CONNECT_WAIT_S] s for the outcome.
     * A call from the main thread is refused instead of waiting there.
     * Returns null when connected, otherwise the problem. */
    private fun connect(): String? {
        if (connected) return null
        // A caller on the main thread is refused rather than blocking it for up to five seconds.
        if (Looper.myLooper() == Looper.getMainLooper())
            return "not connected yet - try again"
        // The latch is published before init so that a callback fired during init finds it.
        val latch = CountDownLatch(1).also { waiting.set(it) }
        try {
            driver.init(connection)
            if (!latch.await(CONNECT_WAIT_S, TimeUnit.SECONDS)) return "the LANDI printer service did not answer"
        } catch (e: RuntimeException) {
            return "the LANDI printer service failed to start (${e.javaClass.simpleName})"
        } finally {
            // Cleared in every outcome so that later callbacks cannot count down a stale latch.
            waiting.set(null)
        }
        // After onDisconnected(1) releases the latch, this returns "the LANDI printer service
        // would not connect".
        return if (!connected) lastProblem ?: "the LANDI printer service is not connected" else null
    }

    private inner class Device : LinePrinterDevice {
        private var printer: Printer? = null
        /**
         * The last scale pair sent, so setFormat is only repeated when the style changes; it
         * starts null in each new Device.
         */
        private var current: Pair<Int, Int>? = null

        override fun open(): String? {
            val printer = driver.getPrinter(Bundle()).also { this.printer = it }
            printer.openDevice(0)
            // A non-null problem from the status check aborts open before any format is set.
            LandiPrinterStatus.beforePrint({ printer.status })?.let { return it }
            printer.setGray(GRAY)
            printer.setFormat(2048, 0x4801)
            return null
        }

        override fun text(line: String, style: EscPosReader.Style) {
            val p = printer ?: return
            // A blank line feeds one line instead of adding empty text.
            if (line.isBlank()) { p.feedLine(1); return }
            // Font sizes stay fixed; the style only changes their scale.
            val scale = scaleOf(style)
            // Two double-width lines in a row send (2, 2) once; a following plain line sends (1,
            // 1).
            if (scale != current) {
                p.setFormat(Bundle().apply {
                    putInt("ascSize", 4); putInt("ascScale", scale.first)
                    putInt("hzSize", 2); putInt("hzScale", scale.second)
                })
                current = scale
            }
            p.addText(line, alignOf(style.align))
        }

        override fun feedLines(lines: Int) { printer?.feedLine(lines) }
        override fun feedDots(dots: Int) { printer?.feedPixel(dots) }
        override fun cut() { printer?.cutPaper() }

        override fun image(image: EscPosReader.Op.Image) {
            val p = printer ?: return
            // The image crosses the IPC as an encoded PNG.
            val bitmap = Bitmap.createBitmap(image.widthDots, image.height, Bitmap.Config.ARGB_8888)
            try {
                val row = IntArray(image.widthDots)
                for (y in 0 until image.height) {
                    for (x in 0 until image.widthDots)
                        row[x] = if (image.black(x, y)) Color.BLACK else Color.WHITE
                    bitmap.setPixels(row, 0, image.widthDots, 0, y, image.widthDots, 1)
                }
                val bytes = ByteArrayOutputStream().let {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    it.toByteArray()
                }
                p.addImage(bytes, alignOf(image.align), 0)
            } finally {
                // Frees the bitmap even when compress or addImage throws.
                bitmap.recycle()
            }
        }

        /** Blocks for up to [PRINT_WAIT_S] s: `startPrint` only queues; the
         * outcome arrives on the listener. */
        override fun print(): SendResult {
            val p = printer ?: return SendResult(false, "The built-in printer is not open")
            // Opened by whichever listener callback fires first.
            val latch = CountDownLatch(1)
            val result = AtomicReference<SendResult>()
            p.startPrint(object : OnPrintListener {
                override fun onFinish() {
                    result.set(SendResult(true))
                    latch.countDown()
                }

                override fun onError(code: Int) {
                    result.set(SendResult(false, "The built-in printer reported an error ($code)"))
                    latch.countDown()
                }
            })
            // On timeout the job may still print, hence the paper warning.
            if (!latch.await(PRINT_WAIT_S, TimeUnit.SECONDS))
                return SendResult(false, "The built-in printer did not confirm within $PRINT_WAIT_S s - check the paper before reprinting")
            return result.get()
        }

        override fun close() {
            // A failing close is swallowed so it cannot replace the print result.
            runCatching { printer?.closeDevice() }
        }

        /**
         * pin is ignored. Only these two driver exceptions become failure results; the outer
         * openDrawer catches any RuntimeException.
         */
        override fun openDrawer(pin: Int): SendResult = try {
            driver.getCashBox(Bundle()).openBox()
            SendResult(true)
        } catch (e: CashBoxException) {
            SendResult(false, "The cash drawer did not open (${e.message ?: "LANDI cash box error"})")
        } catch (e: OmniDriverException) {
            SendResult(false, "The cash drawer is not available on this device (${e.message ?: "LANDI driver error"})")
        }
    }

    companion object {
        /** Package name of the driver service. */
        const val SERVICE = "com.sdksuite.omnidriver"
        private const val CONNECT_WAIT_S = 5L
        private const val PRINT_WAIT_S = 60L
        const val BIND_RETRY_MS = 30_000L
        /** Print density passed to the printer. */
        private const val GRAY = 3

        /**
         * The first value goes to ascScale and the second to hzScale; double width plus double
         * height gives 5 to 5.
         */
        internal fun scaleOf(s: EscPosReader.Style): Pair<Int, Int> = when {
            s.doubleWidth && s.doubleHeight -> 5 to 5
            s.doubleWidth -> 2 to 2
            s.doubleHeight -> 4 to 4
            else -> 1 to 1
        }

        /**
         * The driver's alignment codes, used by both addText and addImage.
         */
        internal fun alignOf(a: EscPosReader.Align) = when (a) {
            EscPosReader.Align.LEFT -> 0
            EscPosReader.Align.CENTER -> 1
            EscPosReader.Align.RIGHT -> 2
        }
    }
}
