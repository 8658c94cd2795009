package com.dalvotra.app.domain

/**
 * Pure rider tracker-scan merge/decision logic, kept free of Android/Compose
 * so the decision matrix can be unit-tested.
 */
object TrackerAccept {

    /** One scanned tracker: the code as read, its IMEI when the server parsed one
     *  out, and the server's status string. */
    data class Row(val code: String, val imei: String?, val status: String)

    /** This ride claimed the code (`created` or `accepted`). */
    fun taken(status: String) = status == "created" || status == "accepted"

    /** Whether a status counts toward continuing the scan: a claim or an `already`. */
    fun scanOn(status: String) = taken(status) || status == "already"

    /** The scanner may stay alive only when this capture came from the scanner
     *  and every status in it allows scanning on. */
    fun scanNext(fromScanner: Boolean, statuses: List<String>) =
        fromScanner && statuses.isNotEmpty() && statuses.all { scanOn(it) }

    /** Split raw scan/typed text into distinct tracker codes. Each part is
     *  reduced to its digits (or trimmed when it has none); empty parts drop
     *  and dedup preserves first-seen order. */
    fun codes(text: String) = text.split('\n', '\r', ',', ';')
        .map { TrackerCode.digits(it).ifEmpty { it.trim() } }
        .filter { it.isNotEmpty() }
        .distinct()

    /** Two codes match when both have at least 8 digits and one equals or ends
     *  with the other. */
    fun same(a: String, b: String): Boolean {
        val x = TrackerCode.digits(a)
        val y = TrackerCode.digits(b)
        // Both "123456789" and "0123456789" have at least 8 digits and the longer ends with the
        // shorter, so they match. "1234567" never matches anything.
        return x.length >= 8 && y.length >= 8 && (x == y || x.endsWith(y) || y.endsWith(x))
    }

    /**
     * Exact string equality still pairs codes with fewer than 8 digits, which same() rejects.
     */
    private fun sameRow(a: Row, b: Row) = a.code == b.code || same(a.code, b.code)

    /** Merge this scan's results onto the already-committed rows. A fresh
     *  `already` keeps the committed status when that row was claimed by this
     *  ride; committed rows that no fresh row matches survive the merge. */
    fun merge(rows: List<Row>, fresh: List<Row>): List<Row> {
        // Each fresh row takes its status only from the first committed row it matches.
        val merged = fresh.map { r ->
            val committed = rows.firstOrNull { sameRow(r, it) }
            when {
                // A rescan that reports `already` for a code this ride claimed keeps
                // "created"/"accepted", so takenCount does not drop.
                r.status == "already" && committed != null && taken(committed.status) ->
                    r.copy(status = committed.status)
                else -> r
            }
        }
        // Fresh rows come first, then the committed rows no fresh row matched, in their original
        // order.
        return merged + rows.filter { p ->
            fresh.none { f -> sameRow(f, p) }
        }
    }

    /** Number of rows claimed by this ride. */
    fun takenCount(rows: List<Row>) = rows.count { taken(it.status) }

    /** Codes to suppress from the next scanner retarget: the code and the
     *  parsed IMEI of every row that allows scanning on. */
    fun skip(rows: List<Row>) =
        rows.filter { scanOn(it.status) }.flatMap { listOfNotNull(it.code, it.imei) }.toSet()

    /** The manual code to keep after a send: cleared when it is the one just sent. */
    fun manualAfter(now: String, sent: String) =
        if (now == sent) "" else now

    /** The warehouse choice is locked once any rows exist. */
    fun warehouseLocked(rows: List<Row>) = rows.isNotEmpty()

    /** A warehouse is auto-selected only when exactly one option exists. */
    fun onlyWarehouse(ids: List<Int>): Int? = ids.singleOrNull()

}
