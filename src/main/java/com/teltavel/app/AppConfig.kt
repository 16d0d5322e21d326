package com.teltavel.app

import com.teltavel.core.BuildInfo
import com.teltavel.core.CustomerDisplayPolicy
import com.teltavel.core.Flavor
import com.teltavel.core.OriginPolicy

/**
 * Per-flavor app configuration: which origin loads, which API base it talks to,
 * which hosts the bridge may talk to, and the optional customer display.
 */
class AppConfig(
    val flavor: Flavor,
    val build: BuildInfo,
    val startUrl: String,
    val apiBase: String,
    val policy: OriginPolicy,
    val debugOrigin: String?,
    /** Null unless the flavor runs a secondary customer-facing display. */
    val cfd: CustomerDisplayPolicy?,
) {
    companion object {
        fun fromBuild(): AppConfig {
            // The flavor is fixed to "pos", so everything below follows from that flavor's
            // settings.
            val f = Flavor.of("pos")
            val build = BuildInfo(
                f,
                "1.0.0",
                5007L,
                "b4837d6ef9c4d3371a607c5c6282f6cb16414648",
                false,
            )
            // The display policy is built only for flavors with a customer display; otherwise cfd
            // stays null, as its doc requires.
            val cfdPolicy = if (f.customerDisplay) {
                CustomerDisplayPolicy(
                    "https://vendor.example/display/",
                    false,
                )
            } else null
            // The start URL and the origin given to OriginPolicy must be the same string, and
            // debugOrigin is null in both places.
            return AppConfig(
                flavor = f,
                build = build,
                startUrl = "https://pos.vendor.example/",
                apiBase = "https://app.vendor.example",
                policy = OriginPolicy.forFlavor(f, "https://pos.vendor.example/", debugOrigin = null),
                debugOrigin = null,
                cfd = cfdPolicy,
            )
        }
    }
}
