// Stand-in for the LANDI OmniDriver SDK (com.sdksuite.omnidriver), the driver service of LANDI
// terminals, which no registry serves. It has only the members the app calls. Instead of a
// printer and a cash drawer it writes what it is given to standard output, one line each.
package com.sdksuite.omnidriver

import android.content.Context
import android.os.Bundle
import com.sdksuite.omnidriver.api.CashBox
import com.sdksuite.omnidriver.api.Printer

/** Told when the driver service is bound (onConnected) or is not (1: refused, 2: stopped). */
abstract class OmniConnection {
    abstract fun onConnected()
    abstract fun onDisconnected(reason: Int)
}

class OmniDriver private constructor(private val context: Context) {

    /** Binds to the driver service, answering on another thread as a service bind does. */
    fun init(connection: OmniConnection) {
        val installed = runCatching { context.packageManager.getPackageInfo(SERVICE, 0) }.isSuccess
        Thread { if (installed) connection.onConnected() else connection.onDisconnected(1) }.start()
    }

    fun getPrinter(params: Bundle): Printer = Printer()

    fun getCashBox(params: Bundle): CashBox = CashBox()

    companion object {
        private const val SERVICE = "com.sdksuite.omnidriver"
        @Volatile private var instance: OmniDriver? = null

        @JvmStatic
        @Synchronized
        fun me(context: Context): OmniDriver = instance ?: OmniDriver(context).also { instance = it }
    }
}
