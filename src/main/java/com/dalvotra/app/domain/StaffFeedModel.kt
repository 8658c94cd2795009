package com.dalvotra.app.domain

/**
 * The shared state model behind the staff feeds: paged whole-feed reads guarded by a
 * generation, load-more and mark-all guarded by request tokens, client search over the loaded
 * rows with its own generation and paging, and the opened-scope seenAt/unread metadata.
 *
 * What differs per feed is a typed [Ops] bundle — the row's observation time, its unread flag,
 * how unread is mirrored onto a row, its identity surfaces for client search, and its kind
 * identity. Pure data; the per-feed front is written once against it.
 */
data class StaffFeedModel<T>(
    // --- the feed query (browse mode) ---------------------------------------------------
    /** Whole-feed query generation: bumped on every (re-)read start; a landing result applies
     *  only if it carries the CURRENT generation. */
    val feedGen: Int = 0,
    /** Opened-scope metadata taken from the page that lands for the current read. Null until
     *  such a page lands. */
    val opened: Opened? = null,
    /** The loaded browse window; results of stale generations are dropped. */
    val rows: List<T> = emptyList(),
    /** More pages exist past [rows]. */
    val more: Boolean = false,
    val loadingFeed: Boolean = false,
    /** Request-token counter shared by load-more, search load-more and mark-all, so a stale
     *  token never matches newer work. */
    val nextReq: Int = 1,
    /** The in-flight load-more token (one at a time). */
    val moreReq: Int? = null,
    /** The in-flight mark-all-seen token. */
    val markReq: Int? = null,
    /** Set when a mark-all write fails: automatic marking stays off until a fresh read's page
     *  lands. Manual mark-all stays available meanwhile. */
    val autoMarkOff: Boolean = false,
    val error: String? = null,
    // --- client search over loaded rows -------------------------------------------------
    val query: String = "",
    /** Search generation: a landing search result applies only under the current one. */
    val searchGen: Int = 0,
    /** null = no search result has landed (the loaded rows are filtered instead); non-null =
     *  the loaded search result pages. */
    val found: List<T>? = null,
    val foundMore: Boolean = false,
    /** The snapshot boundary of the landed search result. */
    val foundUntil: String? = null,
    /** In-flight search load-more token. */
    val foundReq: Int? = null,
    val searchError: String? = null,
    /** The last load-more failure, shown under the load-more control. */
    val moreError: String? = null,
    /** The last mark-all failure, shown under the mark-all control. */
    val markError: String? = null,
) {
    /** The feed's typed identity surfaces (search haystack, observation time) and its unread
     *  mirror — the per-feed differences as data, the front written once against them. */
    class Ops<T>(
        val at: (T) -> String?,
        val unread: (T) -> Boolean,
        val withUnread: (T, Boolean) -> T,
        val plate: (T) -> String?,
        val zone: (T) -> String?,
        /** The feed's kind identity, matched verbatim against [shown]'s kind filter. */
        val kind: (T) -> String,
    )

    /** What a landed page carries. */
    data class Page<T>(
        val items: List<T>,
        val more: Boolean,
        val unread: Int,
        val seenAt: String?,
        val snapshotAt: String?,
    )

    /** The metadata of the opened scope, taken from the landed page. */
    data class Opened(
        val seenAt: String?,
        val snapshotAt: String?,
        val unread: Int,
    )

    // --- browse-mode transitions ----------------------------------------------------------

    /** A (re-)read begins: new feed and search generations, loading on, load-more cancelled,
     *  the landed search result dropped. The query itself survives. */
    fun refreshStarted() = copy(
        feedGen = feedGen + 1,
        loadingFeed = true,
        moreReq = null,
        searchGen = searchGen + 1,
        found = null, foundMore = false, foundUntil = null, foundReq = null, searchError = null,
    )

    /** A page landed: applied only under the current generation. It opens the scope — its
     *  seenAt/snapshotAt/unread become [opened] — and clears the mark token, the auto-mark
     *  latch and the error. */
    fun feedLoaded(gen: Int, page: Page<T>): StaffFeedModel<T> {
        if (gen != feedGen) return this
        return copy(
            opened = Opened(page.seenAt, page.snapshotAt, page.unread),
            rows = page.items, more = page.more,
            loadingFeed = false, markReq = null, autoMarkOff = false, error = null,
        )
    }

    /** The page read failed: loading off, error shown, rows kept. */
    fun feedFailed(gen: Int, message: String): StaffFeedModel<T> =
        if (gen != feedGen) this else copy(loadingFeed = false, error = message)

    /** Load-more starts — not while the feed is loading, only one at a time. */
    fun moreStarted(): StaffFeedModel<T> =
        if (loadingFeed || moreReq != null) this
        else copy(nextReq = nextReq + 1, moreReq = nextReq, moreError = null)

    /** A load-more page landed: accepted only for the IN-FLIGHT token, appended with unread
     *  stamped against the opened scope. [more] adopts the page's flag. */
    fun moreLoaded(req: Int, page: Page<T>, ops: Ops<T>): StaffFeedModel<T> {
        if (moreReq == null || req != moreReq) return this
        return copy(
            rows = rows + page.items.asOpened(ops), more = page.more,
            moreReq = null, error = null,
        )
    }

    /** The append failed: the token clears and [moreError] shows; the loaded rows are kept. */
    fun moreFailed(req: Int, message: String): StaffFeedModel<T> =
        if (moreReq == null || req != moreReq) this else copy(moreReq = null, moreError = message)

    // --- client search --------------------------------------------------------------------

    /** The operator types. A changed (trimmed) query bumps the search generation and drops the
     *  search result, its load-more and its error. The same query leaves the model untouched. */
    fun typed(text: String): StaffFeedModel<T> {
        val q = text.trim()
        if (q == query) return this
        return copy(
            query = q, searchGen = searchGen + 1,
            found = null, foundMore = false, foundUntil = null, foundReq = null, searchError = null,
        )
    }

    /** A search page landed: applied only under the current search generation, else dropped. */
    fun searchLoaded(gen: Int, page: Page<T>, ops: Ops<T>): StaffFeedModel<T> {
        if (gen != searchGen) return this  // a superseded result never writes
        return copy(
            found = page.items.asOpened(ops),
            foundMore = page.more, foundUntil = page.snapshotAt, searchError = null,
        )
    }

    /** The search FAILED: the search's own error, the whole-feed rows never touched. */
    fun searchFailed(gen: Int, message: String): StaffFeedModel<T> =
        if (gen != searchGen) this else copy(searchError = message)

    /** Search load-more starts — only once a search result has landed, one at a time. */
    fun foundMoreStarted(): StaffFeedModel<T> =
        if (found == null || foundReq != null) this
        else copy(nextReq = nextReq + 1, foundReq = nextReq)

    /** Search load-more landed: accepted ONLY for the in-flight search token and while a search
     *  result exists; appended with unread stamped, [foundMore] adopts the page's flag. */
    fun foundMoreLoaded(req: Int, page: Page<T>, ops: Ops<T>): StaffFeedModel<T> {
        val f = found
        if (foundReq == null || req != foundReq || f == null) return this
        return copy(
            found = f + page.items.asOpened(ops), foundMore = page.more,
            foundReq = null, searchError = null,
        )
    }

    /** The search load-more FAILED: the loaded matches stay, the token clears so it can be
     *  retried, and the error rides the search's own [searchError]. */
    fun foundMoreFailed(req: Int, message: String): StaffFeedModel<T> =
        if (foundReq == null || req != foundReq) this
        else copy(foundReq = null, searchError = message)

    // --- the display --------------------------------------------------------------------

    /**
     * The bound for automatic mark-all: the opened snapshot when browsing (not searching), no
     * mark is in flight, auto-mark isn't latched off, there are unread rows and the loaded
     * window shows every new row; otherwise null.
     */
    fun autoMarkUntil(ops: Ops<T>): String? {
        val o = opened ?: return null
        val eligible = !searching && !marking && !autoMarkOff && o.unread > 0 &&
            StaffText.allNewShown(more, rows.count(ops.unread), o.unread)
        return if (eligible) o.snapshotAt else null
    }

    /** Whether manual mark-all is offered: browsing, no mark in flight, unread rows, and
     *  automatic marking won't cover them — it is latched off or the loaded window doesn't
     *  show every new row. */
    fun canMarkAll(ops: Ops<T>): Boolean {
        val o = opened ?: return false
        return !searching && !marking && o.unread > 0 &&
            (autoMarkOff || !StaffText.allNewShown(more, rows.count(ops.unread), o.unread))
    }

    /** The manual bound: the opened snapshot whenever [canMarkAll] holds. */
    fun manualMarkUntil(ops: Ops<T>): String? = if (canMarkAll(ops)) opened?.snapshotAt else null

    /** A mark-all is being saved under a fresh token; a failure clears it and LATCHES
     *  auto-mark off. */
    fun markStarted(): StaffFeedModel<T> = copy(nextReq = nextReq + 1, markReq = nextReq, markError = null)

    fun markFailed(req: Int, message: String): StaffFeedModel<T> =
        if (markReq == null || req != markReq) this
        else copy(markReq = null, autoMarkOff = true, markError = message)

    // --- the read-side selectors --------------------------------------------------------

    /** A search is active while the query is non-empty. */
    val searching: Boolean get() = query.isNotEmpty()

    /** A mark-all is in flight. */
    val marking: Boolean get() = markReq != null

    /** The base display set: the loaded rows when not searching; the search result once it has
     *  landed; else the loaded rows filtered by the query. */
    fun base(ops: Ops<T>): List<T> = when {
        !searching -> rows
        found != null -> found
        else -> rows.filter {
            StaffText.feedMatches(query, ops.plate(it), ops.zone(it)) }
    }

    /** Base narrowed by the feed's kind ("all" keeps everything). */
    fun shown(kind: String, ops: Ops<T>): List<T> {
        val b = base(ops)
        return if (kind == "all") b else b.filter { ops.kind(it) == kind }
    }

    /** Whether a next-page control draws: the search's own flag while searching, else the
     *  browse flag while the feed isn't loading. */
    val canLoadMore: Boolean get() = if (searching) foundMore else more && !loadingFeed

    /** The in-flight token of whatever the control belongs to. */
    val moreBusy: Boolean get() = if (searching) foundReq != null else moreReq != null

    /** The error the screen shows: a search's own failure first, else the whole-feed error. */
    val shownError: String? get() = searchError ?: error

    /**
     * The list's single empty-state verdict.
     */
    fun empty(kind: String, ops: Ops<T>): Empty = when {
        shown(kind, ops).isNotEmpty() -> Empty.NONE
        // A search without a landed result is still loading unless it failed.
        searching && found == null -> if (searchError != null) Empty.NONE else Empty.LOADING
        searching -> if (foundMore && kind != "all") Empty.FILTER_NONE else Empty.SEARCH_NONE
        opened == null -> if (loadingFeed) Empty.LOADING else Empty.NONE
        // Nothing matches the kind inside a partial window: further pages may hold some.
        more && kind != "all" -> Empty.FILTER_NONE
        else -> Empty.FEED_EMPTY
    }

    enum class Empty { NONE, LOADING, FILTER_NONE, SEARCH_NONE, FEED_EMPTY }

    /** Stamps unread on landed rows against the opened scope: a row is unread only if its time
     *  is after the opened seenAt; a row without a parseable time counts as seen, and without a
     *  parseable seenAt every row is unread. Before a scope is opened rows pass unchanged. */
    private fun List<T>.asOpened(ops: Ops<T>): List<T> {
        val seen = opened ?: return this
        val seenMs = StaffText.millis(seen.seenAt)
        return map {
            ops.withUnread(it, if (seenMs == null) true
                else (StaffText.millis(ops.at(it)) ?: 0L) > seenMs)
        }
    }
}
