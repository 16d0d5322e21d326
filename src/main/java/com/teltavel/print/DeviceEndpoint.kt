/*
 * Forwards every endpoint call unchanged to the DeviceApi's device calls, so the discover flag and
 * the Bluetooth and USB lists reach the cloud, unlike on a kiosk.
 */
package com.teltavel.print

import com.teltavel.core.ApiResult
import com.teltavel.core.Claimed
import com.teltavel.core.DeviceApi
import com.teltavel.core.FoundPrinter
import java.io.IOException

// A paired device talking to the cloud; it may discover printers.
class DeviceEndpoint(private val api: DeviceApi) : AgentEndpoint {
    /**
     * Always true here, so discovery jobs are taken and reported through discoverResult.
     */
    override val canDiscover = true
    override val revokedMessage = "This device was unpaired in Back Office. Pair it again in Device setup."

    override fun claim(
        id: String,
        token: String,
        limit: Int,
        discover: Boolean,
        bluetooth: List<String>,
        usb: List<String>,
        builtinText: String?,
    ) = api.claim(id, token, limit, discover, bluetooth, usb, builtinText)

    override fun result(id: String, token: String, jobId: String, ok: Boolean, error: String?) =
        api.result(id, token, jobId, ok, error)

    @Throws(IOException::class)
    override fun discoverResult(
        id: String,
        token: String,
        requestId: String,
        found: List<FoundPrinter>,
        error: String?,
    ) = api.discoverResult(id, token, requestId, found, error)
}
