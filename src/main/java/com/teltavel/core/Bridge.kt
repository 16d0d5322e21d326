package com.teltavel.core

import kotlinx.serialization.json.*

/**
 * The web↔native contract, as pure logic: parsing of incoming bridge messages and building
 * of the JSON replies and events sent back to the page. No Android types.
 */
object Bridge {

    /** The JS-visible object name the page sends through. */
    const val OBJECT_NAME = "Chain29Native"

    /** Hard cap on an incoming message size (chars). */
    const val MAX_MESSAGE_CHARS = 4096

    // Strict parser: unknown keys and lenient syntax are both refused.
    private val json = Json {
        ignoreUnknownKeys = false
        isLenient = false
    }

    // Wire shapes of kiosk pairing and display pairing values.
    val KIOSK_ID = Regex("^KIOSK-[A-Za-z0-9_\\-]{8,94}$")
    val KIOSK_TOKEN = Regex("^[A-Za-z0-9_\\-]{32,128}$")
    // The alphabet skips I, O, 0 and 1, for example ABCD2345.
    val PAIR_CODE = Regex("^[A-HJ-NP-Z2-9]{8}$")
    // The pattern takes six code characters with an optional hyphen after the third, so both
    // ABC-234 and ABC234 match.
    val DISPLAY_PAIR_CODE = Regex("^[A-HJ-NP-Z2-9]{3}-?[A-HJ-NP-Z2-9]{3}$")

    /**
     * Closed argument-primitive types for declared args. Rejected on type mismatch BEFORE
     * the handler runs, so a web layer drifting a type fails here rather than in business
     * logic half-applied.
     */
    enum class ArgType { STRING, INT, BOOL }

    /**
     * The closed allowlist of web-dispatchable verbs (tight ABI). Anything not listed is
     * rejected in `Bridge.parse` before any handler runs. [allowed] is the PER-FLAVOR gate:
     * a verb whose flavor it rejects never enters dispatch.
     */
    enum class Command(
        val wire: String,
        /** Declared args: name → primitive type (closed set: string/int/bool). */
        val args: Map<String, ArgType> = emptyMap(),
        /** Should a web-originated call for this verb even be dispatched in [flavor]? */
        val allowed: (Flavor) -> Boolean,
    ) {
        DEVICE_INFO("device.info", allowed = { true }),
        PRINT_STATUS("print.status", allowed = Flavor::printAgentAllowed),
        SETTINGS_OPEN("settings.open", allowed = { true }),
        TERMINAL_CAPABILITIES("terminal.capabilities", allowed = Flavor::terminalBridgeAllowed),
        TERMINAL_SALE("terminal.sale", mapOf("requestKey" to ArgType.STRING),
            Flavor::terminalBridgeAllowed),
        EVENTS_SUBSCRIBE("events.subscribe", allowed = { true }),
        PRINTERS_SCAN("printers.scan", allowed = Flavor::printAgentAllowed),
        PRINTERS_BLUETOOTH("printers.bluetooth", allowed = Flavor::printAgentAllowed),
        // Opens Android's own Bluetooth settings.
        BLUETOOTH_SETTINGS("bluetooth.settings", allowed = Flavor::printAgentAllowed),
        PRINTERS_USB("printers.usb", mapOf("access" to ArgType.STRING),
            Flavor::printAgentAllowed),
        PRINT_PAGE("print.page", allowed = { true }),
        // Only the pos and dvstore flavors may pair.
        DEVICE_PAIR("device.pair", mapOf("code" to ArgType.STRING),
            allowed = { it == Flavor.POS || it == Flavor.DVSTORE }),
        // --- self-order kiosk pairing: the page hands over the deviceId and token.
        KIOSK_LINK("kiosk.link", mapOf("deviceId" to ArgType.STRING, "token" to ArgType.STRING),
            Flavor::selfOrderKiosk),
        KIOSK_UNLINK("kiosk.unlink", allowed = Flavor::selfOrderKiosk),
        // --- customer display: the page passes the code to show.
        DISPLAY_CODE("display.code", mapOf("code" to ArgType.STRING), Flavor::customerDisplay);

        companion object {
            /**
             * The match is exact and case-sensitive, and it returns null for an unknown verb.
             */
            fun of(wire: String): Command? = entries.firstOrNull { it.wire == wire }
        }
    }

    /**
     * A successfully-parsed command. [id] is the webapp-minted caller id echoed back in the
     * response so the page matches replies. [args] holds the declared, type-validated
     * primitive arguments — empty for commands that declare none.
     */
    data class Request(
        val id: String,
        val command: Command,
        val args: Map<String, JsonPrimitive>,
    )

