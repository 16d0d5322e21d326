package com.teltavel.app

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.teltavel.core.DeviceStore

/**
 * The self-order kiosk's link for printing: the kiosk id and token its screen handed over.
 * As a [DeviceStore] it answers with them, so the print agent claims as the kiosk.
 */
class KioskLinkStore(context: Context) : DeviceStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("chain29_kiosk", Context.MODE_PRIVATE)

    /** Stores the link; true when it changed what was stored. */
    @Synchronized
    fun link(id: String, token: String): Boolean {
        if (prefs.getString(KEY_ID, null) == id && prefs.getString(KEY_TOKEN, null) == token) return false
        prefs.edit {
            putString(KEY_ID, id)
            putString(KEY_TOKEN, token)
        }
        return true
    }

    fun isLinked(): Boolean = token() != null

    /** The kiosk token. */
    override fun token(): String? = prefs.getString(KEY_TOKEN, null)

    /** The kiosk id; empty when not linked. */
    override fun deviceUuid(): String = prefs.getString(KEY_ID, null).orEmpty()

    @Synchronized
    override fun clearPairing() {
        prefs.edit {
            remove(KEY_ID)
            remove(KEY_TOKEN)
        }
    }

    private companion object {
        const val KEY_ID = "kiosk_id"
        const val KEY_TOKEN = "kiosk_token"
    }
}
