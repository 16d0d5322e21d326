package com.teltavel.print

import com.teltavel.core.ApiResult
import com.teltavel.core.ClaimedJob
import com.teltavel.core.DeviceApi
import com.teltavel.core.DeviceStore
import com.teltavel.core.DiscoverAsk
import com.teltavel.core.FoundPrinter
import com.teltavel.core.Logger
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * The print half of the agent. It talks to the server only through its
 * [AgentEndpoint] and treats every answer as final: there is no path that
 * retries a send that may have happened.
 *
 * One [runOnce] round is:
 *  1. claim a batch of jobs,
 *  2. send each job's bytes to its printer - unless the journal says it was
 *     already printed, in which case the saved result is re-reported,
 *  3. report the result, journaled so a crash between send and report can
 *     never print the ticket twice.
 *
 * The [PrintJournal] is the local seen-set: claimed-before-send marks an
 * attempt (so a job interrupted by a crash is marked abandoned on the next
 * launch instead of being sent again), printed-before-report keeps a late
 * delivery of the same job from printing twice.
 */
class PrintAgent(
    private val api: DeviceApi,
    private val store: DeviceStore,
    private val journal: PrintJournal,
    private val transport: PrinterTransport,
    private val log: Logger = Logger.stdout,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val claimLimit: Int = 10,
    /** Bluetooth transport, null on a device that cannot print over
     *  Bluetooth - such jobs are then reported as unprintable. */
    private val bluetooth: PrinterTransport? = null,
    /** Bonded printers' addresses for the server's device picker;
     *  empty when the platform grants none. */
    private val pairedBluetooth: () -> List<String> = { emptyList() },
    /** USB transport, null on an agent without USB-printer support. */
    private val usb: PrinterTransport? = null,
    /** Attached printer models for the server's device picker; empty
     *  when the agent has no USB host stack or claims nothing. */
    private val attachedUsb: () -> List<String> = { emptyList() },
    /** LAN scanner, null on a platform without one - discover jobs are
     *  then not asked for. */
    private val scanner: PrinterScanner? = null,
    /** The delivery protocol. */
    private val endpoint: AgentEndpoint = DeviceEndpoint(api),
    /** The built-in printer's text, read fresh per round; null when there
     *  is none. */
    private val builtInText: () -> String? = { null },
    /** Copies the confirmed USB enumeration into the transport so
     *  jobs can resolve to their model - wired only where it exists. */
    private val usbPrintersSetUp: (List<String>) -> Unit = {},
) {
    enum class State { NOT_PAIRED, RUNNING, OFFLINE, REVOKED, REFUSED }

    data class PrinterStatus(
        val id: String,
        val name: String?,
        val address: String,
        val ok: Boolean,
        val error: String?,
        val at: Long,
    )

    data class Status(
        val state: State,
        val lastPollAt: Long?,
        val lastError: String?,
        val printed: Int,
        val failed: Int,
        val printers: List<PrinterStatus>,
    )

    data class Round(val state: State, val results: List<Pair<String, String>>, val nextPollMs: Long)

    @Volatile private var state = State.NOT_PAIRED
    @Volatile private var lastPollAt: Long? = null
    @Volatile private var lastError: String? = null
    @Volatile private var printed = 0
    @Volatile private var failed = 0
    private val printers = ConcurrentHashMap<String, PrinterStatus>()
    // Read and written only inside the synchronized runOnce, so it does not need to be volatile.
    private var recovered = false

    // Printers are listed from the least to the most recently used. Each field is read separately.
    fun status(): Status = Status(state, lastPollAt, lastError, printed, failed, printers.values.sortedBy { it.at })

    /** One claim/print/report round. */
    @Synchronized
    fun runOnce(): Round {
        // With no token, the round ends before any journal work or network call.
        val token = store.token()
            ?: return Round(State.NOT_PAIRED, emptyList(), IDLE_MS).also { state = State.NOT_PAIRED }
        val deviceUuid = store.deviceUuid()

        // Runs once per agent instance, and only after a token exists. It must run before anything
        // else touches the journal, so that a CLAIMED entry left by a crash is never taken as an
        // attempt from this session.
        if (!recovered) {
            recover()
            recovered = true
        }

        // Retry any print result that failed to report last round first.
        for (e in journal.all().filter { it.state == PrintJournal.State.WRITTEN }) {
            // A null ok counts as a failure. Passing no results list leaves these late reports out
            // of this round's results.
            deliver(deviceUuid, token, e.jobId, e.ok == true, e.error, null)
                ?.let { return it }
        }

        // The claim also carries the paired Bluetooth and attached USB
        // printers and the built-in printer's text; each stays empty when
        // unavailable or when reading it fails.
        val claimed = endpoint.claim(
            deviceUuid, token, claimLimit,
            scanner != null && endpoint.canDiscover,
            if (bluetooth != null && endpoint.canDiscover) {
                // A picker that throws sends an empty list rather than failing the claim.
                runCatching { pairedBluetooth() }.getOrDefault(emptyList())
            } else emptyList(),
            if (usb != null && endpoint.canDiscover) {
                runCatching { attachedUsb() }.getOrDefault(emptyList())
            } else emptyList(),
            runCatching { builtInText() }.getOrNull(),
        )
        if (claimed is ApiResult.Ok) {
            // The picker snapshot was just confirmed by the server; its
            // ids may now resolve usb:NNN prints to models.
            claimed.value.usbPrinters?.let { runCatching { usbPrintersSetUp(it) } }
        }
        when (claimed) {
            is ApiResult.Ok -> {
                state = State.RUNNING
                lastPollAt = clock()
                lastError = null
                val (jobs, nextPollSeconds) = claimed.value
                val results = mutableListOf<Pair<String, String>>()
                for (job in jobs) {
                    val send = printOne(job)
                    deliver(deviceUuid, token, job.id, send.ok, send.error, results)
                        ?.let { return it.copy(results = results + it.results) }
                }
                // Discovery last: it would delay every print answer in the
                // round if it led.
                claimed.value.discover?.let { ask ->
                    scanner?.let { discover(deviceUuid, token, ask, it) }
                }
                // Runs only after a successful claim, so the journal is never pruned while the
                // server is unreachable.
                journal.prune(PRUNE_MS, clock())
                // A full batch means there is more waiting - fetch again
                // immediately instead of idling between batches.
                val next = if (jobs.size >= claimLimit) 0L else nextPollSeconds * 1000L
                return Round(state, results, next)
            }
            ApiResult.NotPaired -> return revoked()
            is ApiResult.Refused -> {
                state = State.REFUSED
                lastError = claimed.message
                return Round(state, emptyList(), REFUSED_MS)
            }
            is ApiResult.Unavailable -> {
                state = State.OFFLINE
                lastError = claimed.message
                return Round(state, emptyList(), OFFLINE_MS)
            }
        }
    }

    /** A claimed entry without a result is a job we attempted but never
     *  reported - likely a crash mid-print. Mark it abandoned so it is never
     *  re-attempted; the server marks it for Reprint. */
    private fun recover() {
        for (e in journal.all().filter { it.state == PrintJournal.State.CLAIMED }) {
            log.warn(TAG, "job ${e.jobId}: the app stopped before printing it; the server will mark it for Reprint")
            // The entry keeps its ok and error and gets a fresh timestamp.
            journal.put(PrintJournal.Entry(e.jobId, PrintJournal.State.ABANDONED, e.ok, e.error, clock()))
        }
    }

    private fun printOne(job: ClaimedJob): SendResult {
        journal.get(job.id)?.let { e ->
            when (e.state) {
                // A past session tried this job and then died - never re-send.
                PrintJournal.State.ABANDONED ->
                    return SendResult(false, "This device stopped mid-print earlier; use Reprint if the ticket is missing")
                // Already attempted: report the saved result rather than
                // risk a second ticket.
                PrintJournal.State.CLAIMED, PrintJournal.State.WRITTEN ->
                    return SendResult(e.ok == true, e.error ?: "Duplicate delivery held back")
                // Reported as printed and offered again: never re-print.
                // A reported failure is tried again.
                PrintJournal.State.REPORTED -> if (e.ok == true) {
                    log.warn(TAG, "job ${job.id} came back after it printed here; not printing it again")
                    return SendResult(true, null)
                }
            }
        }
        // The decode and size checks come before the CLAIMED entry, so a bad payload is reported
        // as a failure without ever being marked as attempted.
        val bytes: ByteArray = try {
            Base64.getDecoder().decode(job.payload_b64)
        } catch (_: IllegalArgumentException) {
            return SendResult(false, "The print job was damaged in transit")
        }
        // MAX_JOB_BYTES is 2 * 1024 * 1024 = 2,097,152 bytes.
        if (bytes.size > MAX_JOB_BYTES) {
            return SendResult(false, "The print job is too large")
        }
        // Marks the attempt before any byte leaves the device. If the app dies mid-send, this
        // entry stays CLAIMED, and recover() turns it into ABANDONED, so the job is never sent a
        // second time.
        journal.put(PrintJournal.Entry(job.id, PrintJournal.State.CLAIMED, null, null, clock()))
        val result = when {
            job.printer.isUsb -> usb?.send(job.printer.ip, job.printer.port, bytes)
                ?: SendResult(false, "This device cannot print to USB printers - update the chain29 app")
            job.printer.isBluetooth -> bluetooth?.send(job.printer.ip, job.printer.port, bytes)
                ?: SendResult(false, "This device cannot print to Bluetooth printers - update the chain29 app")
            else -> transport.send(job.printer.ip, job.printer.port, bytes)
        }
        // Saved before reporting. If the report then fails, the WRITTEN entry is re-reported at
        // the start of the next round instead of being printed again.
        journal.put(PrintJournal.Entry(job.id, PrintJournal.State.WRITTEN, result.ok, result.error, clock()))
        // The address as the status page shows it.
        val shown = when {
            job.printer.isBluetooth -> "Bluetooth ${job.printer.ip}"
            job.printer.isUsb -> job.printer.ip
            else -> "${job.printer.ip}:${job.printer.port}"
        }
        // One entry per printer id, and the latest attempt replaces the earlier one.
        printers[job.printer.id] = PrinterStatus(job.printer.id, job.printer.name, shown, result.ok, result.error, clock())
        // Counts send outcomes only. Journal short-circuits and payload rejections return earlier
        // and are not counted.
        if (result.ok) printed++ else failed++
        return result
    }

    /** Scan for printers and post the hits - always posting; any failure
     *  becomes a message riding the answer, never a swallowed round. */
    private fun discover(
        deviceUuid: String,
        token: String,
        ask: DiscoverAsk,
        scanner: PrinterScanner,
    ) {
        var found: List<FoundPrinter>
        var message: String?
        try {
            found = scanner.scan(ask.port, ask.timeout_ms)
            message = null
        } catch (e: Exception) {
            // Anything the scanner throws is this round's failure to report,
            // nothing more - the agent keeps printing.
            found = emptyList()
            // Only the exception's class name is passed to the server, not its message.
            message = "Could not search the network (${e.javaClass.simpleName})"
        }
        when (val result = endpoint.discoverResult(deviceUuid, token, ask.id, found, message)) {
            is ApiResult.Ok -> log.info(TAG, "find printers: ${found.size} found")
            else -> log.warn(TAG, "find printers: the answer was not taken ($result)")
        }
    }

    /** Report one job's result. Returns a terminal [Round] when the round
     *  should stop, or null to continue to the next job. */
    private fun deliver(
        deviceUuid: String,
        token: String,
        jobId: String,
        ok: Boolean,
        error: String?,
        results: MutableList<Pair<String, String>>?,
    ): Round? {
        when (val r = endpoint.result(deviceUuid, token, jobId, ok, error)) {
            is ApiResult.Ok -> {
                finish(jobId, ok, error)
                results?.add(jobId to r.value)
                return null
            }
            is ApiResult.Refused -> {
                // A non-retryable answer. Persist the result so we never
                // re-print, but do NOT stop the round - one such job must
                // not stop the whole batch.
                finish(jobId, ok, error)
                // Only the HTTP status is kept in the round's results. The journal still keeps the
                // send result.
                results?.add(jobId to "refused:${r.status}")
                return null
            }
            // Stops the whole round. Any remaining jobs in the batch stay unprinted.
            ApiResult.NotPaired -> return revoked()
            is ApiResult.Unavailable -> {
                // Transient: leave the journal at WRITTEN so the next round
                // re-reports.
                state = State.OFFLINE
                lastError = r.message
                // Ends the round early. The rest of the batch is neither printed nor journaled.
                return Round(state, emptyList(), OFFLINE_MS)
            }
        }
    }

    private fun finish(jobId: String, ok: Boolean, error: String?) {
        journal.put(PrintJournal.Entry(jobId, PrintJournal.State.REPORTED, ok, error, clock()))
    }

    private fun revoked(): Round {
        log.warn(TAG, "the server no longer accepts this device (unpaired or replaced); stopping")
        // With the pairing cleared, the next runOnce returns NOT_PAIRED at the token check and
        // makes no server call.
        store.clearPairing()
        state = State.REVOKED
        lastError = endpoint.revokedMessage
        return Round(state, emptyList(), IDLE_MS)
    }

    companion object {
        private const val TAG = "PrintAgent"
        const val IDLE_MS = 30_000L        // not paired or revoked: quiet check
        const val OFFLINE_MS = 10_000L     // backend unreachable: back off
        const val REFUSED_MS = 60_000L     // server refused: don't hammer
        /**
         * 86,400,000 ms is 24 hours.
         */
        const val PRUNE_MS = 86_400_000L   // journal retention: one day
        const val MAX_JOB_BYTES = 2 * 1024 * 1024
    }
}
