package com.teltavel.app

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.teltavel.print.EscPos
import com.teltavel.print.SendResult

/**
 * Device setup, the operator's screen: print agent, start at boot, dedicated device, the
 * built-in printer's status and a test print.
 */
class SetupActivity : Activity() {

    private lateinit var app: Chain29App
    private lateinit var status: TextView
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        app = Chain29App.of(this)
        val settings = app.settings
        status = findViewById(R.id.printer_status)
        result = findViewById(R.id.test_result)

        findViewById<Switch>(R.id.print_agent).apply {
            isChecked = settings.printAgentOn
            setOnCheckedChangeListener { _, on ->
                settings.printAgentOn = on
                if (on) PrintAgentService.startIfEnabled(this@SetupActivity) else PrintAgentService.stop(this@SetupActivity)
            }
        }
        findViewById<Switch>(R.id.start_at_boot).apply {
            isChecked = settings.startAtBoot
            setOnCheckedChangeListener { _, on -> settings.startAtBoot = on }
        }
        findViewById<Switch>(R.id.dedicated).apply {
            // Shown only where the flavor allows a dedicated device.
            visibility = if (app.config.flavor.dedicatedDevice) View.VISIBLE else View.GONE
            isChecked = settings.dedicated
            setOnCheckedChangeListener { _, on -> settings.dedicated = on }
        }
        findViewById<Button>(R.id.test_print).setOnClickListener { button ->
            button.isEnabled = false
            result.setText(R.string.setup_test_printing)
            // A print can wait for the printer for seconds, so it runs off the UI thread.
            Thread({
                // An explicit request, so the permission dialog is raised again even right after a send's ask.
                val sent = runCatching { app.builtInPrinter.requestAccess(); app.builtInPrinter.send("", 0, testTicket()) }
                    .getOrElse { SendResult(false, it.message ?: it.javaClass.simpleName) }
                runOnUiThread {
                    button.isEnabled = true
                    result.text = if (sent.ok) {
                        getString(R.string.setup_test_ok)
                    } else {
                        getString(R.string.setup_test_failed, sent.error.orEmpty())
                    }
                    showStatus()
                }
            }, "chain29-test-print").apply {
                isDaemon = true
                start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        showStatus()
    }

    private fun showStatus() {
        status.text = getString(R.string.setup_printer_status, app.builtInPrinter.status(), app.usbPrinter.describeUsb())
    }

    /** A short ESC/POS ticket: reset, a few lines naming the app and device, then a feed. */
    private fun testTicket(): ByteArray {
        val build = app.config.build
        val text = "chain29 test print\n" +
            "${build.flavor.id} ${build.versionName} (${build.shortSha})\n" +
            "${Build.MANUFACTURER} ${Build.MODEL}\n" +
            "\n\n\n"
        return EscPos.INIT + text.toByteArray(Charsets.US_ASCII)
    }
}
