// Stand-in for the chain29 device API at https://app.vendor.example (the product's server), for
// runs and tests on this machine: an HTTPS server on loopback that pairs devices with the codes it
// was given, keeps a print job queue per device and per kiosk, issues activation tickets, answers
// display claims and records (and prints) every job result and discovery answer the app reports.
package com.teltavel.stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.teltavel.core.Bridge
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.*

/** The API server. [keystore] is a PKCS12 file (password "changeit"); port 0 picks a free port. */
class ApiStandIn(
    private val keystore: String = "target/api-standin.p12",
    private val host: String = "127.0.0.1",
    private val port: Int = 443,
    private val pollSeconds: Int = 2,
    private val ticketSeconds: Long = 3600,
) {
    data class Printer(val id: String, val name: String?, val ip: String, val port: Int = 9100)
    /** [owner] is the device uuid or the kiosk id that reported. */
    data class Result(val owner: String, val jobId: String, val ok: Boolean, val error: String?)
    data class Discovery(val deviceUuid: String, val requestId: String, val found: JsonArray, val error: String?)
    data class Heartbeat(val deviceUuid: String, val body: JsonObject)
    data class Ticket(val deviceUuid: String, val ticket: String, val expiresAtSeconds: Long, val report: JsonObject)

    private class Job(val id: String, val printer: Printer, val payload: ByteArray)
    private class Device(val token: String, val name: String?)

    private val random = SecureRandom()
    private val pairCodes = mutableSetOf<String>()
    private val displayCodes = mutableSetOf<String>()
    private val kiosks = mutableMapOf<String, String>()
    private val devices = mutableMapOf<String, Device>()
    private val queues = mutableMapOf<String, ArrayDeque<Job>>()
    private val usbSetUp = mutableMapOf<String, MutableSet<String>>()
    private val claimed = mutableMapOf<String, String>()
    private val asks = mutableMapOf<String, ArrayDeque<JsonObject>>()
    private val asked = mutableMapOf<String, String>()
    private var seq = 0
    private var server: HttpsServer? = null

    /** What the app reported, in order. */
    val results = CopyOnWriteArrayList<Result>()
    val discoveries = CopyOnWriteArrayList<Discovery>()
    val heartbeats = CopyOnWriteArrayList<Heartbeat>()
    val tickets = CopyOnWriteArrayList<Ticket>()

    /** The device that paired last; jobs and discovery asks go to it by default. */
    @Volatile var lastPaired: String? = null
        private set

    /** The port listened on, once started. */
    val boundPort: Int get() = checkNotNull(server).address.port

    fun start(): ApiStandIn {
        val keys = KeyStore.getInstance("PKCS12").apply { File(keystore).inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(host, port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            start()
        }
        println("[api] listening on https://$host:$boundPort")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized fun addPairCode(code: String) {
        require(Bridge.PAIR_CODE.matches(code)) { "bad pairing code $code" }
        pairCodes += code
    }

    /** Kept without its hyphen, as the app sends it. */
    @Synchronized fun addDisplayCode(code: String) {
        require(Bridge.DISPLAY_PAIR_CODE.matches(code)) { "bad display code $code" }
        displayCodes += code.replace("-", "")
    }

    @Synchronized fun linkKiosk(id: String, token: String) {
        require(Bridge.KIOSK_ID.matches(id) && Bridge.KIOSK_TOKEN.matches(token)) { "bad kiosk id or token" }
        kiosks[id] = token
    }

    /** Queues [payload] for [owner], a paired device's uuid or a linked kiosk's id; answers the job id. */
    @Synchronized fun queueJob(printer: Printer, payload: ByteArray, owner: String? = lastPaired): String {
        require(owner != null && (owner in devices || owner in kiosks)) { "no such device or kiosk: $owner" }
        val job = Job("j${++seq}", printer, payload)
        queues.getOrPut(owner) { ArrayDeque() }.addLast(job)
        // A USB printer a job goes to counts as one the merchant set up for this device.
        if (printer.ip.uppercase().startsWith("USB:")) usbSetUp.getOrPut(owner) { mutableSetOf() } += printer.ip.uppercase()
        println("[api] job ${job.id} queued for $owner to ${printer.ip}:${printer.port} (${payload.size} bytes)")
        return job.id
    }

    /** Asks [deviceUuid] to scan for printers at its next claim; answers the request id. */
    @Synchronized fun queueDiscovery(deviceUuid: String? = lastPaired, port: Int = 9100, timeoutMs: Int = 1000): String {
        require(deviceUuid != null && deviceUuid in devices) { "no such device: $deviceUuid" }
        val id = "d${++seq}"
        asks.getOrPut(deviceUuid) { ArrayDeque() }.addLast(buildJsonObject {
            put("id", id); put("port", port); put("timeout_ms", timeoutMs)
        })
        return id
    }

    private fun handle(x: HttpExchange) {
        val (status, body) = try {
            val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            synchronized(this) { route(x, json) }
        } catch (e: Exception) {
            400 to detail("bad_request", e.message ?: e.javaClass.simpleName)
        }
        val bytes = body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(x: HttpExchange, b: JsonObject): Pair<Int, JsonObject> {
        val path = x.requestURI.path
        if (x.requestMethod != "POST") return NOT_FOUND
        if (path.startsWith("/admin/")) return if (x.remoteAddress.address.isLoopbackAddress) admin(path, b) else FORBIDDEN
        if (path == "/api/devices/pair") return pair(b)
        val token = x.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Device ") }?.substring(7)
        DEVICE_PATH.matchEntire(path)?.let { m ->
            val (uuid, call, jobId, requestId) = m.destructured
            val device = devices[uuid]?.takeIf { it.token == token } ?: return UNAUTHORIZED
            return when {
                call == "heartbeat" -> {
                    heartbeats += Heartbeat(uuid, b)
                    ok { putJsonObject("device") { put("device_name", device.name) } }
                }
                call == "activate" -> {
                    val t = Ticket(uuid, randomText(48), System.currentTimeMillis() / 1000 + ticketSeconds, b).also { tickets += it }
                    ok { put("ticket", t.ticket); put("expires_in", ticketSeconds) }
                }
                call == "customer-display/claim" -> {
                    val code = b.need("code").replace("-", "")
                    if (!displayCodes.remove(code)) return 404 to detail("unknown_code", "No display shows this code")
                    val channel = "display-" + randomText(12)
                    println("[api] display code $code claimed by $uuid: channel $channel")
                    ok { put("channel", channel) }
                }
                call == "print-agent/claim" -> claim(uuid, b, b.bool("discover") == true)
                jobId.isNotEmpty() -> result(uuid, jobId, b)
                else -> discovered(uuid, requestId, b)
            }
        }
        KIOSK_PATH.matchEntire(path)?.let { m ->
            val (kioskId, jobId) = m.destructured
            if (token == null || kiosks[kioskId] != token) return UNAUTHORIZED
            return if (jobId.isEmpty()) claim(kioskId, b, false) else result(kioskId, jobId, b)
        }
        return NOT_FOUND
    }

    private fun pair(b: JsonObject): Pair<Int, JsonObject> {
        val uuid = b.need("device_uuid")
        require(SEGMENT.matches(uuid)) { "bad device_uuid" }
        val code = b.str("code")
        if (code == null || !pairCodes.remove(code)) return 400 to detail("bad_code", "This code is unknown or was used already")
        val device = Device(randomText(32), b.str("device_name"))
        devices[uuid] = device
        lastPaired = uuid
        println("[api] device $uuid paired with code $code (${device.name})")
        return ok {
            put("device_token", device.token)
            putJsonObject("device") { put("device_name", device.name) }
        }
    }

    private fun claim(owner: String, b: JsonObject, discover: Boolean): Pair<Int, JsonObject> {
        val queue = queues[owner] ?: ArrayDeque()
        val jobs = List(minOf(b.int("limit")?.coerceIn(1, 50) ?: 10, queue.size)) { queue.removeFirst() }
        val ask = if (discover) asks[owner]?.removeFirstOrNull() else null
        jobs.forEach { claimed[it.id] = owner; println("[api] job ${it.id} claimed by $owner") }
        ask?.let { asked[it.str("id")!!] = owner }
        return ok {
            putJsonArray("jobs") {
                for (job in jobs) addJsonObject {
                    put("id", job.id)
                    put("payload_b64", Base64.getEncoder().encodeToString(job.payload))
                    putJsonObject("printer") {
                        put("id", job.printer.id); put("name", job.printer.name)
                        put("ip", job.printer.ip); put("port", job.printer.port)
                    }
                }
            }
            put("poll_seconds", pollSeconds)
            ask?.let { put("discover", it) }
            // Of the USB printers the device listed, those set up for it are confirmed back.
            (b["usb"] as? JsonArray)?.let { listed ->
                put("usb_printers", JsonArray(listed.filter { (it as? JsonPrimitive)?.content in usbSetUp[owner].orEmpty() }))
            }
        }
    }

    private fun result(owner: String, jobId: String, b: JsonObject): Pair<Int, JsonObject> {
        if (claimed[jobId] != owner) return 404 to detail("unknown_job", "No job $jobId for $owner")
        val r = Result(owner, jobId, requireNotNull(b.bool("ok")) { "missing ok" }, b.str("error")).also { results += it }
        println("[api] job $jobId result ok=${r.ok} error=${r.error}")
        return ok { put("status", "recorded") }
    }

    private fun discovered(uuid: String, requestId: String, b: JsonObject): Pair<Int, JsonObject> {
        if (asked[requestId] != uuid) return 404 to detail("unknown_request", "No discovery $requestId for $uuid")
        asked -= requestId
        val d = Discovery(uuid, requestId, b["found"] as? JsonArray ?: JsonArray(emptyList()), b.str("error")).also { discoveries += it }
        println("[api] discovery $requestId found=${d.found} error=${d.error}")
        return ok { put("status", "recorded") }
    }

    private fun admin(path: String, b: JsonObject): Pair<Int, JsonObject> = when (path) {
        "/admin/pair-code" -> ok { addPairCode(b.need("code")) }
        "/admin/display-code" -> ok { addDisplayCode(b.need("code")) }
        "/admin/kiosk" -> ok { linkKiosk(b.need("id"), b.need("token")) }
        "/admin/job" -> {
            val ip = b.need("ip")
            val payload = b.str("escpos_b64")?.let { Base64.getDecoder().decode(it) } ?: escPos(b.need("text"))
            val id = queueJob(Printer(b.str("printer_id") ?: ip, b.str("name"), ip, b.int("port") ?: 9100), payload, b.str("to") ?: lastPaired)
            ok { put("id", id) }
        }
        "/admin/discover" -> {
            val id = queueDiscovery(b.str("to") ?: lastPaired, b.int("port") ?: 9100, b.int("timeout_ms") ?: 1000)
            ok { put("id", id) }
        }
        else -> NOT_FOUND
    }

    private fun randomText(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val SEGMENT = Regex("^[A-Za-z0-9_\\-]{1,100}$")
        private val DEVICE_PATH = Regex(
            "^/api/devices/([^/]+)/(heartbeat|activate|customer-display/claim|print-agent/claim" +
                "|print-agent/jobs/([^/]+)/result|print-agent/discover/([^/]+))$"
        )
        private val KIOSK_PATH = Regex("^/api/kiosk/([^/]+)/print-agent/(?:claim|jobs/([^/]+)/result)$")
        private val NOT_FOUND = 404 to detail("not_found", "No such path")
        private val UNAUTHORIZED = 401 to detail("not_paired", "Unknown device token")
        private val FORBIDDEN = 403 to detail("forbidden", "Admin requests only from loopback")

        /** Plain text as ESC/POS: ESC @, the lines, four line feeds, then GS V 0 (cut). */
        fun escPos(text: String): ByteArray =
            byteArrayOf(0x1B, 0x40) + text.lines().joinToString("") { "$it\n" }.toByteArray() +
                "\n\n\n\n".toByteArray() + byteArrayOf(0x1D, 0x56, 0x00)

        private fun detail(code: String, message: String) =
            buildJsonObject { putJsonObject("detail") { put("code", code); put("message", message) } }

        private inline fun ok(build: JsonObjectBuilder.() -> Unit) = 200 to buildJsonObject(build)
        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun JsonObject.need(k: String) = requireNotNull(str(k)) { "missing $k" }
        private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
        private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

        /** Flags: --host, --port, --keystore, and (repeatable) --code, --display-code, --kiosk ID:TOKEN. */
        @JvmStatic
        fun main(args: Array<String>) {
            fromFlags(args).start()
        }

        /** A stand-in set up from the flags [main] takes, not yet started. */
        fun fromFlags(args: Array<String>): ApiStandIn {
            val flags = args.toList().chunked(2).map { require(it.size == 2) { "flag ${it[0]} needs a value" }; it[0] to it[1] }
            fun one(name: String, default: String) = flags.lastOrNull { it.first == name }?.second ?: default
            val api = ApiStandIn(one("--keystore", "target/api-standin.p12"), one("--host", "127.0.0.1"), one("--port", "443").toInt())
            for ((flag, value) in flags) when (flag) {
                "--code" -> api.addPairCode(value)
                "--display-code" -> api.addDisplayCode(value)
                "--kiosk" -> api.linkKiosk(value.substringBefore(':'), value.substringAfter(':'))
                "--host", "--port", "--keystore" -> {}
                else -> throw IllegalArgumentException("unknown flag $flag")
            }
            return api
        }
    }
}
