package com.teltavel.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The device API as JSON over `HttpURLConnection`: https unless cleartext is allowed, the
 *  device token only in the Authorization header, HTTP 401 read as "not paired", and a
 *  structured error detail code surfaced on other 4xx answers. A response body is read up to
 *  [MAX_BODY] bytes at most. */
class DeviceApi(
    baseUrl: String,
    private val allowCleartext: Boolean = false,
    private val userAgent: String = "Chain29Android",
    private val connectTimeoutMs: Int = 5_000,
    private val readTimeoutMs: Int = 15_000,
) {
    /**
     * Trailing slashes are trimmed so that "$base$path" never holds a double slash.
     */
    private val base: String = baseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }

    init {
        val origin = requireNotNull(Origin.parse(base)) { "bad api base url" }
        // Checked at construction, so a plain-http base fails with IllegalArgumentException unless
        // [allowCleartext] is set.
        require(origin.scheme == "https" || allowCleartext) { "the device API must be https" }
    }

    /** One-time pairing with a code; answers with the device token and the device view. */
    fun pair(code: String, deviceUuid: String, flavor: Flavor, deviceName: String?, model: String?, appVersion: String): ApiResult<Pairing> {
        val body = buildJsonObject {
            put("code", code.trim())
            put("device_uuid", deviceUuid)
            put("app", flavor.deviceKind)
            // The name is trimmed before it is cut to 100 characters; the model is cut without
            // trimming.
            if (!deviceName.isNullOrBlank()) put("device_name", deviceName.trim().take(100))
            if (!model.isNullOrBlank()) put("model", model.take(80))
            put("app_version", appVersion.take(40))
        }
        return post("/api/devices/pair", token = null, body) { r ->
            Pairing(
                deviceToken = r["device_token"]!!.jsonPrimitive.content,
                device = json.decodeFromJsonElement(DeviceView.serializer(), r["device"]!!),
            )
        }
    }

    /** Heartbeat; answers with the current device view. */
    fun heartbeat(deviceUuid: String, token: String, appVersion: String, build: String, printAgent: String): ApiResult<DeviceView> {
        val body = buildJsonObject {
            put("app_version", appVersion.take(40))
            put("build", build.take(40))
            put("print_agent", printAgent)
        }
        return post("/api/devices/${path(deviceUuid)}/heartbeat", token, body) { r ->
            json.decodeFromJsonElement(DeviceView.serializer(), r["device"]!!)
        }
    }

    /** Sends the device report for activation. A missing or unreadable `expires_in` becomes
     *  zero; any other value is clamped to at most one day. */
    fun activate(deviceUuid: String, token: String, report: ActivationReport, now: Long): ApiResult<Activation> {
        val body = buildJsonObject {
            put("manufacturer", report.manufacturer.take(80))
            put("model", report.model.take(80))
            put("app_version", report.appVersion.take(40))
            // The display count is kept within 0..16 whatever the report holds.
            put("displays", report.displays.coerceIn(0, 16))
            put("customer_display_connected", report.customerDisplayConnected)
        }
        return post("/api/devices/${path(deviceUuid)}/activate", token, body) { r ->
            val expiresIn = r["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            Activation(
                ticket = DeviceActivation.ticketOf(r["ticket"]),
                expiresIn = expiresIn.coerceIn(0L, 86_400L),
                checkoutMode = DeviceActivation.label(r["checkout_mode"]),
                profile = DeviceActivation.label(r["profile"]),
                cardTerminal = DeviceActivation.label(r["card_terminal"]),
                diagnostics = DeviceActivation.lines(r["diagnostics"]),
                grantedAtSeconds = now,
            )
        }
    }

    /** Drain pending jobs. [discover] asks the server for a discovery request; [bluetooth] and
     *  [usb] name the printers this phone can reach. [builtinText] is sent only when it is
     *  [BUILTIN_ESCPOS]. A discovery ask with a bad id or port is dropped. */
    fun claim(
        deviceUuid: String,
        token: String,
        limit: Int = 10,
        discover: Boolean = false,
        bluetooth: List<String> = emptyList(),
        usb: List<String> = emptyList(),
        builtinText: String? = null,
    ): ApiResult<Claimed> {
        val body = buildJsonObject {
            put("limit", limit.coerceIn(1, 50))
            if (discover) put("discover", true)
            // Any other [builtinText] value, null included, leaves the field out entirely.
            if (builtinText == BUILTIN_ESCPOS) put("builtin_text", BUILTIN_ESCPOS)
            // Malformed ids are dropped and both lists are capped.
            val bluetoothAddresses = bluetooth.filter { BLUETOOTH_ADDRESS.matches(it) }.distinct().take(16)
            if (bluetoothAddresses.isNotEmpty()) put("bluetooth", JsonArray(bluetoothAddresses.map { JsonPrimitive(it) }))
            val usbIds = usb.filter { USB_PRINTER_ID.matches(it) }.distinct().take(8)
            if (usbIds.isNotEmpty()) put("usb", JsonArray(usbIds.map { JsonPrimitive(it) }))
        }
        return post("/api/devices/${path(deviceUuid)}/print-agent/claim", token, body) { r ->
            Claimed(
                jobs = json.decodeFromJsonElement(ListSerializer(ClaimedJob.serializer()), r["jobs"]!!),
                pollSeconds = (r["poll_seconds"]?.jsonPrimitive?.content?.toIntOrNull() ?: 2).coerceIn(1, 60),
                discover = (r["discover"] as? JsonObject)?.let {
                    // A malformed discover object becomes null instead of failing the whole claim;
                    // the jobs are still returned.
                    runCatching { json.decodeFromJsonElement(DiscoverAsk.serializer(), it) }.getOrNull()
                }?.takeIf { SEGMENT.matches(it.id) && it.port in 1..65535 },
                usbPrinters = (r["usb_printers"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.content?.uppercase() }
                    ?.filter { USB_PRINTER_ID.matches(it) },
            )
        }
    }

    /** Answer a discovery request with the printers found (at most 256) or an error. */
    @Throws(IOException::class)
    fun discoverResult(
        deviceUuid: String,
        token: String,
        requestId: String,
        found: List<FoundPrinter>,
        error: String?,
    ): ApiResult<String> {
        val body = buildJsonObject {
            put("found", JsonArray(found.take(256).map { f ->
                buildJsonObject {
                    put("ip", f.ip)
                    put("port", f.port)
                    f.shownName()?.let { put("name", it) }
                }
            }))
            if (error != null) put("error", error.take(300))
        }
        return post("/api/devices/${path(deviceUuid)}/print-agent/discover/${path(requestId)}", token, body) { r ->
            r["status"]?.jsonPrimitive?.content ?: "done"
        }
    }

    /** Claim a customer display by its code; answers with the channel. */
    fun claimDisplay(deviceUuid: String, token: String, code: String): ApiResult<String> {
        val body = buildJsonObject { put("code", code.take(12)) }
        return post("/api/devices/${path(deviceUuid)}/customer-display/claim", token, body) { r ->
            r["channel"]!!.jsonPrimitive.content
        }
    }

    /** Ack one claimed job. */
    fun result(deviceUuid: String, token: String, jobId: String, ok: Boolean, error: String?): ApiResult<String> {
        val body = buildJsonObject {
            put("ok", ok)
            if (error != null) put("error", error.take(2000))
        }
        return post("/api/devices/${path(deviceUuid)}/print-agent/jobs/${path(jobId)}/result", token, body) { r ->
            r["status"]!!.jsonPrimitive.content
        }
    }

    /** Kiosk claim: tells the server whether this device prints natively and its paper width
     *  (58 mm, anything else is sent as 80 mm). */
    fun kioskClaim(
        kioskId: String,
        token: String,
        limit: Int = 10,
        builtIn: Boolean,
        paperWidthMm: Int,
        builtinText: String? = null,
    ): ApiResult<Claimed> {
        val body = buildJsonObject {
            put("limit", limit.coerceIn(1, 50))
            if (builtinText == BUILTIN_ESCPOS) put("builtin_text", BUILTIN_ESCPOS)
            put("built_in", builtIn)
            // Only an exact 58 is sent as 58; 57, 0 or 110 all go as 80.
            put("paper_width_mm", if (paperWidthMm == 58) 58 else 80)
        }
        return post("/api/kiosk/${path(kioskId)}/print-agent/claim", token, body) { r ->
            Claimed(
                jobs = json.decodeFromJsonElement(ListSerializer(ClaimedJob.serializer()), r["jobs"]!!),
                pollSeconds = (r["poll_seconds"]?.jsonPrimitive?.content?.toIntOrNull() ?: 2).coerceIn(1, 60),
                discover = null,
            )
        }
    }

    /** Ack one kiosk job. */
    fun kioskResult(kioskId: String, token: String, jobId: String, ok: Boolean, error: String?): ApiResult<String> {
        val body = buildJsonObject {
            put("ok", ok)
            if (error != null) put("error", error.take(2000))
        }
        return post("/api/kiosk/${path(kioskId)}/print-agent/jobs/${path(jobId)}/result", token, body) { r ->
            r["status"]!!.jsonPrimitive.content
        }
    }

    /**
     * Throws IllegalArgumentException before any request is made; [post] does not catch it, so it
     * reaches the caller.
     */
    private fun path(segment: String): String {
        require(SEGMENT.matches(segment)) { "bad path segment" }
        return segment
    }

    private fun <T> post(path: String, token: String?, body: JsonObject, read: (JsonObject) -> T): ApiResult<T> {
        // MalformedURLException is an IOException, so a URL that cannot be built also ends as
        // Unavailable.
        val connection = try {
            (URL("$base$path").openConnection() as HttpURLConnection)
        } catch (_: IOException) {
            return ApiResult.Unavailable("Cannot reach chain29")
        }
        return try {
            with(connection) {
                requestMethod = "POST"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                // Redirects are not followed, so the Authorization token only ever goes to the
                // base origin. A 3xx answer falls through to the final branch and becomes
                // Unavailable with its status.
                instanceFollowRedirects = false
                useCaches = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                if (token != null) setRequestProperty("Authorization", "Device $token")
            }
            // Kotlin's toByteArray() encodes UTF-8, matching the JSON content type.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // An error answer may have no errorStream; the null becomes an empty body, which
            // [detail] reads as no code and no message.
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { stream -> stream.readCapped() }
                ?: ""
            when {
                // Any exception from parsing or from [read], including a `!!` on a missing field
                // or `jsonPrimitive` on an object, becomes Unavailable rather than escaping.
                status in 200..299 -> try {
                    ApiResult.Ok(read(json.parseToJsonElement(text).jsonObject))
                } catch (_: Exception) {
                    ApiResult.Unavailable("Unexpected answer from chain29")
                }
                // Must come before the 4xx range, or 401 would surface as Refused instead of
                // NotPaired.
                status == 401 -> ApiResult.NotPaired
                status in 400..499 -> detail(text).let { (code, message) ->
                    ApiResult.Refused(status, code, message ?: "Refused ($status)")
                }
                else -> ApiResult.Unavailable("chain29 answered $status")
            }
        } catch (_: IOException) {
            ApiResult.Unavailable("Cannot reach chain29")
        } finally {
            // Runs on every path, including parse failures and refusals, so no connection is left
            // open.
            connection.disconnect()
        }
    }

    private fun InputStream.readCapped(): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        // Stops reading at MAX_BODY bytes and drops the rest. A cut-off JSON body then fails to
        // parse and becomes Unavailable rather than a partial result.
        while (buffer.size() < MAX_BODY) {
            val read = read(chunk, 0, minOf(chunk.size, MAX_BODY - buffer.size()))
            if (read < 0) break
            buffer.write(chunk, 0, read)
        }
        return buffer.toString("UTF-8")
    }

    /**
     * A `detail` object gives code and message, and a bare `detail` string gives only a message.
     * Anything else, including an empty or non-JSON body, gives neither.
     */
    private fun detail(text: String): Pair<String?, String?> = try {
        val d = json.parseToJsonElement(text).jsonObject["detail"]
        when (d) {
            is JsonObject -> d["code"]?.jsonPrimitive?.content to d["message"]?.jsonPrimitive?.content
            is JsonPrimitive -> null to d.content
            else -> null to null
        }
    } catch (_: Exception) {
        null to null
    }

    companion object {
        /** The only `builtin_text` value sent: the device can print ESC/POS directly. */
        const val BUILTIN_ESCPOS = "escpos"

        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes.
         */
        private const val MAX_BODY = 4 * 1024 * 1024

        /** Path segments (device uuid, job id, request id, kiosk id) must match this before they
         *  go into a URL. */
        private val SEGMENT = Regex("^[A-Za-z0-9_\\-]{1,100}$")

        /** A Bluetooth address: six uppercase hex pairs separated by colons. */
        val BLUETOOTH_ADDRESS = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")

        /** A USB printer id: vendor and product as four uppercase hex digits each. */
        val USB_PRINTER_ID = Regex("^USB:[0-9A-F]{4}:[0-9A-F]{4}$")
    }
}
