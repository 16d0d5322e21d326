package com.teltavel.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.teltavel.core.FoundPrinter
import java.net.Inet4Address
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bonjour/mDNS discovery of network printers via Android's [NsdManager].
 * NSD browses one service type per listener, so we fan out over several
 * printer service types. Only `_pdl-datastream._tcp` hits keep their resolved
 * port; other service types are reported with `port = 0`.
 *
 * Resolves run one at a time and the whole run is bounded by [find]'s
 * `timeoutMs`. Blocks the calling thread.
 */
class BonjourPrinters(context: Context) {
    private val nsd = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager

    fun find(timeoutMs: Int): List<FoundPrinter> {
        val n = nsd ?: return emptyList()
        // The timeout is clamped to 1000..8000 ms; for example, 5000 gives about 3500 ms of
        // browsing and up to 1500 ms of resolving.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceIn(1000, 8000)
        // NSD callbacks can arrive on other threads, so the list is synchronized.
        val collected = Collections.synchronizedList(ArrayList<Pair<String, NsdServiceInfo>>())

        val listeners = SERVICES.map { type ->
            object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) {
                    // Once MAX_SERVICES hits are held, later finds are dropped.
                    if (collected.size < MAX_SERVICES) collected.add(type to info)
                }
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onDiscoveryStarted(t: String) {}
                override fun onDiscoveryStopped(t: String) {}
                override fun onStartDiscoveryFailed(t: String, e: Int) {}
                override fun onStopDiscoveryFailed(t: String, e: Int) {}
            }
        }
        // Listeners that failed to start are left out so we don't try to stop them.
        val started = listeners.filterIndexed { i, l ->
            runCatching { n.discoverServices(SERVICES[i], NsdManager.PROTOCOL_DNS_SD, l) }
                .isSuccess
        }

        // Collect candidates until the resolve share of the budget is left.
        try {
            sleepUntil(deadline - RESOLVE_SHARE_MS)
        } finally {
            // Every started listener is stopped, even if waiting throws.
            started.forEach { runCatching { n.stopServiceDiscovery(it) } }
        }

        // Resolve each distinct service, one at a time, while budget remains.
        val found = ArrayList<FoundPrinter>()
        // A late callback can still add entries, so the list is copied under its lock before
        // iterating.
        val snapshot = synchronized(collected) { collected.toList() }
        // One service can be reported more than once, so duplicates by name and type are resolved
        // only once.
        for ((type, info) in snapshot.distinctBy { it.second.serviceName to it.second.serviceType }) {
            val left = deadline - System.currentTimeMillis()
            if (left < 150) break
            // Each resolve waits for the remaining time or 1500 ms, whichever is less.
            val resolved = resolve(n, info, minOf(left, RESOLVE_SHARE_MS)) ?: continue
            // Only PDL-datastream browses keep their port; other types report the host alone.
            val port = if (type == RAW) resolved.second else 0
            found.add(FoundPrinter(resolved.first, port, info.serviceName))
        }
        // Ready-to-poll (port set) first, then unverified leads; one per IP.
        return found
            .sortedBy { if (it.port > 0) 0 else 1 }
            .distinctBy { it.ip }
    }

    /**
     * Returns the IPv4 address and port, or null if the call throws, fails, times out or yields a
     * non-IPv4 host.
     */
    private fun resolve(n: NsdManager, info: NsdServiceInfo, waitMs: Long): Pair<String, Int>? {
        val done = CountDownLatch(1)
        var out: Pair<String, Int>? = null
        val ok = runCatching {
            n.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, errorCode: Int) { done.countDown() }
                override fun onServiceResolved(i: NsdServiceInfo) {
                    val host = i.host
                    if (host is Inet4Address) out = host.hostAddress to i.port
                    done.countDown()
                }
            })
            true
        }.getOrDefault(false)
        if (!ok) return null
        // On timeout the result is not checked, so out stays null unless a callback already set
        // it.
        done.await(waitMs, TimeUnit.MILLISECONDS)
        return out
    }

    private fun sleepUntil(at: Long) {
        val ms = at - System.currentTimeMillis()
        if (ms > 0) runCatching { Thread.sleep(ms) }
    }

    companion object {
        private const val RAW = "_pdl-datastream._tcp"
        // Printer service types to browse (browsed in parallel).
        private val SERVICES = listOf(
            RAW,                  // raw PDL datastream (socket)
            "_printer._tcp",
            "_ipp._tcp",
        )
        private const val MAX_SERVICES = 32
        private const val RESOLVE_SHARE_MS = 1500L   // time reserved at the end of the run for resolving
    }
}
