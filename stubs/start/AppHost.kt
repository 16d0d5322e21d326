// Stands for the Android host's part of an app start that Robolectric leaves undone: the API
// server and the LANDI driver package the device has, the launcher starting the app's launcher
// activity, the POS page loaded in its WebView, the main looper running, and the system creating and
// starting (and stopping) the services and activities the app starts.
package com.teltavel.stubs.start

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.teltavel.app.Chain29App
import com.teltavel.stubs.api.ApiStandIn
import com.teltavel.stubs.webview.PageFrame
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Starts the app inside a Robolectric test method, on its main thread: [api] on 127.0.0.1:443, the
 * LANDI driver package installed, then the launcher activity through the manifest's launcher intent.
 * [page] is the POS page's main frame; [onReply] sees each reply and push posted to it.
 * Never ask for a printer scan (printers.scan, or the API's discovery ask) outside a network namespace the run
 * made: the scan probes the machine's networks.
 */
class AppHost(val api: ApiStandIn = ApiStandIn(), onReply: (String) -> Unit = {}) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication() as Chain29App
    private val main: ActivityController<Activity>
    private val launched = mutableListOf<ActivityController<Activity>>()
    private val running = mutableMapOf<Class<*>, ServiceController<Service>>()
    private var startId = 0

    init {
        api.start()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sdksuite.omnidriver" })
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher activity" }
        main = launch(launch)
    }

    /** The activity the launcher started, and the activities the app started since. */
    val activity: Activity get() = main.get()
    val activities: List<Activity> get() = launched.map { it.get() }

    /** The services the app started and has not stopped. */
    val services: List<Service> get() = running.values.map { it.get() }

    val web: WebView = requireNotNull(find(activity.window.decorView)) { "no WebView in ${activity.javaClass.name}" }
    val page = PageFrame(web, app.config.startUrl, true, onReply)

    /** Posts [message] to Chain29Native from the POS page; false when the page has no such object. */
    fun post(message: String): Boolean = page.post("Chain29Native", message)

    /** Runs what is due on the main looper, then starts and stops the services and activities asked for. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val cls = appClass(intent) ?: continue
            val started = running[cls]
            if (started != null) started.get().onStartCommand(intent, 0, ++startId)
            else running[cls] = Robolectric.buildService(cls.of<Service>(), intent).create().startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            appClass(intent)?.let { running.remove(it)?.destroy() }
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            appClass(intent)?.let { launched += launch(intent) }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until [condition] holds (true) or [timeoutMs] has passed (false). */
    fun pumpUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (condition()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(20)
        }
    }

    /** Destroys the activities and services, then stops [api]. */
    override fun close() {
        (launched.reversed() + main).forEach { runCatching { it.pause().stop().destroy() } }
        running.values.forEach { runCatching { it.destroy() } }
        running.clear()
        api.stop()
    }

    private fun launch(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(appClass(intent)!!.of<Activity>(), intent).setup()

    @Suppress("UNCHECKED_CAST")
    private fun <T> Class<*>.of(): Class<T> = this as Class<T>

    /** The app's own class an intent names; null for one another app would answer (e.g. system settings). */
    private fun appClass(intent: Intent): Class<*>? =
        intent.component?.takeIf { it.packageName == app.packageName }?.let { Class.forName(it.className) }

    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
}
