package com.teltavel.app

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.core.content.edit

import com.teltavel.core.Flavor

/**
 * What the operator decided, remembered in one SharedPreferences file.
 */
class DeviceSettings(private val context: Context, private val flavor: Flavor) {
    private val prefs: SharedPreferences = context.getSharedPreferences("chain29_settings", Context.MODE_PRIVATE)

    var printAgentOn: Boolean
        get() = flavor.printAgentAllowed && prefs.getBoolean(KEY_PRINT_AGENT, true)
        set(v) { prefs.edit { putBoolean(KEY_PRINT_AGENT, v) } }

    /**
     * The chosen C20 USB module identifier, or null when none is set.
     */
    var c20Module: String?
        get() = prefs.getString(KEY_C20_MODULE, null)
        set(v) = prefs.edit {
            // Null removes the key, so the getter returns null again.
            if (v == null) remove(KEY_C20_MODULE) else putString(KEY_C20_MODULE, v)
        }

    /**
     * Gated on the same flavor flag as the print agent, and off by default.
     */
    var startAtBoot: Boolean
        get() = flavor.printAgentAllowed && prefs.getBoolean(KEY_BOOT, false)
        set(v) { prefs.edit { putBoolean(KEY_BOOT, v) } }

    /**
     * 0–100, or -1 when not set.
     */
    var alertVolume: Int
        get() = prefs.getInt(KEY_VOLUME, -1)
        set(v) { prefs.edit { putInt(KEY_VOLUME, v.coerceIn(-1, 100)) } }

    /**
     * The dedicated-device state. Off by default, and only ever on where the
     * flavor allows a dedicated device. Changing it also enables or disables
     * the home launcher component.
     */
    var dedicated: Boolean
        get() = flavor.dedicatedDevice && prefs.getBoolean(KEY_DEDICATED, false)
        set(v) {
            // The stored flag and the launcher component are both forced off where the flavor
            // disallows a dedicated device.
            prefs.edit { putBoolean(KEY_DEDICATED, v && flavor.dedicatedDevice) }
            setHomeLauncher(v && flavor.dedicatedDevice)
        }

    /**
     * Whether Android may offer this app as a home, by enabling or disabling
     * the HomeLauncher component.
     */
    private fun setHomeLauncher(on: Boolean) {
        val state =
            if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // The component is named by class string, so renaming that class breaks this.
        // DONT_KILL_APP keeps the running process alive across the change.
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, "com.teltavel.app.HomeLauncher"),
            state,
            PackageManager.DONT_KILL_APP,
        )
    }

    private companion object {
        const val KEY_PRINT_AGENT = "print_agent"
        const val KEY_C20_MODULE = "c20_usb_module"

        const val KEY_BOOT = "boot"
        const val KEY_VOLUME = "alert_volume"
        const val KEY_DEDICATED = "dedicated"
    }
}
