package com.teltavel.core

/** What this build is: its flavor, version and source commit. */
data class BuildInfo(
    val flavor: Flavor,
    val versionName: String,
    val versionCode: Long,
    val commit: String,
    val debug: Boolean,
) {
    val shortSha: String get() = commit.take(7)

    /** Appended to the WebView user agents and sent as the API's User-Agent. */
    val userAgentSuffix: String
        get() = "Chain29Android/$versionName (${flavor.id}; $versionCode; $shortSha${if (debug) "; debug" else ""})"
}
