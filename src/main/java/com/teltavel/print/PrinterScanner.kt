package com.teltavel.print

import com.teltavel.core.FoundPrinter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds RAW printers (port 9100 by default) on the store networks.
 *
 * Two things run at once: every address of each local store subnet is
 * probed, and announcements are listened for. The results are merged into
 * one list, with names taken from the announcements.
 *
 * The three function types (`localNets`, `probe`, `announced`) are the whole
 * of its environment. The class defaults them for production; a test passes
 * fakes and runs the real scan loop offline.
 */
class PrinterScanner(
    /** The phone's local IPv4 networks (address + prefix length). */
    private val localNets: () -> List<LocalNet> = ::storeNets,

    /** Whether [port] answers at [host] within [timeoutMs]. */
    private val probe: (host: String, port: Int, timeoutMs: Int) -> Boolean = ::tcpAnswers,

    /** Announces heard within [timeoutMs]. */
    private val announced: (timeoutMs: Int) -> List<FoundPrinter> = { emptyList() },

    /** Number of concurrent probes, kept within 1..128. */
    private val workers: Int = 128,
) {

    /**
     * The address ranges this scan will probe, in plain text, for the UI to
     * show. Derived from the same nets [scan] uses.
     */
    fun searchedRanges(): List<String> =
        localNets().filter { storeNetwork(it.address) }
            .map(::range)
            .distinct()
            .take(MAX_SUBNETS)
            .filter(List<String>::isNotEmpty)
            .map { "${it.first()} - ${it.last()}" }

    /** Blocking. Call from a background thread. */
    fun scan(port: Int = 9100, timeoutMs: Int = DEFAULT_TIMEOUT_MS): List<FoundPrinter> {
        require(port in 1..65535) { "bad port" }
        // The timeout is clamped, so 50 becomes 100 and 10000 becomes 3000.
        val timeout = timeoutMs.coerceIn(100, 3000)
        val nets = localNets().filter { storeNetwork(it.address) }
        val own = nets.map { it.address.hostAddress }.toSet()
        val targets = nets.map(::range)
            .distinct()                  // identical subnets scan once
            .take(MAX_SUBNETS)
            .flatten()
            .distinct()
            .filterNot(own::contains)    // never probe ourselves
            .take(MAX_HOSTS)
        // With no store network, no thread pool is created.
        if (targets.isEmpty()) return emptyList()

        // Start listening before the probes so announcements gather while they run.
        val pool = Executors.newFixedThreadPool(workers.coerceIn(1, 128)) { r ->
            Thread(r, "chain29-scan").apply { isDaemon = true }
        }
        try {
            val hearing = pool.submit(Callable {
                runCatching { announced(ANNOUNCE_MS) }.getOrDefault(emptyList())
            })
            // The listener holds one pool thread for its whole window, so at most workers - 1
            // probes run beside it.
            val probes = targets.map { ip ->
                pool.submit(Callable<String?> {
                    // A probe that throws counts as closed.
                    val open = runCatching { probe(ip, port, timeout) }.getOrDefault(false)
                    if (open) ip else null
                })
            }
            // Each probe gets its timeout plus two seconds of slack.
            val hosts = probes.mapNotNull { f ->
                runCatching { f.get(timeout + 2_000L, TimeUnit.MILLISECONDS) }.getOrNull()
            }
            // A listener that fails or times out adds nothing; the wait is 3500 + 2000 = 5500 ms.
            val heard = runCatching { hearing.get(ANNOUNCE_MS + 2000L, TimeUnit.MILLISECONDS) }
                .getOrDefault(emptyList())
                // Keep only announcements from store-network addresses other than our own.
                .filter { f ->
                    runCatching { storeNetwork(InetAddress.getByName(f.ip) as Inet4Address) }
                        .getOrDefault(false) && f.ip !in own
                }
            return merge(hosts.map { FoundPrinter(ip = it, port = port) }, heard)
        } finally {
            // Interrupts any probes still running; the threads are daemons, so they cannot keep
            // the process alive.
            pool.shutdownNow()
        }
    }

    companion object {
        const val MAX_SUBNETS = 4
        /**
         * Four /22 sweeps would give 4088 hosts; the list is cut after the first 2048.
         */
        const val MAX_HOSTS = 2048
        const val DEFAULT_TIMEOUT_MS = 1000
        const val ANNOUNCE_MS = 3500
        const val WIDEST_PREFIX = 22

        /**
         * Probed printers first, named from the announcements; then announced
         * printers no probe found, each address once.
         */
        fun merge(
            answered: List<FoundPrinter>,
            heard: List<FoundPrinter>,
        ): List<FoundPrinter> {
            // A record with no usable name is no name at all; the first named
            // record per address wins.
            val names = heard.filter { !it.name.isNullOrBlank() }
                .groupBy { it.ip }
                .mapValues { it.value.first().name }
            // A probed record takes only an announced name, and gets null if none was heard.
            val printers = answered.map { it.copy(name = names[it.ip]) }.toMutableList()
            val seen = printers.map { it.ip }.toMutableSet()
            for (h in heard) {
                // A record with an out-of-range port is skipped without marking its address seen,
                // so a later valid record for that address still gets in.
                if (h.port in 1..65535 && h.ip !in seen) {
                    printers += FoundPrinter(h.ip, h.port, names[h.ip])
                    seen += h.ip
                }
            }
            return printers
        }

        /**
         * Host addresses of the subnet of [net]. Prefixes wider than /22 sweep a
         * /22; an unusable prefix is treated as /24.
         */
        fun range(net: LocalNet): List<String> {
            // Prefixes 31 and 32 would leave no hosts between the network and broadcast addresses,
            // so they fall back to /24, as do 0 and negatives.
            val prefix = net.prefix.takeIf { it in 1..30 } ?: 24
            // Never wider than /22, so a /16 sweeps only the /22 holding our own address, which is
            // 1022 hosts.
            val cap = prefix.coerceAtLeast(WIDEST_PREFIX)
            val raw = net.address.address
            val ip = raw.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
            val hostBits = 32 - cap
            val span = (1L shl hostBits) - 1
            // Clearing the host bits gives the network address; a /24 has span 255, which yields
            // .1 through .254.
            val base = ip and span.inv()
            // Skips the network and broadcast addresses.
            return (1..span - 1).map { off ->
                val v = base + off
                "${(v shr 24) and 0xFF}.${(v shr 16) and 0xFF}.${(v shr 8) and 0xFF}.${v and 0xFF}"
            }
        }

        /**
         * Private (site-local), link-local or carrier-grade NAT (100.64/10)
         * addresses; never loopback, wildcard or multicast.
         */
        fun storeNetwork(a: Inet4Address): Boolean =
            !a.isLoopbackAddress && !a.isAnyLocalAddress && !a.isMulticastAddress &&
                (a.address[0].toInt() and 0xFF == 100 && a.address[1].toInt() and 0xC0 == 64 ||
                    a.isSiteLocalAddress || a.isLinkLocalAddress)

        /** The phone's local IPv4 networks (address + prefix length). */
        fun storeNets(): List<LocalNet> = runCatching {
            // Any failure while listing interfaces yields no nets, and scan then returns an empty
            // list.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { it.interfaceAddresses }
                .mapNotNull { ifa ->
                    (ifa.address as? Inet4Address)?.let { LocalNet(it, ifa.networkPrefixLength.toInt()) }
                }
        }.getOrElse { emptyList() }

        /** Whether a TCP connection to [host]:[port] is accepted within [timeoutMs]. */
        fun tcpAnswers(host: String, port: Int, timeoutMs: Int): Boolean =
            try { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }; true }
            catch (e: Exception) { false }
    }

    data class LocalNet(val address: Inet4Address, val prefix: Int)
}
