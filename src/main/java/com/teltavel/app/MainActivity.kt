package com.teltavel.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.teltavel.core.ApiResult

/**
 * The launcher: the POS page in a WebView with the native bridge, the customer screen where the
 * flavor has one, the print agent, activation and a heartbeat.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private var bridge: NativeBridgeHost? = null
    private var display: CustomerDisplay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = Chain29App.of(this)
        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The origin check reads the native origin, never this string.
            userAgentString += " ${app.config.build.userAgentSuffix}"
        }
        // Navigation stays in this WebView instead of opening a browser.
        web.webViewClient = WebViewClient()
        setContentView(web)
        // The bridge is registered before the first load, so the start page already has it.
        bridge = NativeBridgeHost(this, web, app).also { it.install() }
        web.loadUrl(app.config.startUrl)
        if (app.config.cfd != null) {
            display = CustomerDisplay(this, app).also { it.start() }
        }
        PrintAgentService.startIfEnabled(this)
        app.requestActivation()
        heartbeat(app)
    }

    override fun onDestroy() {
        display?.stop()
        display = null
        bridge?.dispose()
        bridge = null
        web.destroy()
        super.onDestroy()
    }

    /**
     * Reports this device to the API once per start while paired, on its own thread, with the
     * print agent's state; the device view it answers is kept.
     */
    private fun heartbeat(app: Chain29App) {
        val token = app.store.token() ?: return
        Thread({
            val result = runCatching {
                app.api.heartbeat(
                    deviceUuid = app.store.deviceUuid(),
                    token = token,
                    appVersion = app.config.build.versionName,
                    build = app.config.build.shortSha,
                    printAgent = app.agent.status().state.name.lowercase(),
                )
            }.getOrElse { ApiResult.Unavailable(it.message ?: "error") }
            when (result) {
                is ApiResult.Ok -> app.store.saveDevice(result.value)
                else -> AndroidLogger.warn(TAG, "heartbeat: $result")
            }
        }, "chain29-heartbeat").apply {
            isDaemon = true
            start()
        }
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
