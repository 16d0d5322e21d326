/*
 * Connects a web page to the app's native features through a WebView message listener that answers
 * only the configured origins. Each message passes a rate limiter and `Bridge.parse`, then goes by
 * command to one of three paths: printer scans run on a single background thread, pairing runs on
 * its own thread, and every other command is answered at once by `answer`. Background work always
 * posts its reply back on the WebView's thread. Hint and activation events are pushed to the most
 * recent page that subscribed. `install` must run before `dispose`, which drops those
 * subscriptions and stops the scan thread.
 */
package com.teltavel.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.teltavel.core.ApiResult
import com.teltavel.core.Bridge
import com.teltavel.core.Hints
import com.teltavel.core.RateLimiter
import com.teltavel.terminal.PaymentBridge
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registers `Chain29Native` on the page and answers bridge requests coming
 * from the allowed origins.
 */
class NativeBridgeHost(
    private val activity: Activity,
    private val web: WebView,
    private val app: Chain29App,
) {
    /**
     * Combined unsubscribe for the hint and activation subscriptions made in install; null before
     * install and after dispose.
     */
    private var unsubscribe: (() -> Unit)? = null

    /** The page that asked for pushes. */
    @Volatile private var subscriber: JavaScriptReplyProxy? = null
    /**
     * Checked once for every incoming message, before parsing; a refused acquire answers with a
     * "rate" error.
     */
    private val limiter = RateLimiter(20, 10.0)
    /**
     * Allows only one registration request at a time: pair sets it with compareAndSet, and the
     * pairing thread clears it when the API call ends.
     */
    private val pairing = AtomicBoolean(false)
    /** LAN scans run here, off the UI thread. */
    private val scans = Executors.newSingleThreadExecutor {
        // A daemon thread, so a scan still running does not keep the JVM alive.
        Thread(it, "chain29-find-printers").apply { isDaemon = true }
    }

    /** @return false when this WebView has no web message listener. */
    fun install(): Boolean {
        // Checked first, so when this returns false no listener is added and no event
        // subscriptions are made.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            AndroidLogger.warn(TAG, "this WebView has no web message listener; the native bridge is off")
            return false
        }
        // Each configured origin becomes a string in a set, so duplicates collapse; WebView
        // delivers messages only from frames whose origin is in this set.
        WebViewCompat.addWebMessageListener(
            web,
            Bridge.OBJECT_NAME, app.config.policy.bridgeOrigins.map { it.toString() }.toSet(),
        ) { _, message, sourceOrigin, isMainFrame, reply ->
            if (!limiter.tryAcquire()) {
                // The error carries a null id because the message has not been parsed yet.
                reply.postMessage(Bridge.error(null, "rate", "Too many requests"))
                return@addWebMessageListener
            }
            // Parsing gets the sender's origin and frame along with flavor and policy; a rejection
            // echoes the parsed id with its code and message.
            when (val parsed = Bridge.parse(
                message = message.data,
                sourceOrigin = sourceOrigin.toString(),
                isMainFrame = isMainFrame,
                flavor = app.config.flavor,
                policy = app.config.policy,
            )) {
                is Bridge.Parsed.Rejected ->
                    reply.postMessage(Bridge.error(parsed.id, parsed.code, parsed.message))
                is Bridge.Parsed.Ok -> when (parsed.request.command) {
                    Bridge.Command.PRINTERS_SCAN -> {
                        // The id is captured here because the reply is sent later from another
                        // thread.
                        val id = parsed.request.id
                        scans.execute {
                            // Any exception from the scan becomes errorAnswer, so the page always
                            // gets an ok reply with a "found" list.
                            val printers = runCatching { scanAnswer() }
                                .getOrElse { errorAnswer() }
                            // The reply is posted on the WebView's thread, and a failing post is
                            // swallowed there.
                            web.post {
                                runCatching { reply.postMessage(Bridge.ok(id, printers)) }
                            }
                        }
                    }
                    Bridge.Command.EVENTS_SUBSCRIBE -> {
                        // Only the latest subscribing page gets pushes; a later subscribe replaces
                        // this proxy.
                        subscriber = reply
                        reply.postMessage(
                            Bridge.ok(parsed.request.id, buildJsonObject { put("subscribed", true) }),
                        )
                        // The current ticket after subscribing, so a screen that
                        // subscribes after the activation still gets its code.
                        app.activation.current()?.let { activation ->
                            reply.postMessage(Bridge.ticketEvent(activation.ticket))
                        }
                        // The display state is sent only for flavors that support a customer
                        // display.
                        if (app.config.flavor.customerDisplay) {
                            reply.postMessage(
                                Bridge.event(if (app.cfd.attached) Hints.DISPLAY_ATTACHED else Hints.DISPLAY_LOST),
                            )
                        }
                    }
                    // This host always refuses DISPLAY_CODE with a "cmd" error.
                    Bridge.Command.DISPLAY_CODE -> reply.postMessage(
                        Bridge.error(parsed.request.id, "cmd", "Only the customer screen sends its code"),
                    )
                    // pair replies through this closure, which may run later on the WebView's
                    // thread.
                    Bridge.Command.DEVICE_PAIR -> {
                        pair(parsed.request) { reply.postMessage(it) }
                    }
                    else -> reply.postMessage(Bridge.ok(parsed.request.id, answer(parsed.request)))
                }
            }
        }
        // The subscriber is read when the event is delivered, so events that arrive before any
        // subscribe are dropped by the safe call.
        val offHints = app.hints.subscribe { type ->
            web.post { runCatching { subscriber?.postMessage(Bridge.event(type)) } }
        }
        val offActivation = app.activation.subscribe { ticket ->
            web.post { runCatching { subscriber?.postMessage(Bridge.ticketEvent(ticket)) } }
        }
        unsubscribe = { offHints(); offActivation() }
        return true
    }

    /**
     * Calling this twice is harmless because unsubscribe is cleared after the first call. The scan
     * thread ends once a scan still running has finished.
     */
    fun dispose() {
        // The feeds are unsubscribed before the subscriber is cleared, so no new events get queued
        // for delivery.
        unsubscribe?.invoke()
        unsubscribe = null
        subscriber = null
        // shutdown does not interrupt work: a running scan and any queued ones still finish.
        scans.shutdown()
    }

    /** Registers this device with a sign-in code on a background thread; the
     *  answer is sent back on the WebView's thread. */
    private fun pair(request: Bridge.Request, send: (String) -> Unit) {
        // A missing code becomes the empty string. The paired check runs before the format check,
        // so an already-paired device answers ok whatever code it is sent.
        val code = request.args["code"]?.content.orEmpty()
        if (app.store.isPaired()) {
            send(Bridge.ok(request.id, buildJsonObject {
                put("paired", true)
                put("already", true)
            }))
            return
        }
        if (!Bridge.PAIR_CODE.matches(code)) {
            send(Bridge.error(request.id, "args", "Bad code"))
            return
        }
        // Flips false to true atomically; a second request made while one is running gets "busy".
        if (!pairing.compareAndSet(false, true)) {
            send(Bridge.error(request.id, "busy", "Already registering"))
            return
        }
        Thread {
            // Exceptions from the API call are mapped to Unavailable, so the thread always reaches
            // the line that clears the flag.
            val response = when (val r = runCatching {
                app.api.pair(
                    code = code,
                    deviceUuid = app.store.deviceUuid(),
                    flavor = app.config.flavor,
                    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".take(80),
                    model = Build.MODEL,
                    appVersion = app.config.build.versionName,
                )
            }.getOrElse { ApiResult.Unavailable(it.message ?: "error") }) {
                is ApiResult.Ok -> {
                    // The token and device are saved before the print agent starts and activation
                    // is requested, so both can use the new registration.
                    app.store.saveToken(r.value.deviceToken)
                    app.store.saveDevice(r.value.device)
                    PrintAgentService.startIfEnabled(activity)
                    app.requestActivation()
                    AndroidLogger.info(TAG, "registered at sign-in")
                    Bridge.ok(request.id, buildJsonObject {
                        put("paired", true)
                        put("deviceName", r.value.device.device_name.orEmpty())
                    })
                }
                is ApiResult.Refused -> Bridge.error(request.id, "refused", r.message.take(200))
                ApiResult.NotPaired -> Bridge.error(request.id, "refused", "This code was not accepted")
                is ApiResult.Unavailable -> Bridge.error(request.id, "offline", "Cannot reach chain29")
            }
            // The flag is cleared before the reply is posted, so a page that retries as soon as it
            // gets the answer is not told "busy".
            pairing.set(false)
            web.post { runCatching { send(response) } }
        }.start()
    }

    /**
     * Runs on the listener's thread and returns at once. UI actions are queued with runOnUiThread,
     * so replies such as "opened" do not show whether the launch succeeded.
     */
    private fun answer(request: Bridge.Request): JsonObject = when (request.command) {
        Bridge.Command.DEVICE_INFO -> {
            val device = app.store.device()
            val kioskStatus = Kiosk.status(activity)
            val hardware = app.hardware
            buildJsonObject {
                put("app", app.config.flavor.id)
                put("version", app.config.build.versionName)
                put("versionCode", app.config.build.versionCode)
                put("build", app.config.build.shortSha)
                // "paired" comes from agentReady rather than from the store's paired flag.
                put("paired", app.agentReady())
                put("deviceName", device?.device_name.orEmpty())
                // True only when the flavor allows a print agent and the setting is on.
                put("printAgent", app.config.flavor.printAgentAllowed && app.settings.printAgentOn)
                put("dedicated", app.settings.dedicated)
                put("kiosk", buildJsonObject {
                    put("deviceOwner", kioskStatus.deviceOwner)
                    put("lockTask", kioskStatus.lockTask)
                    put("homeApp", kioskStatus.homeApp)
                })
                put("hardware", buildJsonObject {
                    put("profile", hardware.id)
                    put("label", hardware.label)
                    put("handheld", hardware.handheld)
                    put("builtInPrinter", hardware.builtInPrinter)
                    put("paperWidthMm", hardware.paperWidthMm)
                    put("cashDrawer", hardware.cashDrawer)
                })
                put("customerDisplay", buildJsonObject {
                    put("supported", app.config.flavor.customerDisplay)
                    put("attached", app.cfd.attached)
                    put("isolated", app.cfd.isolated)
                    put("width", app.cfd.width)
                    put("height", app.cfd.height)
                })
            }
        }
        Bridge.Command.PRINT_STATUS -> {
            val status = app.agent.status()
            buildJsonObject {
                // The state is sent as the lowercased enum name.
                put("state", status.state.name.lowercase())
                put("enabled", app.settings.printAgentOn)
                // A null lastPollAt is reported as 0.
                put("lastPollAt", status.lastPollAt ?: 0L)
                put("lastError", status.lastError.orEmpty())
                put("printed", status.printed)
                put("failed", status.failed)
                put("printers", buildJsonArray {
                    status.printers.forEach { p ->
                        add(buildJsonObject {
                            put("id", p.id)
                            put("name", p.name.orEmpty())
                            put("ok", p.ok)
                            put("error", p.error.orEmpty())
                            put("at", p.at)
                        })
                    }
                })
            }
        }
        Bridge.Command.SETTINGS_OPEN -> {
            activity.runOnUiThread {
                activity.startActivity(Intent(activity, SetupActivity::class.java))
            }
            buildJsonObject { put("opened", true) }
        }
        Bridge.Command.PRINT_PAGE -> {
            activity.runOnUiThread {
                runCatching {
                    val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // A null or blank page title falls back to "chain29" and is cut to 60
                    // characters; for example, a 75-character title sends its first 60.
                    val title = (web.title?.takeIf { it.isNotBlank() } ?: "chain29").take(60)
                    pm.print(title, web.createPrintDocumentAdapter(title), PrintAttributes.Builder().build())
                }.onFailure { AndroidLogger.warn(TAG, "print dialog failed", it) }
            }
            buildJsonObject { put("opened", true) }
        }
        // Handled in the listener; answered here only to keep the when complete.
        Bridge.Command.EVENTS_SUBSCRIBE -> buildJsonObject { put("subscribed", true) }
        // Like EVENTS_SUBSCRIBE, the listener dispatches DEVICE_PAIR, DISPLAY_CODE and
        // PRINTERS_SCAN itself before answer is called.
        Bridge.Command.DEVICE_PAIR -> buildJsonObject { put("paired", app.store.isPaired()) }
        Bridge.Command.DISPLAY_CODE -> buildJsonObject { put("relayed", false) }
        Bridge.Command.KIOSK_LINK -> kioskLink(request)
        // Unlinking clears the kiosk pairing and stops the print agent service.
        Bridge.Command.KIOSK_UNLINK -> {
            app.kioskLink.clearPairing()
            PrintAgentService.stop(activity)
            buildJsonObject { put("linked", false) }
        }
        Bridge.Command.PRINTERS_SCAN -> {
            buildJsonObject { put("found", buildJsonArray { }) }
        }
        Bridge.Command.PRINTERS_BLUETOOTH -> {
            val bt = app.bluetoothPrinters
            // The permission is asked for without waiting; the answer reports
            // the current state.
            if (!bt.allowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.runOnUiThread {
                    activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BLUETOOTH)
                }
            }
            buildJsonObject {
                put("supported", bt.supported())
                put("permission", bt.allowed())
                put("enabled", bt.enabled())
                put("printers", buildJsonArray {
                    bt.paired().forEach { p ->
                        add(buildJsonObject {
                            put("name", p.name)
                            put("address", p.address)
                        })
                    }
                })
            }
        }
        Bridge.Command.PRINTERS_USB -> {
            val usb = app.usbPrinter
            // A non-blank "access" asks for permission to that device.
            request.args["access"]?.content?.takeIf { it.isNotBlank() }?.let { id ->
                activity.runOnUiThread { usb.requestAccess(id) }
            }
            buildJsonObject {
                put("printers", buildJsonArray {
                    usb.attached().forEach { p ->
                        add(buildJsonObject {
                            put("name", p.name)
                            // The USB device id goes under "address", the same key the Bluetooth
                            // list uses.
                            put("address", p.id)
                            put("allowed", p.allowed)
                        })
                    }
                })
            }
        }
        Bridge.Command.BLUETOOTH_SETTINGS -> {
            activity.runOnUiThread {
                runCatching {
                    activity.startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
                }
            }
            buildJsonObject { put("opened", true) }
        }
        Bridge.Command.TERMINAL_CAPABILITIES -> {
            val caps = app.payments.capabilities()
            buildJsonObject {
                put("mode", caps.mode.name.lowercase())
                put("onDevice", caps.onDeviceAvailable)
                put("reason", caps.reason)
            }
        }
        Bridge.Command.TERMINAL_SALE -> {
            // A missing requestKey is passed to start as the empty string; a refusal reports its
            // code and reason.
            val requestKey = request.args["requestKey"]?.content.orEmpty()
            when (val started = app.payments.start(requestKey)) {
                is PaymentBridge.StartResult.Started ->
                    buildJsonObject { put("started", true) }
                is PaymentBridge.StartResult.Refused -> buildJsonObject {
                    put("started", false)
                    put("code", started.code)
                    put("reason", started.reason)
                }
            }
        }
    }

    /** Links this device to a kiosk for printing when the id and token are well formed. */
    private fun kioskLink(request: Bridge.Request): JsonObject {
        val deviceId = request.args["deviceId"]?.content.orEmpty()
        val token = request.args["token"]?.content.orEmpty()
        // Both values must match their patterns, otherwise nothing is stored.
        if (!Bridge.KIOSK_ID.matches(deviceId) || !Bridge.KIOSK_TOKEN.matches(token)) {
            return buildJsonObject {
                put("linked", false)
                put("error", "bad kiosk link")
            }
        }

        // link reports whether it stored anything, and only that is logged; the print agent start
        // is tried either way.
        val stored = app.kioskLink.link(deviceId, token)
        PrintAgentService.startIfEnabled(activity)
        if (stored) AndroidLogger.info(TAG, "kiosk linked for printing")
        return buildJsonObject {
            put("linked", true)
            put("printing", app.settings.printAgentOn)
            put("builtInPrinter", app.kioskHasBuiltInPrinter())
            put("hardware", app.hardware.id)
        }
    }

    /**
     * Blocking; it is called only from the scans executor.
     */
    private fun scanAnswer(): JsonObject {
        val found = app.printerScanner.scan()
        val searched = app.printerScanner.searchedRanges()
        return buildJsonObject {
            // The ranges that were probed.
            put("searched", buildJsonArray { searched.forEach { add(JsonPrimitive(it)) } })
            put("found", buildJsonArray {
                found.forEach { p ->
                    add(buildJsonObject {
                        put("ip", p.ip)
                        put("port", p.port)
                        // "name" is left out when shownName returns null.
                        p.shownName()?.let { put("name", it) }
                    })
                }
            })
        }
    }

    /**
     * Has the same "found" key as a successful scan, with an error text and no "searched" list.
     */
    private fun errorAnswer() = buildJsonObject {
        put("found", buildJsonArray { })
        put("error", "Could not search the network")
    }

    companion object {
        private const val TAG = "NativeBridge"
        /** Request code for the Bluetooth permission prompt. */
        private const val REQUEST_BLUETOOTH = 2911
    }
}
