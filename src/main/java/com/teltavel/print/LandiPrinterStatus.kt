package com.teltavel.print

// Status codes of a LANDI printer, and the operator's words for them.
object LandiPrinterStatus {
    const val OK = 0
    const val PAPER_END = 240
    const val PAPER_ENDING = 244

    // A paper-end reading is read again a few times, with a short wait in
    // between, before it is believed.
    const val PAPER_END_WAIT_MS = 300L
    /**
     * At 3 rereads of 300 ms each, a steady paper-end reading delays the check by about 900 ms and
     * four reads in all.
     */
    const val PAPER_END_REREADS = 3

    // The problem that should stop a print, or null. Out of paper and paper
    // running low do not stop it.
    fun beforePrint(
        read: () -> Int,
        wait: (Long) -> Unit = { Thread.sleep(it) },
    ): String? {
        var status = read()
        var rereads = 0
        // Only PAPER_END is read again; any other code is judged from the first read.
        while (status == PAPER_END && rereads < PAPER_END_REREADS) {
            wait(PAPER_END_WAIT_MS)
            status = read()
            rereads++
        }
        // OK, paper end and paper low all let the job go. Every other code, including unlisted
        // ones, blocks the print with its message.
        return if (status == OK || status == PAPER_END || status == PAPER_ENDING) null else message(status)
    }

    /**
     * Several codes share a message; for example, 176, 178, 179 and 226 all mean a cutter problem.
     * Codes not listed show as "Printer error <code>".
     */
    fun message(code: Int): String = when (code) {
        OK -> "ready"
        PAPER_END -> "Out of paper - load a new roll"
        PAPER_ENDING -> "Paper is running low"
        251, 242 -> "Printer hardware error"
        247 -> "The printer is busy - try again"
        238 -> "Paper jam - open the cover and clear it"
        177 -> "The printer cover is open - close it"
        184 -> "No printer found in this device"
        229 -> "The printer is not answering"
        2 -> "The printer is not open"
        179 -> "The paper cutter has a problem"
        176 -> "The paper cutter has a problem"
        178 -> "The paper cutter has a problem"
        227 -> "The printer is too cold"
        243 -> "The printer is too hot - wait a minute"
        224 -> "The print head is lifted - close the cover"
        225 -> "Low voltage - check the power supply"
        245 -> "The print job is too large"
        25605 -> "This device does not support that printer command"
        25607 -> "Examplepos is not allowed to use the printer"
        25608 -> "The printer is busy - try again"
        25603 -> "The printer timed out"
        25602 -> "The printer is not open"
        226 -> "The paper cutter has a problem"
        182 -> "The printer is not answering"
        else -> "Printer error $code"
    }
}
