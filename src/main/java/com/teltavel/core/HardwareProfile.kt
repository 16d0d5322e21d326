/*
 * Sorts the device into a hardware profile from its manufacturer, brand and model strings. detect
 * gives C20_PRO only when the manufacturer or brand holds "landi" and the model matches; every
 * other device is GENERIC.
 */
package com.teltavel.core

/** What the device is, as far as printing and the bridge care. */
enum class HardwareProfile(
    val id: String,
    val label: String,
    val handheld: Boolean,
    val builtInPrinter: Boolean,
    /** 0 when unknown. */
    val paperWidthMm: Int,
    val cashDrawer: Boolean,
) {
    C20_PRO("landi-c20-pro", "LANDI C20 Pro", false, true, 80, true),
    GENERIC("generic", "Android device", false, false, 0, false);

    companion object {
        fun detect(manufacturer: String?, brand: String?, model: String?): HardwareProfile {
            val landi = listOf(manufacturer, brand).any { it?.contains("landi", ignoreCase = true) == true }
            // Uppercases and strips every non-alphanumeric, so a null model becomes empty and "c20
            // pro" or "C20-Pro" both become "C20PRO".
            val m = model.orEmpty().uppercase().replace(Regex("[^A-Z0-9]"), "")
            return if (landi && m.contains("C20PRO")) C20_PRO else GENERIC
        }
    }
}