    /**
     * Parse + validate one incoming message. [Parsed.Rejected] means "refuse with this
     * error"; [Parsed.Ok] is a handler-ready request.
     *
     * `sourceOrigin` is the page origin that sent the message. Anything the [policy] does
     * not accept as a bridge origin is refused.
     */
    fun parse(
        message: String?,
        sourceOrigin: String?,
        isMainFrame: Boolean,
        // Which app runs and its own allowlisted origins.
        flavor: Flavor,
        policy: OriginPolicy,
    ): Parsed {
        // Source check — an embedded ad frame or an off-host page must not drive the bridge.
        if (!policy.isBridgeOrigin(sourceOrigin)) return Parsed.Rejected(null, "origin", "Not allowed from this page")
        /**
         * Origin and frame are checked before the body is looked at, and every rejection up to the
         * id check carries a null id because no id has been validated yet.
         */
        if (!isMainFrame) return Parsed.Rejected(null, "frame", "Not allowed from a frame")
        /**
         * A null message is reported under the "size" code. The cap counts chars, so 4096 chars
         * may be more than 4096 bytes.
         */
        if (message == null || message.length > MAX_MESSAGE_CHARS) return Parsed.Rejected(null, "size", "Message too large")

        val obj = try {
            json.parseToJsonElement(message)
        } catch (_: Exception) {
            // Syntax errors and a valid non-object top level, such as an array or a bare string,
            // both yield the same "shape" rejection.
            return Parsed.Rejected(null, "shape", "Expected a JSON object")
        } as? JsonObject
            ?: return Parsed.Rejected(null, "shape", "Expected a JSON object")

        // Tight ABI: exactly { id, cmd, args? }. Unknown keys fail closed. Unknown ARGS
        // (inside the args object, below) are rejected the same way.
        if (obj.keys.any { it !in setOf("id", "cmd", "args") })
            return Parsed.Rejected(null, "shape", "Unknown field")

        /**
         * The id must be a JSON string. A numeric id such as 7 is refused even though its digits
         * would match ID.
         */
        val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (id == null || !ID.matches(id)) return Parsed.Rejected(null, "id", "Bad id")

        val cmdStr = (obj["cmd"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return Parsed.Rejected(id, "cmd", "Missing command")
        val cmd = Command.of(cmdStr) ?: return Parsed.Rejected(id, "cmd", "Unknown command")

        // Per-flavor gate, before arg parsing: a page driving a verb this flavor does not
        // offer is rejected with a denial the page can act on.
        if (!cmd.allowed(flavor)) return Parsed.Rejected(id, "cmd", "Not available in this app")

        // Args: absent → empty; otherwise an object of primitives checked against the
        // command's declared type map.
        val argsJson = obj["args"] ?: JsonObject(emptyMap())
        /**
         * An explicit "args": null parses to JsonNull, which is not a JsonObject, so it is refused
         * rather than treated as absent.
         */
        if (argsJson !is JsonObject) return Parsed.Rejected(id, "args", "args must be an object")
        val args = mutableMapOf<String, JsonPrimitive>()
        for ((k, v) in argsJson) {
            // Any key the command does not declare is refused, so a command with no declared args
            // accepts only an empty or absent args object.
            val type = cmd.args[k] ?: return Parsed.Rejected(id, "args", "Unknown argument")
            val p = v as? JsonPrimitive
            // JsonNull is itself a JsonPrimitive, so it is refused explicitly here. Arrays and
            // objects fail the cast above.
            if (p == null || p is JsonNull) return Parsed.Rejected(id, "args", "Bad argument")
            val ok = when (type) {
                // The 200 limit counts UTF-16 chars of the decoded string, not bytes.
                ArgType.STRING -> p.isString && p.content.length <= 200
                // Only an unquoted JSON number that fits in a Long passes, so 42 is accepted while
                // "42", 3.5, 1e3 and values beyond the Long range are all refused.
                ArgType.INT -> !p.isString && p.content.toLongOrNull() != null
                // Only the bare literals true and false pass; the quoted string "true" is refused.
                ArgType.BOOL -> !p.isString && (p.content == "true" || p.content == "false")
            }
            if (!ok) return Parsed.Rejected(id, "args", "Bad argument")
            args[k] = p
        }
        return Parsed.Ok(Request(id, cmd, args))
    }

    // Anchored ASCII-only pattern: non-ASCII letters and digits are refused.
    private val ID = Regex("^[A-Za-z0-9_\\-]{1,64}$")

    // --- response shaping ---

    /** A web-bound event/hint (no id); only known hint names are accepted. */
    fun event(type: String): String {
        // require throws IllegalArgumentException, so a hint name outside Hints.ALL fails at the
        // caller instead of reaching the page.
        require(type in Hints.ALL) { "unknown hint" }
        return buildJsonObject {
            put("kind", "event")
            put("type", type)
        }.toString()
    }

    /** A web-bound device ticket event; the ticket must match the expected shape. */
    fun ticketEvent(ticket: String): String {
        require(DeviceActivation.TICKET.matches(ticket)) { "bad ticket" }
        return buildJsonObject {
            put("kind", "event")
            put("type", "device.ticket")
            put("ticket", ticket)
        }.toString()
    }

    /** A successful result correlated to the request that produced it. */
    fun ok(id: String, result: JsonObject): String = buildJsonObject {
        put("id", id)
        put("ok", true)
        put("result", result)
    }.toString()

    /** A refusal/failure correlated to the request id (null when the id itself was bad). */
    fun error(id: String?, code: String, message: String): String = buildJsonObject {
        // A null id is written as an explicit JSON null, so the "id" key is always present.
        put("id", id)
        put("ok", false)
        put("error", buildJsonObject {
            put("code", code)
            put("message", message)
        })
    }.toString()

    sealed class Parsed {
        data class Ok(val request: Request) : Parsed()
        data class Rejected(val id: String?, val code: String, val message: String) : Parsed()
    }
}
