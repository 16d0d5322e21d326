package com.teltavel.app

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.teltavel.core.DeviceStore
import com.teltavel.core.DeviceView

import java.util.UUID

import kotlinx.serialization.json.Json

/**
 * The device's pairing, remembered in one SharedPreferences file: its id, the API token and
 * the device view the API last answered.
 */
class AndroidDeviceStore(context: Context) : DeviceStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("chain29_device", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Made on first use and kept, also across unpairing. Synchronized so two threads asking
     * first never make two ids.
     */
    @Synchronized
    override fun deviceUuid(): String =
        prefs.getString(KEY_UUID, null)
            ?: UUID.randomUUID().toString().also { id -> prefs.edit { putString(KEY_UUID, id) } }

    fun saveToken(token: String) {
        prefs.edit { putString(KEY_TOKEN, token) }
    }

    override fun token(): String? = prefs.getString(KEY_TOKEN, null)

    /** Kept as JSON. */
    fun saveDevice(view: DeviceView) {
        prefs.edit { putString(KEY_DEVICE, json.encodeToString(DeviceView.serializer(), view)) }
    }

    /** The device view last saved, or null before the first pairing. */
    fun device(): DeviceView? =
        prefs.getString(KEY_DEVICE, null)?.let { json.decodeFromString(DeviceView.serializer(), it) }

    fun isPaired(): Boolean = token() != null

    /** Forgets the token and the device view; the device id stays. */
    override fun clearPairing() {
        prefs.edit {
            remove(KEY_TOKEN)
            remove(KEY_DEVICE)
        }
    }

    private companion object {
        const val KEY_UUID = "device_uuid"
        const val KEY_TOKEN = "device_token"
        const val KEY_DEVICE = "device"
    }
}
