package com.teltavel.print

// Built-in print for a C20: the LANDI printer service, with the device's own
// USB print module as the route once `learned` says so, and as a fallback
// when the LANDI route cannot print.
class C20BuiltIn(
    private val landi: BuiltInRoute,
    private val module: BuiltInRoute?,
    private val learned: () -> Boolean,
    private val learn: () -> Unit,
    // Judged from the failure's text: whether the LANDI route failed in a way
    // that the module could print instead.
    private val landiCannotPrint: (error: String?) -> Boolean,
    private val openDrawer: (() -> SendResult)? = null,
) : BuiltInRoute {

    /**
     * The label follows the route that would carry the next job.
     */
    override val label: String
        get() = if (usesModule()) "C20 print module (USB)" else landi.label

    // A throw from `learned` or from the module's probe reads as false.
    fun usesModule(): Boolean =
        runCatching { learned() }.getOrDefault(false) && modulePresent()

    private fun modulePresent(): Boolean = module?.let { runCatching { it.present() }.getOrDefault(false) } ?: false

    /**
     * The device counts as present if either route is, so a C20 with only the module still has a
     * built-in printer.
     */
    override fun present(): Boolean =
        runCatching { landi.present() }.getOrDefault(false) || modulePresent()

    /**
     * usesModule() is only true when module is non-null, so module!! holds here.
     */
    override fun status(): String = if (usesModule()) {
        "ready (this C20's own USB print module: ${module!!.status()})"
    } else {
        landi.status()
    }

    // Whichever printer will carry the job has to be the one that answers the
    // system dialog.
    override fun requestAccess(): Boolean = (if (usesModule()) module!! else landi).requestAccess()

    override fun send(host: String, port: Int, data: ByteArray): SendResult =
        if (usesModule()) {
            toModule(host, port, data)
        } else {
            // With LANDI absent, its status text becomes the error. That lets landiCannotPrint
            // still judge whether the module may take over.
            val landiResult = if (runCatching { landi.present() }.getOrDefault(false)) {
                landi.send(host, port, data)
            } else {
                SendResult(false, landi.status())
            }

            // The module is tried only if LANDI failed, the module is present, and the failure
            // text says the module could print. Any other outcome is returned as is.
            if (landiResult.ok || !modulePresent() ||
                !landiCannotPrint(landiResult.error)
            ) {
                landiResult
            } else {
                val fallback = toModule(host, port, data)
                when {
                    !fallback.ok -> {
                        // The operator needs BOTH answers.
                        SendResult(false, "${landiResult.error}; this C20's USB print module: ${fallback.error}")
                    }
                    else -> {
                        // Remember the module for later sends; a failure to
                        // remember it does not fail this job.
                        runCatching { learn() }
                        fallback
                    }
                }
            }
        }

    // A drawer kick in the job is also sent through openDrawer, if there is one.
    private fun toModule(host: String, port: Int, data: ByteArray): SendResult =
        module!!.send(host, port, data).also {
            // The drawer is opened after the module send, whether or not the send succeeded. A
            // failed drawer open is ignored and does not change the result.
            if (openDrawer != null && EscPos.hasDrawerKick(data)) {
                runCatching { openDrawer() }
            }
        }
}
