package com.teltavel.print

/** The agent's local record of each job it touched; the latest entry of a job wins. */
interface PrintJournal {
    fun all(): List<Entry>
    fun get(jobId: String): Entry?
    fun put(entry: Entry)
    /** Drops the entries older than [maxAgeMs] at [now]. */
    fun prune(maxAgeMs: Long, now: Long)

    data class Entry(val jobId: String, val state: State, val ok: Boolean?, val error: String?, val at: Long)

    enum class State { CLAIMED, WRITTEN, REPORTED, ABANDONED }
}
