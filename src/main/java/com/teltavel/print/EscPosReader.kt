package com.teltavel.print

/**
 * Reads a job's ESC/POS bytes into what a line printer does with them: text lines with their
 * style, feeds, cuts, raster images and drawer kicks. A command it does not act on is skipped by
 * its length, so its parameters never print as text.
 */
object EscPosReader {
    enum class Align { LEFT, CENTER, RIGHT }

    data class Style(
        val doubleWidth: Boolean = false,
        val doubleHeight: Boolean = false,
        val align: Align = Align.LEFT,
    )

    sealed class Op {
        /** One printed line; an empty line is a blank line. */
        data class Text(val line: String, val style: Style) : Op()
        data class FeedLines(val lines: Int) : Op()
        data class FeedDots(val dots: Int) : Op()
        object Cut : Op() {
            override fun toString() = "Cut"
        }

        /** A GS v 0 raster: rows of [widthDots] / 8 bytes, the high bit the leftmost dot. */
        class Image(val widthDots: Int, val height: Int, private val rows: ByteArray, val align: Align) : Op() {
            fun black(x: Int, y: Int): Boolean =
                (rows[y * (widthDots / 8) + x / 8].toInt() shr (7 - x % 8)) and 1 == 1
        }

        data class DrawerKick(val pin: Int) : Op()
    }

    private const val ESC = 0x1B
    private const val GS = 0x1D
    private const val FS = 0x1C
    private const val DLE = 0x10
    private const val LF = 0x0A
    private const val HT = 0x09

    fun read(data: ByteArray): List<Op> = Reader(data).run()

    private class Reader(private val data: ByteArray) {
        private val ops = mutableListOf<Op>()
        private val line = StringBuilder()
        // The style of the line being built, fixed by its first character.
        private var lineStyle: Style? = null
        private var doubleWidth = false
        private var doubleHeight = false
        private var align = Align.LEFT

        private fun u(i: Int): Int = if (i < data.size) data[i].toInt() and 0xFF else 0

        private fun style() = Style(doubleWidth, doubleHeight, align)

        // Prints the buffered text, if any, as a line.
        private fun flush() {
            if (line.isNotEmpty()) ops += Op.Text(line.toString(), lineStyle ?: style())
            line.clear()
            lineStyle = null
        }

        fun run(): List<Op> {
            var i = 0
            while (i < data.size) {
                val b = u(i)
                i = when (b) {
                    LF -> {
                        ops += Op.Text(line.toString(), lineStyle ?: style())
                        line.clear()
                        lineStyle = null
                        i + 1
                    }
                    ESC -> esc(i)
                    GS -> gs(i)
                    FS -> fs(i)
                    DLE -> i + if (u(i + 1) == 0x14) (if (u(i + 2) == 8) 10 else 5) else 3
                    else -> {
                        // Latin-1 text; a tab is a space, other control bytes print nothing.
                        val c = when {
                            b == HT -> ' '
                            b in 0x20..0x7E || b >= 0xA0 -> b.toChar()
                            else -> null
                        }
                        if (c != null) {
                            if (line.isEmpty()) lineStyle = style()
                            line.append(c)
                        }
                        i + 1
                    }
                }
            }
            // Text left without a line feed still prints.
            flush()
            return ops
        }

