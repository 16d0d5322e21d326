/*
 * Sends a job's bytes over one plain TCP connection and turns each way the send can end into a
 * SendResult with a message. The host must pass the policy and the port must lie in 1..65535
 * before any socket is made. Connect failures are told apart by their exception type. A task on
 * one shared daemon thread closes the socket if the write outlasts writeTimeoutMs, which turns a
 * stalled write into an IOException, and the outer finally closes the socket on every path, early
 * returns included.
 */
package com.teltavel.print

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sends a job's bytes to a raw network printer (port 9100 style): connect, write, close. The
 * host must pass [policy]. A write that has not finished within [writeTimeoutMs] is cut off.
 */
class TcpPrinterTransport(
    private val policy: PrinterAddressPolicy,
    private val connectTimeoutMs: Int = 5_000,
    private val writeTimeoutMs: Long = 20_000,
) : PrinterTransport {

    override fun send(host: String, port: Int, data: ByteArray): SendResult {
        if (!policy.allows(host)) return SendResult(false, "The printer address $host is not on this store's network")
        if (port !in 1..65535) return SendResult(false, "The printer port $port is not valid")
        val where = "$host:$port"
        val socket = Socket()
        return try {
            try {
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            } catch (_: SocketTimeoutException) {
                return SendResult(false, "The printer at $where did not answer - is it on?")
            } catch (_: ConnectException) {
                return SendResult(false, "The printer at $where refused the connection - check its address and port")
            } catch (_: UnknownHostException) {
                // Only a host name can fail to resolve here, and the policy lets a name through
                // only when it allows any host.
                return SendResult(false, "The printer address $host is unknown")
            }
            // Java sockets have no write timeout: a stalled write is ended by closing the socket.
            val guard = WATCHDOG.schedule({ runCatching { socket.close() } }, writeTimeoutMs, TimeUnit.MILLISECONDS)
            try {
                socket.getOutputStream().apply { write(data); flush() }
            } catch (_: IOException) {
                // isDone is true once the watchdog has closed the socket, so the message tells a
                // write that ran out of time from a printer that hung up.
                return SendResult(
                    false,
                    if (guard.isDone) "The printer at $where stopped taking data" else "The printer at $where dropped the connection",
                )
            } finally {
                guard.cancel(false)
            }
            SendResult(true)
        } catch (e: IOException) {
            // Connect errors that the catches above do not match end here.
            SendResult(false, "Could not print to $where (${e.message ?: e.javaClass.simpleName})")
        } finally {
            runCatching { socket.close() }
        }
    }

    private companion object {
        val WATCHDOG = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "chain29-print-timeout").apply { isDaemon = true }
        }
    }
}
