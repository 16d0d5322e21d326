package com.teltavel.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.teltavel.print.PrintAgent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the print agent in the foreground: one background thread calls [PrintAgent.runOnce]
 * round after round, waiting each round's `nextPollMs`, until the service is stopped.
 */
class PrintAgentService : Service() {

    /** Counted down in onDestroy; the loop waits on it, so a stop ends the wait at once. */
    private val stopped = CountDownLatch(1)
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        // A second start of the running service keeps the one loop.
        if (worker == null) {
            val app = Chain29App.of(this)
            worker = Thread({ loop(app) }, "chain29-print-agent").apply {
                isDaemon = true
                start()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // The thread is not interrupted: a round in progress finishes, then the loop ends.
        stopped.countDown()
        super.onDestroy()
    }

    private fun loop(app: Chain29App) {
        while (stopped.count > 0) {
            // A round that throws is logged and tried again after the offline wait.
            val wait = runCatching { app.agent.runOnce().nextPollMs }
                .onFailure { AndroidLogger.warn(TAG, "print round failed", it) }
                .getOrDefault(PrintAgent.OFFLINE_MS)
            stopped.await(wait, TimeUnit.MILLISECONDS)
        }
    }

    private fun notification(): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.print_agent_title))
            .setContentText(getString(R.string.print_agent_text))
            .setOngoing(true)
            .build()

    companion object {
        private const val TAG = "PrintAgentService"
        /** The channel Chain29App creates. */
        const val CHANNEL = "chain29_print"
        private const val NOTIFICATION_ID = 2901

        /**
         * Starts the agent when this flavor has one, the operator left it on and the app has what
         * it runs on (a pairing, or the kiosk's link).
         */
        fun startIfEnabled(context: Context) {
            val app = Chain29App.of(context)
            if (!app.config.flavor.printAgentAllowed || !app.settings.printAgentOn || !app.agentReady()) return
            // Android refuses a foreground start from the background; that is logged, not thrown
            // into the caller.
            runCatching { context.startForegroundService(Intent(context, PrintAgentService::class.java)) }
                .onFailure { AndroidLogger.warn(TAG, "the print agent could not start", it) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PrintAgentService::class.java))
        }
    }
}
