/*
 * Exercises PrintAgent.runOnce against a scripted Endpoint, a Store whose clearPairing nulls the
 * token, and a FileJournal, with the clock fixed at 10 × PRUNE_MS. The journal takes each job from
 * CLAIMED to WRITTEN once sent, then to REPORTED. The tests show that restarts and re-deliveries
 * do not reprint, and how offline, refused and revoked rounds end.
 */
package com.teltavel.print

import com.teltavel.core.ApiResult
import com.teltavel.core.Claimed
import com.teltavel.core.ClaimedJob
import com.teltavel.core.DeviceApi
import com.teltavel.core.DeviceStore
import com.teltavel.core.FoundPrinter
import com.teltavel.print.PrintAgent.State
import com.teltavel.print.PrintJournal.Entry
import com.teltavel.print.PrintJournal.State.CLAIMED
import com.teltavel.print.PrintJournal.State.REPORTED
import com.teltavel.print.PrintJournal.State.WRITTEN
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PrintAgentTest {
    @get:Rule val tmp = TemporaryFolder()

    private val ticket = EscPos.INIT + "Table 4\n".toByteArray()
    /**
     * With the clock at ten prune windows, an entry stamped 0 is old enough to be pruned.
     */
    private val now = 10 * PrintAgent.PRUNE_MS

    /** The cloud side: claims answered in turn, each result recorded and answered with [answer]. */
    private class Endpoint(vararg claims: ApiResult<Claimed>) : AgentEndpoint {
        /**
         * Each claim call takes the next scripted answer; with none left removeAt throws, so the
         * count at the end also proves no extra claim was made.
         */
        val claims = claims.toMutableList()
        val reports = mutableListOf<Triple<String, Boolean, String?>>()
        var answer: ApiResult<String> = ApiResult.Ok("ok")
        override val canDiscover = false
        override val revokedMessage = "revoked"
        override fun claim(id: String, token: String, limit: Int, discover: Boolean, bluetooth: List<String>,
                           usb: List<String>, builtinText: String?) = claims.removeAt(0)
        override fun result(id: String, token: String, jobId: String, ok: Boolean, error: String?) =
            answer.also { reports += Triple(jobId, ok, error) }
        override fun discoverResult(id: String, token: String, requestId: String, found: List<FoundPrinter>,
                                    error: String?) = ApiResult.Ok("")
    }

    private class Store : DeviceStore {
        var token: String? = "token"
        override fun token() = token
        override fun deviceUuid() = "device-1"
        override fun clearPairing() { token = null }
    }

    private fun job(id: String, ip: String = "192.168.1.50", port: Int = 9100) =
        ClaimedJob(id, Base64.getEncoder().encodeToString(ticket), ClaimedJob.Printer("p-$ip", "Bar", ip, port))

    private fun claimed(vararg jobs: ClaimedJob): ApiResult<Claimed> = ApiResult.Ok(Claimed(jobs.toList(), 5))

    private fun agent(endpoint: Endpoint, journal: PrintJournal, store: Store = Store(), transport: PrinterTransport) =
        PrintAgent(DeviceApi("https://app.vendor.example"), store, journal, transport, clock = { now }, endpoint = endpoint)

    @Test
    fun `a claimed job prints on a raw TCP printer and the built-in one and is reported`() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            val received = CompletableFuture.supplyAsync { printer.accept().use { it.getInputStream().readBytes() } }
            val builtIn = mutableListOf<ByteArray>()
            // Using RoutingTransport.BUILTIN as the address sends j2 to the built-in lambda
            // instead of TCP.
            val endpoint = Endpoint(claimed(job("j1", "127.0.0.1", printer.localPort), job("j2", RoutingTransport.BUILTIN)))
            val journal = FileJournal(File(tmp.root, "print/journal.log"))
            val transport = RoutingTransport(TcpPrinterTransport(PrinterAddressPolicy(true))) { _, _, data ->
                builtIn += data; SendResult(true)
            }

            val round = agent(endpoint, journal, transport = transport).runOnce()

            assertArrayEquals(ticket, received.get(5, TimeUnit.SECONDS))
            assertArrayEquals(ticket, builtIn.single())
            assertEquals(listOf("j1" to "ok", "j2" to "ok"), round.results)
            assertEquals(listOf(Triple("j1", true, null), Triple("j2", true, null)), endpoint.reports)
            assertEquals(listOf(REPORTED, REPORTED), journal.all().map { it.state })
        }
    }

    @Test
    fun `after a restart the journal keeps jobs from printing twice`() {
        val file = File(tmp.root, "print/journal.log")
        FileJournal(file).apply {
            put(Entry("old", REPORTED, true, null, 0))
            put(Entry("crashed", CLAIMED, null, null, now))
            put(Entry("unreported", CLAIMED, null, null, now))
            // The later WRITTEN entry for "unreported" replaces its CLAIMED one, and its error
            // holds a tab and a newline that must survive the file.
            put(Entry("unreported", WRITTEN, false, "Paper jam\tcover\nopen", now))
            put(Entry("done", REPORTED, true, null, now))
        }
        val sent = mutableListOf<String>()
        val endpoint = Endpoint(claimed(job("crashed"), job("done")))

        // No host is sent to: a CLAIMED entry without WRITTEN and a REPORTED one both stop a
        // reprint.
        agent(endpoint, FileJournal(file)) { host, _, _ -> sent += host; SendResult(true) }.runOnce()

        assertEquals(emptyList<String>(), sent)
        // The leftover written result is reported first, with its error text intact.
        assertEquals(Triple("unreported", false, "Paper jam\tcover\nopen"), endpoint.reports[0])
        // The crashed job is reported as failed, and the done one with its stored success.
        assertEquals(listOf("crashed" to false, "done" to true), endpoint.reports.drop(1).map { it.first to it.second })
        // Every job is now reported, and the day-old entry is pruned from the file.
        val reloaded = FileJournal(file).all()
        // The entry from time 0 is pruned, and the rest are all REPORTED.
        assertEquals(setOf("crashed", "unreported", "done"), reloaded.map { it.jobId }.toSet())
        assertEquals(setOf(REPORTED), reloaded.map { it.state }.toSet())
    }

    @Test
    fun `offline, refused and revoked rounds`() {
        val store = Store()
        val endpoint = Endpoint(
            ApiResult.Unavailable("down"), ApiResult.Refused(403, "blocked", "not allowed"),
            claimed(job("j1")), claimed(job("j1")), ApiResult.NotPaired,
        )
        var sends = 0
        val agent = agent(endpoint, FileJournal(File(tmp.root, "j.log")), store) { _, _, _ -> sends++; SendResult(true) }

        // An unreachable claim gives OFFLINE, with OFFLINE_MS as the next delay and the message as
        // lastError.
        assertEquals(PrintAgent.Round(State.OFFLINE, emptyList(), PrintAgent.OFFLINE_MS), agent.runOnce())
        assertEquals("down", agent.status().lastError)
        assertEquals(PrintAgent.Round(State.REFUSED, emptyList(), PrintAgent.REFUSED_MS), agent.runOnce())
        // The report fails: the job stays written and is re-reported, and its second delivery is not printed.
        endpoint.answer = ApiResult.Unavailable("down")
        // j1 is claimed and printed, but its report fails, so the round is OFFLINE.
        assertEquals(State.OFFLINE, agent.runOnce().state)
        endpoint.answer = ApiResult.Ok("ok")
        // The second delivery of j1 is reported but not printed, so sends stays 1.
        assertEquals(listOf("j1" to "ok"), agent.runOnce().results)
        assertEquals(1, sends)
        // All three reports are for j1, though it was sent once.
        assertEquals(listOf("j1", "j1", "j1"), endpoint.reports.map { it.first })

        // NotPaired clears the stored token and shows the endpoint's revokedMessage.
        assertEquals(State.REVOKED, agent.runOnce().state)
        assertNull(store.token)
        assertEquals("revoked", agent.status().lastError)
        assertEquals(State.NOT_PAIRED, agent.runOnce().state)
        // With no token the next round makes no claim, so every scripted answer was used exactly
        // once.
        assertEquals(0, endpoint.claims.size)
    }
}
