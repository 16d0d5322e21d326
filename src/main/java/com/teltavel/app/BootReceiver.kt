package com.teltavel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the print agent after boot when the operator set start at boot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (Chain29App.of(context).settings.startAtBoot) PrintAgentService.startIfEnabled(context)
    }
}
