// The start command (stubs/start/run): starts the API stand-in and the app under Robolectric and
// plays the POS page's part, posting each line of standard input through Chain29Native and printing
// each reply and push. Not a test: no class name here matches surefire's patterns.
package com.teltavel.stubs.start

import com.teltavel.stubs.api.ApiStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

object Start {
    /** The API stand-in's flags, handed into the sandbox (its classes are loaded apart from these). */
    const val FLAGS = "chain29.start.flags"

    /** Flags: --printer HOST:PORT (a raw printer stand-in, repeatable); the rest as ApiStandIn.main takes them. */
    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size % 2 == 0) { "each flag needs a value" }
        val api = mutableListOf<String>()
        args.toList().chunked(2).forEach { (flag, value) ->
            if (flag == "--printer") RawPrinter(value.substringBeforeLast(':'), value.substringAfterLast(':').toInt()).start()
            else api += listOf(flag, value)
        }
        ApiStandIn.fromFlags(api.toTypedArray()) // a bad flag fails here, before the sandbox starts
        System.setProperty(FLAGS, api.joinToString("\n"))
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val flags = System.getProperty(Start.FLAGS).split("\n").filter { it.isNotEmpty() }
        val lines = LinkedBlockingQueue<String>()
        Thread({ System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put(END) }, "stdin")
            .apply { isDaemon = true; start() }
        AppHost(ApiStandIn.fromFlags(flags.toTypedArray())) { println("< $it") }.use { host ->
            println("[start] the app is up: type a bridge message (JSON) or api /admin/PATH JSON, a line each")
            while (true) {
                host.pump()
                val next = lines.poll(50, TimeUnit.MILLISECONDS) ?: continue
                if (next === END) break
                val line = next.trim()
                if (line.isEmpty()) continue
                println("> $line")
                if (line.startsWith("api ")) println("< api " + admin(line.removePrefix("api ").trim()))
                else if (!host.post(line)) println("< (the page has no Chain29Native)")
            }
            // Input ended: let pending replies, print rounds and scans finish.
            host.pumpUntil(DRAIN_MS) { false }
        }
    }

    /** "PATH BODY" posted to the API stand-in's admin, answered as "STATUS BODY". */
    private fun admin(request: String): String {
        val c = URL("https://app.vendor.example" + request.substringBefore(' ')).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(request.substringAfter(' ', "{}").toByteArray()) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }
        return "${c.responseCode} ${body.orEmpty()}"
    }

    private companion object {
        val END = String(charArrayOf('\u0000'))
        const val DRAIN_MS = 6_000L
    }
}
