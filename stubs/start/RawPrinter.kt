// Stands for a raw TCP (port 9100 style) network printer on the store network: it takes each
// connection's bytes and writes what a printer would do with them (read by EscPosReader) to
// standard output, one line each. A connection without data (a scan's probe) prints nothing.
package com.teltavel.stubs.start

import com.teltavel.print.EscPosReader
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

class RawPrinter(private val host: String, private val port: Int) {

    fun start(): RawPrinter {
        val server = ServerSocket().apply { bind(InetSocketAddress(host, port)) }
        daemon { while (true) server.accept().let { daemon { print(it) } } }
        println("[raw printer] listening on $host:$port")
        return this
    }

    private fun print(socket: Socket) {
        val bytes = socket.use { it.getInputStream().readBytes() }
        if (bytes.isEmpty()) return
        println("[raw printer $host:$port] ${bytes.size} bytes")
        EscPosReader.read(bytes).forEach { op ->
            println("[raw printer $host:$port] " + when (op) {
                is EscPosReader.Op.Text -> "text [${op.style.align.name.lowercase()}" +
                    (if (op.style.doubleWidth) " wide" else "") + (if (op.style.doubleHeight) " tall" else "") + "] ${op.line}"
                is EscPosReader.Op.Image -> "image ${op.widthDots}x${op.height} dots"
                else -> op.toString()
            })
        }
    }

    private fun daemon(run: () -> Unit) = Thread(run, "raw-printer").apply { isDaemon = true; start() }
}