        private fun esc(i: Int): Int {
            val n = u(i + 2)
            return when (u(i + 1).toChar()) {
                '@' -> {
                    // Initialize: the buffer is cleared and the style reset.
                    line.clear(); lineStyle = null
                    doubleWidth = false; doubleHeight = false; align = Align.LEFT
                    i + 2
                }
                '!' -> { doubleHeight = n and 0x10 != 0; doubleWidth = n and 0x20 != 0; i + 3 }
                'a' -> {
                    align = when (n) { 1, 49 -> Align.CENTER; 2, 50 -> Align.RIGHT; else -> Align.LEFT }
                    i + 3
                }
                'd' -> { flush(); if (n > 0) ops += Op.FeedLines(n); i + 3 }
                'J' -> { flush(); if (n > 0) ops += Op.FeedDots(n); i + 3 }
                'i', 'm' -> { flush(); ops += Op.Cut; i + 2 }
                'p' -> {
                    if (n in setOf(0, 1, 48, 49)) ops += Op.DrawerKick(n and 1)
                    i + 5
                }
                '2', '<', 'L', 'S', '\u000C' -> i + 2
                'c', '$', '\\' -> i + 4
                'W' -> i + 10
                '(' -> i + 5 + u(i + 3) + u(i + 4) * 256
                '*' -> i + 5 + (u(i + 3) + u(i + 4) * 256) * (if (n == 0 || n == 1) 1 else 3)
                'D' -> {
                    // Tab stops, ended by NUL.
                    var j = i + 2
                    while (j < data.size && u(j) != 0) j++
                    j + 1
                }
                '&' -> {
                    // User-defined characters: y, c1, c2, then per character x and y * x bytes.
                    val y = u(i + 2)
                    var j = i + 5
                    repeat((u(i + 4) - u(i + 3) + 1).coerceAtLeast(0)) { j += 1 + y * u(j) }
                    j
                }
                // ESC E, G, -, M, R, t, {, V, SP, 3, e, K, %, ?, =, r, U, T and the rest: one parameter.
                else -> i + 3
            }
        }

        private fun gs(i: Int): Int {
            val n = u(i + 2)
            return when (u(i + 1).toChar()) {
                '!' -> { doubleWidth = (n shr 4) and 7 != 0; doubleHeight = n and 7 != 0; i + 3 }
                'V' -> {
                    flush()
                    // GS V m n (m 65 and up) feeds n dots before the cut.
                    if (n >= 65 && u(i + 3) > 0) ops += Op.FeedDots(u(i + 3))
                    ops += Op.Cut
                    i + if (n >= 65) 4 else 3
                }
                'v' -> image(i)
                'k' -> {
                    // Barcode: m 0..6 ends with NUL, m 65 and up gives its length.
                    if (n >= 65) i + 4 + u(i + 3)
                    else {
                        var j = i + 3
                        while (j < data.size && u(j) != 0) j++
                        j + 1
                    }
                }
                '(' -> i + 5 + u(i + 3) + u(i + 4) * 256
                '8' -> i + 7 + u(i + 3) + (u(i + 4) shl 8) + (u(i + 5) shl 16) + (u(i + 6) shl 24)
                '*' -> i + 4 + u(i + 2) * u(i + 3) * 8
                'L', 'W', '$', '\\', 'P' -> i + 4
                '^', 'z' -> i + 5
                'g' -> i + 6
                ':' -> i + 2
                // GS B, H, f, h, w, a, b, r, I, /, E, T, j and the rest: one parameter.
                else -> i + 3
            }
        }

        // GS v 0 m xL xH yL yH and xL + xH * 256 bytes per row.
        private fun image(i: Int): Int {
            val bytes = u(i + 4) + u(i + 5) * 256
            val rows = u(i + 6) + u(i + 7) * 256
            val end = i + 8 + bytes * rows
            // A raster cut short by the end of the job is not printed.
            if (end <= data.size && bytes > 0 && rows > 0) {
                flush()
                ops += Op.Image(bytes * 8, rows, data.copyOfRange(i + 8, end), align)
            }
            return end
        }

        private fun fs(i: Int): Int = when (u(i + 1).toChar()) {
            '&', '.' -> i + 2
            'p', 'S' -> i + 4
            '(' -> i + 5 + u(i + 3) + u(i + 4) * 256
            'q' -> {
                // NV images: n, then per image xL xH yL yH and x * y * 8 bytes.
                var j = i + 3
                repeat(u(i + 2)) { j += 4 + (u(j) + u(j + 1) * 256) * (u(j + 2) + u(j + 3) * 256) * 8 }
                j
            }
            else -> i + 3
        }
    }
}
