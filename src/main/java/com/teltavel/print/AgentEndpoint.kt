package com.teltavel.print

import com.teltavel.core.ApiResult
import com.teltavel.core.Claimed
import com.teltavel.core.FoundPrinter
import java.io.IOException

// The surface a print agent talks to in the cloud. Two implementations:
// DeviceEndpoint (a paired device) and KioskEndpoint (a kiosk).
// A kiosk cannot discover printers.
interface AgentEndpoint {
    // Whether this endpoint takes network discovery jobs at all.
    val canDiscover: Boolean

    // What the agent tells the operator when the cloud answers "device-revoked".
    val revokedMessage: String

    /**
     * usb and builtinText default to none, so a caller may leave them out. An endpoint may ignore
     * any of these arguments; a kiosk ignores discover, bluetooth and usb.
     */
    fun claim(
        id: String,
        token: String,
        limit: Int,
        discover: Boolean,
        bluetooth: List<String>,
        usb: List<String> = emptyList(),
        builtinText: String? = null,
    ): ApiResult<Claimed>

    fun result(
        id: String,
        token: String,
        jobId: String,
        ok: Boolean,
        error: String?,
    ): ApiResult<String>

    /**
     * Only this call is declared to throw IOException; claim and result report problems through
     * ApiResult.
     */
    @Throws(IOException::class)
    fun discoverResult(
        id: String,
        token: String,
        requestId: String,
        found: List<FoundPrinter>,
        error: String?,
    ): ApiResult<String>
}
