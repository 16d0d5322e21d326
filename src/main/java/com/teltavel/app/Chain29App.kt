package com.teltavel.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import com.teltavel.core.ActivationReport
import com.teltavel.core.ApiResult
import com.teltavel.core.DeviceActivation
import com.teltavel.core.DeviceApi
import com.teltavel.core.DisplayCodeRelay
import com.teltavel.core.HardwareProfile
import com.teltavel.core.HintBus
import com.teltavel.print.BuiltInPrinterRoutes
import com.teltavel.print.C20BuiltIn
import com.teltavel.print.DeviceEndpoint
import com.teltavel.print.FileJournal
import com.teltavel.print.KioskEndpoint
import com.teltavel.print.PrintAgent
import com.teltavel.print.PrinterAddressPolicy
import com.teltavel.print.PrinterScanner
import com.teltavel.print.RoutingTransport
import com.teltavel.print.TcpPrinterTransport
import com.teltavel.terminal.PaymentBridge
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide singletons: the hint bus, the API client, the printers, the
 * print agent, the payment bridge and device activation.
 */
class Chain29App : Application() {

    /**
     * Set in onCreate; the lazy members read it, so touching them earlier throws.
     */
    lateinit var config: AppConfig
        private set

    val hints = HintBus()

    /** Display pairing codes; the current one is claimed for the built-in screen. */
    val displayCodes = DisplayCodeRelay()

    /** Customer display status; activation reports whether one is attached. */
    @Volatile var cfd = CfdStatus()
    lateinit var store: AndroidDeviceStore
        private set

    /** The self-order kiosk's own link state. */
    lateinit var kioskLink: KioskLinkStore
        private set

    /** Persisted device settings, including the learned C20 module. */
    lateinit var settings: DeviceSettings
        private set

    /**
     * Plain HTTP is allowed only when a debug origin is configured.
     */
    val api: DeviceApi by lazy {
        DeviceApi(
            baseUrl = config.apiBase,
            allowCleartext = config.debugOrigin != null,
            userAgent = config.build.userAgentSuffix,
        )
    }

    val payments: PaymentBridge by lazy {
        PaymentBridge(
            null,
            { false },
            { null },
            { false },
            publishHint = { type -> hints.publish(type) },
        )
    }

    /** The device's hardware, detected from manufacturer, brand and model. */
    val hardware: HardwareProfile by lazy {
        HardwareProfile.detect(Build.MANUFACTURER, Build.BRAND, Build.MODEL)
    }

    val omniPrinter: OmniDriverPrinter by lazy { OmniDriverPrinter(this) }

    val usbPrinter: UsbPrinterTransport by lazy { UsbPrinterTransport(this) }

    val landiPrinter: LandiBluetoothPrinter by lazy { LandiBluetoothPrinter(this) }

    /**
     * C20 Pro printing through the vendor driver and the module route. Errors
     * mentioning paper-out or the LANDI printer service count as recoverable.
     */
    val c20Printer: C20BuiltIn by lazy {
        C20BuiltIn(
            landi = omniPrinter,
            module = usbPrinter.moduleRoute,
            learned = { settings.c20Module != null },
            learn = { usbPrinter.moduleDeviceName()?.let { settings.c20Module = it } },
            landiCannotPrint = { error ->
                error != null && (
                    error.contains("Out of paper", ignoreCase = true) ||
                        error.contains("LANDI printer service", ignoreCase = true)
                    )
            },
            openDrawer = { omniPrinter.openDrawer() },
        )
    }

    val bluetoothPrinters: BluetoothPrinters by lazy { BluetoothPrinters(this) }

    val printerScanner: PrinterScanner by lazy {
        val bonjour = BonjourPrinters(this)
        PrinterScanner(announced = { bonjour.find(it) })
    }

