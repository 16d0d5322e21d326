package com.teltavel.core

import java.util.concurrent.CopyOnWriteArrayList

/// Display-code relay (chain29-display pairing).
///
/// Holds the latest display pairing code and hands every new one to its
/// subscribers. In-memory only.
class DisplayCodeRelay {
    /// The most recently relayed code, with dashes stripped.
    @Volatile
    var current: String? = null
        private set

    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    /** Register for every NEW code published. Returns a function that
     *  removes the listener again. */
    fun subscribe(listener: (String) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    /** Accept `code` if it matches [Bridge.DISPLAY_PAIR_CODE]; dashes are
     *  stripped before it is stored. A malformed code is ignored. A changed
     *  code notifies subscribers (their failures are swallowed);
     *  re-publishing the current one is a no-op. */
    fun publish(code: String): Boolean {
        if (!Bridge.DISPLAY_PAIR_CODE.matches(code)) return false
        val normalized = code.replace("-", "")
        // Compared after stripping dashes, so a dashed and an undashed form of the same code count
        // as unchanged and notify no one.
        if (normalized == current) return true
        // Set before notifying, so listeners reading current see the new code.
        current = normalized
        // One throwing listener cannot stop the rest from being notified.
        for (l in listeners) runCatching { l(normalized) }
        return true
    }

    /** Drop the cached code. */
    fun clear() {
        current = null
    }
}
