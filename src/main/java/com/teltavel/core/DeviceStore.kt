package com.teltavel.core

/** Where the pairing lives: the device's id and its API token. */
interface DeviceStore {
    fun token(): String?
    fun deviceUuid(): String
    fun clearPairing()
}

/** Log lines, by tag. */
interface Logger {
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String, error: Throwable? = null)

    companion object {
        val stdout: Logger = object : Logger {
            override fun info(tag: String, message: String) = println("I/$tag: $message")
            override fun warn(tag: String, message: String, error: Throwable?) =
                println("W/$tag: $message${error?.let { " ($it)" } ?: ""}")
        }
    }
}