    val agent: PrintAgent by lazy {
        // The kiosk uses its link store and kiosk endpoint, without Bluetooth,
        // USB or network scanning.
        val kiosk = config.flavor.selfOrderKiosk
        PrintAgent(
            api = api,
            store = if (kiosk) kioskLink else store,
            journal = FileJournal(File(filesDir, "print/journal.log")),
            transport = RoutingTransport(
                tcp = TcpPrinterTransport(PrinterAddressPolicy(false)),
                usb = builtInPrinter,
            ),
            log = AndroidLogger,
            bluetooth = if (kiosk) null else bluetoothPrinters,
            pairedBluetooth = { if (kiosk) emptyList() else bluetoothPrinters.pairedAddresses() },
            usb = if (kiosk) null else usbPrinter.byId,
            attachedUsb = { if (kiosk) emptyList() else usbPrinter.attachedIds() },
            scanner = if (kiosk) null else printerScanner,
            endpoint = if (kiosk) {
                // The width is read at each call; zero or a negative value falls back to 80.
                KioskEndpoint(api, this::kioskHasBuiltInPrinter) {
                    // Paper width in mm, 80 when the hardware doesn't say.
                    hardware.paperWidthMm.takeIf { it > 0 } ?: 80
                }
            } else {
                DeviceEndpoint(api)
            },
            builtInText = ::builtInText,
            usbPrintersSetUp = { ids -> usbPrinter.setUpIds = ids.toSet() },
        )
    }

    val activation: DeviceActivation by lazy {
        DeviceActivation(
            api = api,
            deviceUuid = { store.deviceUuid() },
            token = { store.token() },
            onInvalidated = {
                // The pairing is gone: clear it and stop the print agent.
                store.clearPairing()
                PrintAgentService.stop(this)
            },
        )
    }

