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
            val flavor = Flavor.of(BuildConfig.FLAVOR)
            val build = BuildInfo(
                flavor,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE.toLong(),
                BuildConfig.COMMIT_SHA,
                BuildConfig.DEBUG,
            )
            // The display policy is built only for flavors with a customer display; otherwise cfd
            // stays null, as its doc requires.
            val cfdPolicy = if (flavor.customerDisplay) {
                CustomerDisplayPolicy(
                    BuildConfig.CFD_URL,
                    false,
                )
            } else null
            // The start URL and the origin given to OriginPolicy must be the same string, and
            // debugOrigin is null in both places.
            return AppConfig(
                flavor = flavor,
                build = build,
                startUrl = BuildConfig.START_URL,
                apiBase = BuildConfig.API_BASE,
                policy = OriginPolicy.forFlavor(flavor, BuildConfig.START_URL, debugOrigin = null),
                debugOrigin = null,
                cfd = cfdPolicy,
            )
        }
    }
}
