package com.teltavel.core

/**
 * The app flavors and what each may do. The build fixes one (AppConfig); the bridge gates its
 * verbs on these predicates.
 */
enum class Flavor(
    val id: String,
    /** Sent as "app" when the device pairs. */
    val deviceKind: String,
    val printAgentAllowed: Boolean,
    val terminalBridgeAllowed: Boolean,
    val selfOrderKiosk: Boolean,
    val customerDisplay: Boolean,
    val dedicatedDevice: Boolean,
) {
    POS("pos", "pos", true, true, false, true, true),
    DVSTORE("dvstore", "dvstore", true, false, false, false, true),
    KIOSK("kiosk", "kiosk", true, false, true, false, true);

    companion object {
        fun of(id: String): Flavor = entries.firstOrNull { it.id == id } ?: error("unknown flavor $id")
    }
}