    /**
     * Single thread: activation runs and display claims never overlap. Daemon, so it does not keep
     * the process alive.
     */
    private val activator = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "chain29-activate").apply { isDaemon = true }
    }
    private val requests = AtomicLong()
    private var nextActivation: ScheduledFuture<*>? = null

    /**
     * Sends an activation report now and restarts the periodic schedule.
     * A pending run is cancelled rather than doubled.
     */
    fun requestActivation() {
        // Only customer display flavors that are paired report; otherwise nothing is scheduled.
        if (!config.flavor.customerDisplay || !store.isPaired()) return
        requests.incrementAndGet()
        scheduleActivation(0)
    }

    /**
     * Synchronized so that the cancel and the new schedule from two callers cannot interleave and
     * leave two pending runs.
     */
    @Synchronized
    private fun scheduleActivation(delayMs: Long) {
        // A run already executing is not interrupted; only one still waiting is dropped, so at
        // most one future stays pending.
        nextActivation?.cancel(false)
        nextActivation = activator.schedule(Runnable { activateNow() }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun activateNow() {
        // Read before activating, so a requestActivation arriving during this run bumps the
        // counter and this run leaves rescheduling to the newer request.
        val runningRequest = requests.get()
        // If the display service cannot be read, one display is reported.
        val displays = runCatching {
            getSystemService(DisplayManager::class.java).displays.size
        }.getOrDefault(1)
        runCatching {
            activation.activate(
                ActivationReport(
                    manufacturer = Build.MANUFACTURER ?: "",
                    model = Build.MODEL ?: "",
                    appVersion = config.build.versionName,
                    displays = displays,
                    customerDisplayConnected = cfd.attached,
                ),
            )
        }.onFailure { AndroidLogger.warn("Activation", "activation failed", it) }
        // Reschedule unless a newer request has already done so.
        if (store.isPaired() && requests.get() == runningRequest) {
            scheduleActivation(activation.nextDelayMs())
        }
        // Runs after every activation attempt, failed or not, so a new display code is claimed
        // within one activation period.
        claimBuiltInDisplay()
    }

    /**
     * Claims the built-in screen for the current display code under the stored
     * token. One claim at a time, on the activator thread; an unavailable result
     * forgets the code so it is tried again.
     */
    private val displayClaiming = AtomicBoolean(false)
    @Volatile private var displayCodeTried: String? = null

    fun claimBuiltInDisplay() {
        if (!config.flavor.customerDisplay || !store.isPaired()) return
        val code = displayCodes.current ?: return
        if (code == displayCodeTried) return
        // A second claim while one is in flight returns at once and is not queued; the next
        // activation run calls this again.
        if (!displayClaiming.compareAndSet(false, true)) return
        // Marked before the claim runs, so repeated calls for the same code do nothing while it is
        // in flight or after it was refused.
        displayCodeTried = code
        activator.execute {
            try {
                // An early return still reaches the finally block and releases the claim flag, but
                // the code stays marked as tried.
                val token = store.token() ?: return@execute // signed out meanwhile
                val outcome = runCatching {
                    api.claimDisplay(
                        deviceUuid = store.deviceUuid(),
                        token = token,
                        code = code,
                    )
                }.getOrElse { e -> ApiResult.Unavailable(e.message ?: "error") }
                when (outcome) {
                    is ApiResult.Ok -> AndroidLogger.info(
                        "CustomerDisplay",
                        "built-in screen paired to ${outcome.value}",
                    )
                    is ApiResult.Unavailable -> {
                        // Transient failure: forget the code so it is tried again.
                        displayCodeTried = null
                        AndroidLogger.warn("CustomerDisplay", "screen claim: ${outcome.message}")
                    }
                    // Refused: the same code is not retried.
                    else -> AndroidLogger.warn("CustomerDisplay", "screen claim refused: $outcome")
                }
            } finally {
                displayClaiming.set(false)
            }
        }
    }

    /**
     * Whether this flavor has what it runs on: the display's pairing, or the
     * kiosk's link.
     */
    fun agentReady(): Boolean =
        if (config.flavor.selfOrderKiosk) kioskLink.isLinked() else store.isPaired()

    fun kioskHasBuiltInPrinter(): Boolean = builtInPrinter.active() != null

    /**
     * The built-in printer routes: on the C20 Pro its own route and the Landi
     * printer; elsewhere the vendor driver, USB and Landi, in that order.
     */
    val builtInPrinter: BuiltInPrinterRoutes by lazy {
        if (hardware == HardwareProfile.C20_PRO) {
            BuiltInPrinterRoutes(listOf(c20Printer, landiPrinter)) {
                "C20 printer: ${omniPrinter.status()}"
            }
        } else {
            BuiltInPrinterRoutes(listOf(omniPrinter, usbPrinter, landiPrinter))
        }
    }

    /**
     * "escpos" when the active built-in route takes raw ESC/POS: anything but
     * the vendor driver, and the C20 route only while it uses the module.
     */
    fun builtInText(): String? {
        val route = builtInPrinter.active()
        // On the C20 Pro the C20 route prints through the vendor driver unless it is using the
        // module, so it gets no raw text then.
        return if (route != null && route != omniPrinter && (route != c20Printer || c20Printer.usesModule())) {
            DeviceApi.BUILTIN_ESCPOS
        } else {
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Order matters: config, store and settings must exist before anything lazy that reads
        // them is touched.
        config = AppConfig.fromBuild()
        store = AndroidDeviceStore(this)
        settings = DeviceSettings(this, config.flavor)
        // The USB side reads the C20 module name learned earlier.
        usbPrinter.learnedModule = { settings.c20Module }
        kioskLink = KioskLinkStore(this)
        // The print agent's foreground service posts here.
        if (config.flavor.printAgentAllowed) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    PrintAgentService.CHANNEL, getString(R.string.print_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = getString(R.string.print_channel_desc) },
            )
        }
    }

    companion object {
        /**
         * Throws ClassCastException if the application object is not a Chain29App.
         */
        fun of(context: Context): Chain29App =
            context.applicationContext as Chain29App
    }
}
