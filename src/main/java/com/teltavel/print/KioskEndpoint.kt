package com.teltavel.print

import com.teltavel.core.ApiResult
import com.teltavel.core.Claimed
import com.teltavel.core.DeviceApi
import com.teltavel.core.FoundPrinter

// A kiosk's view of the cloud. It reports the built-in printer only and
// cannot discover printers. Whether the built-in printer is ready and the
// paper width are read on every claim.
class KioskEndpoint(
    private val api: DeviceApi,
    private val builtIn: () -> Boolean,
    private val paperWidthMm: () -> Int,
) : AgentEndpoint {
    override val canDiscover = false
    override val revokedMessage = "This kiosk was unpaired in Back Office. Set it up again on the kiosk screen."

    /**
     * discover, bluetooth and usb are not sent. A throw while reading readiness counts as not
     * ready, and a failed paper-width read reports 80 mm.
     */
    override fun claim(
        id: String,
        token: String,
        limit: Int,
        discover: Boolean,
        bluetooth: List<String>,
        usb: List<String>,
        builtinText: String?,
    ) = api.kioskClaim(
        id,
        token,
        limit,
        runCatching(builtIn).getOrDefault(false),
        runCatching(paperWidthMm).getOrDefault(80),
        builtinText,
    )

    /**
     * Kiosks report job results through their own call, not the device one.
     */
    override fun result(id: String, token: String, jobId: String, ok: Boolean, error: String?) =
        api.kioskResult(id, token, jobId, ok, error)

    // A kiosk takes no discovery jobs, so a discovery result is refused.
    override fun discoverResult(
        id: String,
        token: String,
        requestId: String,
        found: List<FoundPrinter>,
        error: String?,
    ): ApiResult<String> = ApiResult.Refused(404, null, "A kiosk does not search the store network")
}
