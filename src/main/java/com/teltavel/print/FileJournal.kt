package com.teltavel.print

import java.io.File
import java.io.FileOutputStream

/**
 * A [PrintJournal] kept in [file], one line per entry, so it outlives a restart. New entries are
 * appended and the latest line of a job wins; [prune] rewrites the file with what is left.
 */
class FileJournal(private val file: File) : PrintJournal {
    private val entries = LinkedHashMap<String, PrintJournal.Entry>()
    // Lines in the file, superseded ones included.
    private var lines = 0
    // A last line cut short by a crash is ended before the next entry goes after it.
    private var cutShort = false

    init {
        if (file.exists()) {
            val text = file.readText()
            cutShort = text.isNotEmpty() && !text.endsWith("\n")
            text.lineSequence().filter { it.isNotEmpty() }.forEach { l ->
                // An unreadable line is skipped.
                parse(l)?.let { entries.remove(it.jobId); entries[it.jobId] = it }
                lines++
            }
        }
    }

    @Synchronized
    override fun all(): List<PrintJournal.Entry> = entries.values.toList()

    @Synchronized
    override fun get(jobId: String): PrintJournal.Entry? = entries[jobId]

    /** Written through to the disk before it returns. */
    @Synchronized
    override fun put(entry: PrintJournal.Entry) {
        file.parentFile?.mkdirs()
        FileOutputStream(file, true).use {
            it.write(((if (cutShort) "\n" else "") + format(entry) + "\n").toByteArray())
            it.fd.sync()
        }
        cutShort = false
        entries.remove(entry.jobId)
        entries[entry.jobId] = entry
        lines++
    }

    @Synchronized
    override fun prune(maxAgeMs: Long, now: Long) {
        entries.values.removeIf { it.at < now - maxAgeMs }
        // The file is rewritten only when it holds lines that no longer count.
        if (lines == entries.size) return
        file.parentFile?.mkdirs()
        val next = File(file.path + ".new")
        FileOutputStream(next).use { out ->
            entries.values.forEach { out.write((format(it) + "\n").toByteArray()) }
            out.fd.sync()
        }
        if (!next.renameTo(file)) error("could not replace $file")
        lines = entries.size
    }

    private companion object {
        // at, job id, state, ok (1, 0 or -), error (- for none, else + and the text), tab-separated.
        fun format(e: PrintJournal.Entry): String = listOf(
            e.at.toString(),
            escape(e.jobId),
            e.state.name,
            when (e.ok) { true -> "1"; false -> "0"; null -> "-" },
            e.error?.let { "+" + escape(it) } ?: "-",
        ).joinToString("\t")

        fun parse(line: String): PrintJournal.Entry? {
            val f = line.split('\t')
            if (f.size != 5) return null
            return PrintJournal.Entry(
                jobId = unescape(f[1]),
                state = PrintJournal.State.entries.firstOrNull { it.name == f[2] } ?: return null,
                ok = when (f[3]) { "1" -> true; "0" -> false; "-" -> null; else -> return null },
                error = when {
                    f[4] == "-" -> null
                    f[4].startsWith("+") -> unescape(f[4].substring(1))
                    else -> return null
                },
                at = f[0].toLongOrNull() ?: return null,
            )
        }

        fun escape(s: String): String = buildString {
            for (c in s) when (c) {
                '\\' -> append("\\\\")
                '\t' -> append("\\t")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                else -> append(c)
            }
        }

        fun unescape(s: String): String = buildString {
            var i = 0
            while (i < s.length) {
                val c = s[i++]
                if (c != '\\' || i == s.length) { append(c); continue }
                append(when (val n = s[i++]) { 't' -> '\t'; 'n' -> '\n'; 'r' -> '\r'; else -> n })
            }
        }
    }
}
