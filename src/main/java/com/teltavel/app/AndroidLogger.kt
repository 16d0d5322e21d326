/*
 * Sends the shared Logger's info and warn lines to android.util.Log under the caller's tag.
 */
package com.teltavel.app

import android.util.Log
import com.teltavel.core.Logger

/** The [Logger] over android.util.Log. */
object AndroidLogger : Logger {
    override fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun warn(tag: String, message: String, error: Throwable?) {
        // The throwable is passed only when present, so Log.w adds its stack trace.
        if (error != null) Log.w(tag, message, error) else Log.w(tag, message)
    }
}
