/*
 * Checks printer discovery with the local networks, the port probe and the announced printers all
 * injected. The scan probes each host address of the non-public subnets except the device's own
 * and keeps the hosts that answer. It then merges them with announcements from those subnets,
 * which supply the names.
 */
package com.teltavel.print

import com.teltavel.core.FoundPrinter
import com.teltavel.print.PrinterScanner.LocalNet
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Test

class PrinterScannerTest {
    /**
     * A concurrent set keeps the record right even if probes run on several threads.
     */
    private val probed = ConcurrentHashMap.newKeySet<String>()

    private fun net(cidr: String) =
        LocalNet(InetAddress.getByName(cidr.substringBefore('/')) as Inet4Address, cidr.substringAfter('/').toInt())

    /** Printers answer on 9100 at [open]; a probe of [broken] throws. */
    private fun scanner(nets: List<String>, open: Set<String>, heard: List<FoundPrinter>, broken: String? = null) =
        PrinterScanner(
            localNets = { nets.map(::net) },
            probe = { host, port, _ ->
                probed += host
                check(host != broken) { "probe failed" }
                port == 9100 && host in open
            },
            announced = { heard },
        )

    @Test
    fun `probes the store subnet except itself and names what answers from announcements`() {
        val scanner = scanner(listOf("192.168.77.2/24"), setOf("192.168.77.10", "192.168.77.20"),
            listOf(FoundPrinter("192.168.77.10", 9100, "Kitchen"), FoundPrinter("192.168.77.30", 9100, "Bar")))
        // Address .30 is announced but closed, and it is still listed with its name. Address .20
        // answers but is not announced, so it has no name.
        assertEquals(listOf(
            FoundPrinter("192.168.77.10", 9100, "Kitchen"),
            FoundPrinter("192.168.77.20", 9100),
            FoundPrinter("192.168.77.30", 9100, "Bar"),
        ), scanner.scan())
        // A /24 holds hosts .1 to .254. Leaving out the device's own .2 gives 253 probes.
        assertEquals((1..254).map { "192.168.77.$it" }.toSet() - "192.168.77.2", probed)
        assertEquals(listOf("192.168.77.1 - 192.168.77.254"), scanner.searchedRanges())
    }

    @Test
    fun `public networks are never probed, a failing probe counts as closed, foreign and own announcements are dropped`() {
        val scanner = scanner(listOf("203.0.113.9/24", "10.1.2.5/29"), setOf("10.1.2.1", "10.1.2.2"),
            listOf(FoundPrinter("10.1.2.5", 9100, "Me"), FoundPrinter("198.51.100.7", 9100, "Far")), broken = "10.1.2.1")
        assertEquals(listOf(FoundPrinter("10.1.2.2", 9100)), scanner.scan())
        // The /29 spans .0 to .7, so its hosts are .1 to .6. Address .5 is the device, and the
        // throwing probe of .1 counts as closed.
        assertEquals(setOf("10.1.2.1", "10.1.2.2", "10.1.2.3", "10.1.2.4", "10.1.2.6"), probed)
        assertEquals(emptyList<FoundPrinter>(), scanner(listOf("203.0.113.9/24"), emptySet(), emptyList()).scan())
    }
}
