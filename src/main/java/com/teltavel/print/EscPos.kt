package com.teltavel.print

// ESC/POS - the raw print commands, as named constants.
object EscPos {
    val INIT = byteArrayOf(0x1B, 0x40)

    // ESC p: kick the cash drawer on pin 0 or 1.
    fun drawerKick(pin: Int = 0): ByteArray {
        require(pin == 0 || pin == 1) { "drawer pin 0 or 1" }
        // ESC p m t1 t2: the last two bytes are the drawer pulse's on and off times.
        return byteArrayOf(0x1B, 0x70, pin.toByte(), 0x19, 0xFA.toByte())
    }

    // Whether a built command stream opens a drawer, by walking the commands
    // rather than scanning for the kick sequence's raw bytes: inside an image
    // block those bytes can appear by chance in the pixel data. The walk skips
    // GS v 0 image data by its declared size.
    fun hasDrawerKick(data: ByteArray): Boolean {
        var i = 0
        // At least five bytes remain, the length of a full kick, so data[i + 2] is always in
        // range.
        while (i + 4 < data.size) {
            val tag = data[i].toInt() and 0xFF
            val command = data[i + 1].toInt() and 0xFF
            // A GS v 0 header is 8 bytes and the image data is width bytes times rows. For
            // example, width 48 and rows 100 skip 8 + 4800 bytes.
            if (tag == 0x1D && command == 0x76 && i + 7 < data.size) {
                val bytes = (data[i + 4].toInt() and 0xFF) + (data[i + 5].toInt() and 0xFF) * 256
                val rows = (data[i + 6].toInt() and 0xFF) + (data[i + 7].toInt() and 0xFF) * 256
                i += 8 + bytes * rows
                continue
            }
            if (tag == 0x1B && command == 0x70 &&
                (data[i + 2].toInt() and 0xFF) in setOf(0, 1, 48, 49)
            ) return true
            i++
        }
        return false
    }
}
