/*
 * Checks two steps. EscPosReader.read turns ESC/POS bytes into a list of Op values, and
 * LinePrinterJob.run plays those ops on a LinePrinterDevice. b builds bytes from ints, and t
 * encodes text as ISO-8859-1, one byte per character.
 */
package com.teltavel.print

import com.teltavel.print.EscPosReader.Align
import com.teltavel.print.EscPosReader.Op
import com.teltavel.print.EscPosReader.Style
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EscPosReaderTest {
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun t(s: String) = s.toByteArray(Charsets.ISO_8859_1)

    @Test
    fun `text lines take their style, ESC @ resets it`() {
        // Traced: ESC a 1 centres TOTAL and GS ! 0x11 sets both style flags. ESC ! 0x20 keeps only
        // the first flag and ESC a 50 right-aligns "Café", whose tab prints as a space. ESC @
        // returns "plain" to Style().
        val ops = EscPosReader.read(
            b(0x1B, 'a'.code, 1, 0x1D, '!'.code, 0x11) + t("TOTAL\n") +
                b(0x1B, '!'.code, 0x20, 0x1B, 'a'.code, 50) + t("Café\t5\n") +
                b(0x1B, '@'.code) + t("plain"),
        )
        assertEquals(
            listOf(
                Op.Text("TOTAL", Style(true, true, Align.CENTER)),
                Op.Text("Café 5", Style(true, false, Align.RIGHT)),
                Op.Text("plain", Style()),
            ),
            ops,
        )
    }

    @Test
    fun `feeds, cuts, an image and a drawer kick are read and unknown commands print nothing`() {
        // A 16 x 2 raster whose second row holds the bytes of a drawer kick.
        val raster = b(0x1D, 'v'.code, '0'.code, 0, 2, 0, 2, 0, 0x80, 0x01, 0x1B, 0x70)
        val qr = b(0x1D, '('.code, 'k'.code, 12, 0, 49, 80, 48) + t("https://x")
        // Text without a newline still ends as an op before the feed. The lone 0x0A then makes an
        // empty line, and ESC a 1 centres the image. GS V 66 10 gives a 10-dot feed before its
        // cut.
        val ops = EscPosReader.read(
            t("a") + b(0x1B, 'd'.code, 3, 0x0A, 0x1B, 'J'.code, 24) + qr + b(0x1B, 'E'.code, 1, 0x1B, 'a'.code, 1) +
                raster + b(0x1B, 'p'.code, 49, 25, 250, 0x1D, 'V'.code, 66, 10, 0x1D, 'V'.code, 0),
        )
        val image = ops[4] as Op.Image
        assertEquals(
            listOf(
                Op.Text("a", Style()), Op.FeedLines(3), Op.Text("", Style()), Op.FeedDots(24), image,
                Op.DrawerKick(1), Op.FeedDots(10), Op.Cut, Op.Cut,
            ),
            ops,
        )
        assertEquals(listOf(16, 2, Align.CENTER), listOf(image.widthDots, image.height, image.align))
        // Row 0 is 0x80 0x01, so it is black at x 0 and 15. Row 1 starts with 0x1B, whose 0x10 bit
        // puts black at x 3, and those kick bytes yield no second DrawerKick.
        assertTrue(image.black(0, 0) && image.black(15, 0) && image.black(3, 1))
        assertFalse(image.black(1, 0) || image.black(0, 1))
    }

    private class Device(private val problem: String?) : LinePrinterDevice {
        val calls = mutableListOf<String>()
        override fun open() = problem.also { calls += "open" }
        override fun text(line: String, style: Style) { calls += "text $line" }
        override fun feedLines(lines: Int) { calls += "lines $lines" }
        override fun feedDots(dots: Int) { calls += "dots $dots" }
        override fun cut() { calls += "cut" }
        override fun image(image: Op.Image) { calls += "image" }
        override fun print() = SendResult(true).also { calls += "print" }
        override fun close() { calls += "close" }
        override fun openDrawer(pin: Int) = SendResult(false, "no drawer").also { calls += "drawer $pin" }
    }

    @Test
    fun `a line printer job plays the ops and always closes, and an open problem fails it`() {
        val job = t("Hi\n") + EscPos.drawerKick() + b(0x1D, 'V'.code, 1)
        val ok = Device(null)
        // A failed drawer kick leaves the job ok and passes its message on.
        assertEquals(SendResult(true, "no drawer"), LinePrinterJob.run(job, ok))
        assertEquals(listOf("open", "text Hi", "drawer 0", "cut", "print", "close"), ok.calls)

        val jammed = Device("Paper jam")
        assertEquals(SendResult(false, "Paper jam"), LinePrinterJob.run(job, jammed))
        // A problem from open stops the ops, but close still runs.
        assertEquals(listOf("open", "close"), jammed.calls)
    }
}
