package com.teltavel.app

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.teltavel.core.Bridge
import com.teltavel.core.CustomerDisplayPolicy
import com.teltavel.core.Hints
import com.teltavel.core.RateLimiter

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The second screen — the customer-facing surface.
 *
 * When a presentation display is attached, the customer-screen page runs on
 * it in its own WebView:
 *
 * - Isolation: where the WebView supports profiles, the customer WebView is
 *   created under its own profile, separate from the main screen's. When it
 *   does not, that is logged instead of assumed.
 * - A narrow bridge: only the policy's origin may talk to the app, and it may
 *   only subscribe to events and relay a display code. Messages are
 *   rate-limited.
 * - Recovery: failed loads are retried and a dead renderer is rebuilt.
 */
class CustomerDisplay(
    private val activity: MainActivity,
    private val app: Chain29App,
) : DisplayManager.DisplayListener {

    /**
     * Construction fails when the app config has no customer screen, so only create this where
     * that config is present.
     */
    private val policy: CustomerDisplayPolicy =
        app.config.cfd ?: error("no customer screen in this app")
    private val displays = activity.getSystemService(DisplayManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    private var screen: Screen? = null

    fun start() {
        // Display callbacks arrive on the main looper, the same thread that reads and replaces
        // screen. The attach that follows covers a display that was already connected before the
        // listener was registered.
        displays.registerDisplayListener(this, main)
        attach()
    }

    fun stop() {
        displays.unregisterDisplayListener(this)
        // On stop, no display.lost hint is published and no activation is requested.
        detach(announce = false)
    }

    private fun attach() {
        // At most one screen exists at a time. A second presentation display being added does not
        // replace the current one.
        if (screen != null || activity.isFinishing) return
        val display = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY && it.isValid }
            ?: return
        val s = Screen(activity, display, policy, app)
        try {
            s.show()
        } catch (e: WindowManager.InvalidDisplayException) {
            // Removed between the lookup and show — the removal callback
            // will catch up, or it was never really there. The failed show ran onCreate and onStart
            // but no dismiss will reach onStop, so what they set up is released here.
            AndroidLogger.warn(TAG, "customer screen went away while opening", e)
            s.onStop()
            return
        }
        // The screen is recorded only after show succeeded. A failed show leaves it null, so a
        // later added display can try again.
        screen = s
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        // isolated is already set here, because the first show runs the dialog's onCreate, which
        // calls build.
        app.cfd = CfdStatus(true, s.isolated, size.x, size.y)
        app.hints.publish(Hints.DISPLAY_ATTACHED)
        app.requestActivation()
    }

    private fun detach(announce: Boolean) {
        val s = screen ?: return
        // The field is cleared before dismiss, and dismiss failures are swallowed, so the status
        // and code reset below always run.
        screen = null
        runCatching { s.dismiss() }
        app.cfd = CfdStatus()
        // Relayed codes came from this screen and are not kept once it is gone.
        app.displayCodes.clear()
        if (announce) {
            app.hints.publish(Hints.DISPLAY_LOST)
            app.requestActivation()
        }
    }

    /**
     * The customer screen's WebView, or null when no screen is attached.
     */
    fun webView(): WebView? = screen?.webView

    override fun onDisplayAdded(displayId: Int) {
        AndroidLogger.info(TAG, "display $displayId added")
        attach()
    }

    override fun onDisplayRemoved(displayId: Int) {
        AndroidLogger.info(TAG, "display $displayId removed")
        // Only removal of the display being shown detaches. Detach does not look for another
        // display; the next added display or start does.
        if (screen?.display?.displayId == displayId) detach(announce = true)
    }

    override fun onDisplayChanged(displayId: Int) {}

    private class Screen(
        outer: Context,
        display: Display,
        private val policy: CustomerDisplayPolicy,
        private val app: Chain29App,
    ) : Presentation(outer, display) {

        private var web: WebView? = null
        var isolated: Boolean = false
            private set
        /**
         * The limiter belongs to the Screen, not to a WebView, so a rebuild keeps its current
         * state.
         */
        private val limiter = RateLimiter(10, 2.0)
        private var subscriber: JavaScriptReplyProxy? = null
        private var unsubscribe: (() -> Unit)? = null
        /**
         * This handler carries both the pending reload and the forwarded hints, so one removal in
         * onStop cancels both.
         */
        private val retry = Handler(Looper.getMainLooper())
        private lateinit var root: FrameLayout

        val webView: WebView?
            get() = web

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            root = FrameLayout(context).apply {
                setBackgroundColor(0xFF000000.toInt())
            }
            setContentView(root)
            setCancelable(false)
            // The subscription is paired with the unsubscribe in onStop. Hints that arrive before
            // a page subscribes are dropped.
            unsubscribe = app.hints.subscribe { type ->
                // Hints are forwarded to the page on the main thread.
                retry.post { runCatching { subscriber?.postMessage(Bridge.event(type)) } }
            }
            build()
        }

        public override fun onStop() {
            // Queued work is cancelled before the WebView is destroyed, so no reload or hint post
            // is left targeting it.
            retry.removeCallbacksAndMessages(null)
            unsubscribe?.invoke()
            unsubscribe = null
            subscriber = null
            web?.let { root.removeView(it); runCatching { it.destroy() } }
            web = null
            super.onStop()
        }

        private fun build(url: String = policy.startUrl) {
            val w = WebView(context)

            // The isolation. A separate profile is a separate cookie jar,
            // separate storage, separate cache — it is either verified or
            // said out loud, never assumed.
            isolated = if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                runCatching {
                    // The profile must exist before it is assigned. It is set here, before any
                    // settings or load touch the WebView.
                    ProfileStore.getInstance().getOrCreateProfile(PROFILE)
                    WebViewCompat.setProfile(w, PROFILE)
                    true
                }.getOrDefault(false)
            } else {
                false
            }
            if (!isolated) {
                AndroidLogger.warn(
                    TAG,
                    "this WebView has no separate profiles; the customer screen uses its own origin only",
                )
            }

            w.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Media may play without a gesture; the page must not spawn
                // windows behind its own back.
                mediaPlaybackRequiresUserGesture = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                setGeolocationEnabled(false)
                safeBrowsingEnabled = true
                builtInZoomControls = false
                displayZoomControls = false
                textZoom = 100
                // The origin check reads the native origin, never this
                // string.
                userAgentString += " ${app.config.build.userAgentSuffix}"
            }
            // Third-party cookies are refused for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(w, false)

            w.webViewClient = Client()
            w.webChromeClient = object : WebChromeClient() {
                // Permission requests from the customer page are refused.
                override fun onPermissionRequest(request: android.webkit.PermissionRequest) = request.deny()
            }

            // One listener that answers only two things: event subscriptions
            // and the display-code relay. Everything else is refused.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // Without this feature no listener is added, and the page gets no bridge object at
                // all.
                WebViewCompat.addWebMessageListener(
                    w, Bridge.OBJECT_NAME, setOf(policy.origin.toString()),
                ) { _, message, origin, isMainFrame, reply ->
                    // Messages beyond the rate limit are dropped unanswered.
                    if (!limiter.tryAcquire()) return@addWebMessageListener
                    when (val parsed = Bridge.parse(
                        message.data, origin.toString(), isMainFrame, app.config.flavor, policy.bridgePolicy,
                    )) {
                        is Bridge.Parsed.Rejected ->
                            reply.postMessage(Bridge.error(parsed.id, parsed.code, parsed.message))

                        is Bridge.Parsed.Ok -> when (parsed.request.command) {
                            Bridge.Command.EVENTS_SUBSCRIBE -> {
                                // A later subscription replaces the earlier reply proxy, so only
                                // the most recent subscriber receives hints.
                                subscriber = reply
                                reply.postMessage(
                                    Bridge.ok(parsed.request.id, buildJsonObject { put("subscribed", true) })
                                )
                                // The page is running on this screen, so it is attached.
                                reply.postMessage(Bridge.event(Hints.DISPLAY_ATTACHED))
                            }

                            Bridge.Command.DISPLAY_CODE -> {
                                // The code comes from this screen and is relayed
                                // to the cashier's page; it is not echoed back.
                                val code = parsed.request.args["code"]?.content.orEmpty()
                                val accepted = app.displayCodes.publish(code)
                                // The built-in display is claimed only for an accepted code.
                                if (accepted) app.claimBuiltInDisplay()
                                reply.postMessage(
                                    if (accepted) Bridge.ok(parsed.request.id, buildJsonObject { put("relayed", true) })
                                    else Bridge.error(parsed.request.id, "args", "Bad code")
                                )
                            }

                            else -> reply.postMessage(
                                Bridge.error(
                                    parsed.request.id, "cmd", "Not available on the customer screen",
                                )
                            )
                        }
                    }
                }
            }

            root.addView(w, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            ))
            web = w
            // A URL outside the policy falls back to the start URL.
            w.loadUrl(if (policy.allows(url)) url else policy.startUrl)
        }

        private inner class Client : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Codes from the previous page do not carry over to a new one.
                app.displayCodes.clear()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations are not checked here.
                if (!request.isForMainFrame) return false
                if (policy.allows(request.url.toString())) return false
                // Main-frame navigation outside the policy is blocked.
                return true
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Subresource errors do not trigger a retry; only the main frame does.
                if (!request.isForMainFrame) return
                retryLater()
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, response: WebResourceResponse,
            ) {
                // Server errors on the main frame are retried later; the rule
                // lives in shouldRetryHttp.
                if (request.isForMainFrame && shouldRetryHttp(response.statusCode)) retryLater()
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The load is cancelled and no retry is scheduled for certificate errors.
                handler.cancel()
            }

            private fun retryLater() {
                // Replacing by token keeps at most one pending reload. For example, errors at 0 s
                // and 4 s give a single reload at 14 s.
                retry.removeCallbacksAndMessages(RETRY)
                // web is read when the reload runs, so after a rebuild it reloads the new WebView.
                retry.postAtTime({ web?.reload() }, RETRY, SystemClock.uptimeMillis() + RETRY_MS)
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // A renderer death must not take the second screen dark:
                // rebuild the WebView at its last allowed URL.
                AndroidLogger.warn(TAG, "customer screen renderer gone (crash=${detail.didCrash()}); rebuilding")
                rebuild()
                // Returning true reports the renderer loss as handled, so the app process is not
                // killed.
                return true
            }
        }

        private fun rebuild() {
            val url = web?.url.takeIf { it != null && policy.allows(it) } ?: policy.startUrl
            web?.let { root.removeView(it); runCatching { it.destroy() } }
            web = null
            // The old reply proxy belonged to the destroyed WebView, so the new page must
            // subscribe again.
            subscriber = null
            build(url)
        }
    }

    companion object {
        private const val TAG = "CustomerDisplay"
        private const val PROFILE = "chain29-customer-display"

        // Each screen has its own Handler, so a single static token is enough
        // to identify and replace that screen's pending retry without
        // cross-instance interference.
        private const val RETRY_MS = 10_000L
        private val RETRY = Any()

        /**
         * Whether a failed main frame with this HTTP status should be retried
         * later on the customer screen.
         */
        fun shouldRetryHttp(status: Int): Boolean = status >= 500
    }
}
