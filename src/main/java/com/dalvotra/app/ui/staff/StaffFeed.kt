/*
 * Draws the staff event feed tab: a search field, three filter chips, a lazy list of rows and a
 * footer for loading more and marking everything seen. One StaffFeedModel held in Compose state is
 * the single source of truth. Effects and click handlers start the network calls, and each reply
 * goes back into a model method together with the generation or request token read before the
 * call. FEED_OPS tells the generic model how to read and copy StaffFeedItemDto rows.
 * FeedSearchField and FeedRow draw only what they are given and hold no feed state.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffFeedDto
import com.dalvotra.app.data.api.StaffFeedItemDto
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.domain.StaffFeedModel
import com.dalvotra.app.domain.StaffText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In this file PAGE is used only as the number shown in the load-more button text; none of the
 * request helpers below take it.
 */
private const val PAGE = 50
/**
 * Debounce for search: the search effect waits this long before calling the server. If a later
 * keystroke changes m.searchGen during the wait, Compose cancels the running effect, so only a
 * pause of at least 350 ms reaches the server.
 */
private const val SEARCH_DELAY_MS = 350L

/**
 * «Новое»: лента событий с поиском, фильтрами и отметкой «просмотрено».
 * Отметка продвигает прочитанное до переданного момента.
 *
 * Обычные события гасятся автоматически (см. [StaffFeedModel.autoMarkUntil]).
 *
 * Вся логика «когда просмотрено/сколько не просмотрено» (автоотметка, футер,
 * поиск, поздние ответы) живёт в [StaffFeedModel]; эта композиция только
 * рисует состояние и запускает сетевые вызовы, вернувшиеся данные кормит
 * обратно в модель.
 */
@Composable
internal fun StaffFeedTab(
    context: Context,
    /** при смене значения лента перезагружается с сервера */
    refreshKey: Int,
    /** новое число непросмотренных после загрузки/отметки */
    onUnread: (Int) -> Unit,
) {
    // Scope for mark, loadMore and loadMoreFound. It is bound to the composition, so their calls
    // are cancelled when the tab leaves it.
    val scope = rememberCoroutineScope()
    // The query survives recreation through rememberSaveable, while the model is only remembered;
    // the next line seeds a fresh model with the saved query through typed(query).
    var query by rememberSaveable { mutableStateOf("") }
    // Every change in this file assigns a new model returned by a transition method, and that
    // assignment is what triggers recomposition.
    var m by remember { mutableStateOf(StaffFeedModel<StaffFeedItemDto>().typed(query)) }
    // The key is one of "all", "zone" or "deviation", matching the chips below. It is passed only
    // to the model's shown and empty, never to a request, so filtering happens on loaded rows.
    var filter by rememberSaveable { mutableStateOf("all") }

    // первая загрузка + перезагрузка при каждом изменении refreshKey
    LaunchedEffect(refreshKey) {
        // gen is read after refreshStarted, so it is the value this load's reply is checked
        // against in feedLoaded and feedFailed.
        m = m.refreshStarted()
        val gen = m.feedGen
        // StaffClient.call runs the lambda on a StaffApi receiver; any result other than Ok is
        // turned into display text by staffMessage.
        when (val r = StaffClient.call(context) { feedRequest() }) {
            is StaffResult.Ok -> {
                val dto = r.value
                // The model gets the gen from before the call, not the current one, so it can tell
                // whether this page belongs to the latest load.
                m = m.feedLoaded(gen, dto.page())
                // счётчик устарел, если за это время началась новая загрузка
                if (gen == m.feedGen) onUnread(dto.unread)
            }
            else -> m = m.feedFailed(gen, staffMessage(context, r))
        }
    }
    // поиск — отдельный запрос, свой счётчик: запоздалый ответ не затрёт свежую ленту
    LaunchedEffect(m.searchGen) {
        // Both values are captured when the effect starts, so the request, the debounce and the
        // reply all belong to one search generation.
        val gen = m.searchGen
        val q = m.query
        // An empty query starts no request; what the list shows after the field is cleared is left
        // to the model.
        if (q.isEmpty()) return@LaunchedEffect
        delay(SEARCH_DELAY_MS) // debounce
        when (val r = StaffClient.call(context) { searchRequest(q) }) {
            is StaffResult.Ok -> m = m.searchLoaded(gen, r.value.page(), FEED_OPS)
            else -> m = m.searchFailed(gen, staffMessage(context, r))
        }
    }

    // markStarted runs first and its markReq becomes this call's token; if the model gives no
    // token, no request is sent. On success the model is not changed here, and onUnread(0) is
    // reported only while markReq is still this token, so an older mark that finishes after a
    // newer one has started stays silent.
    fun mark(until: String) {
        m = m.markStarted()
        val req = m.markReq ?: return
        scope.launch {
            when (val r = StaffClient.call(context) { markRequest(until) }) {
                is StaffResult.Ok -> if (req == m.markReq) onUnread(0)
                else -> m = m.markFailed(req, staffMessage(context, r)) // якорь не подтверждён
            }
        }
    }
    // Pages further into the opened feed. It needs both an opened feed and its snapshotAt, which
    // is sent back so later pages come from the same snapshot. The canLoadMore and moreBusy check
    // repeats the button's enabled state because a second tap can arrive before recomposition.
    fun loadMore() {
        val full = m.opened ?: return
        val snap = full.snapshotAt ?: return
        if (!m.canLoadMore || m.moreBusy) return
        // The offset is taken before moreStarted. With 50 rows loaded, for example, the request
        // asks for rows from offset 50.
        val offset = m.rows.size
        m = m.moreStarted()
        val req = m.moreReq ?: return
        scope.launch {
            when (val r = StaffClient.call(context) { loadMoreRequest(offset, snap) }) {
                is StaffResult.Ok -> m = m.moreLoaded(req, r.value.page(), FEED_OPS)
                else -> m = m.moreFailed(req, staffMessage(context, r))
            }
        }
    }
    // Pages further into search results. The rows already found, foundUntil and the query captured
    // before foundMoreStarted all go to fetchOlderStaffFeed.
    fun loadMoreFound() {
        val found = m.found ?: return
        val until = m.foundUntil ?: return
        if (!m.canLoadMore || m.moreBusy) return
        val q = m.query
        m = m.foundMoreStarted()
        val req = m.foundReq ?: return
        scope.launch {
            when (val r = StaffClient.call(context) { loadMoreFoundRequest(found, until, q) }) {
                is StaffResult.Ok -> m = m.foundMoreLoaded(req, r.value.page(), FEED_OPS)
                else -> m = m.foundMoreFailed(req, staffMessage(context, r))
            }
        }
    }

    // автоотметка: модель сама говорит, до какого момента погасить непросмотренное
    val autoUntil = m.autoMarkUntil(FEED_OPS)
    // autoMarkUntil is recomputed on every recomposition. Keying on feedGen as well means an equal
    // value after a reload still restarts the effect and marks again. A null value marks nothing.
    LaunchedEffect(autoUntil, m.feedGen) { autoUntil?.let { mark(it) } }

    // Recomputed on each recomposition from the model and the current filter; nothing here caches
    // it.
    val list = m.shown(filter, FEED_OPS)
    val canMarkAll = m.canMarkAll(FEED_OPS)

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Input is cut to 40 characters before it is stored, and typed receives the cut value. The
        // clear button in the field also arrives here with an empty string.
        FeedSearchField(query, onChange = { query = it.take(40); m = m.typed(query) }, Modifier.padding(top = 10.dp))
        Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair links a filter key to its label; tapping a chip only changes local state,
            // so the list refilters without a request.
            listOf(
                "all" to R.string.staff_filter_all,
                "zone" to R.string.staff_feed_filter_zones,
                "deviation" to R.string.staff_feed_filter_deviations,
            ).forEach { (value, label) ->
                FilterChip(
                    selected = filter == value,
                    onClick = { filter = value },
                    label = { Text(stringResource(label)) },
                )
            }
        }
        // Error for the list currently shown (feed or search), drawn above it.
        m.shownError?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error, fontSize = 15.sp) }
        // Exhaustive when over the model's empty states; NONE means rows exist and no placeholder
        // text is drawn.
        val emptyText = when (m.empty(filter, FEED_OPS)) {
            StaffFeedModel.Empty.NONE -> null
            StaffFeedModel.Empty.LOADING -> R.string.staff_loading
            StaffFeedModel.Empty.FILTER_NONE -> R.string.staff_feed_filter_none
            StaffFeedModel.Empty.SEARCH_NONE -> R.string.staff_feed_search_none
            StaffFeedModel.Empty.FEED_EMPTY -> R.string.staff_feed_empty
        }
        emptyText?.let {
            Text(stringResource(it), Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by it.key, so a row keeps its identity and scroll position when pages
            // are added or the list reloads.
            items(list, key = { it.key }) { FeedRow(it) }
            // The footer appears only when there is more to load or something left to mark.
            if (m.canLoadMore || canMarkAll) {
                // подвал: догрузить ещё; отметить всё просмотренным
                item {
                    // Chooses the button label. The click handler checks m.found again at click
                    // time, so it picks the loader for the model current at that moment.
                    val found = m.found != null
                    // Counts m.rows, not the filtered list, so with a filter on, the number can be
                    // larger than the visible rows.
                    val loaded = m.rows.size
                    if (m.canLoadMore) {
                        Button(
                            { if (m.found != null) loadMoreFound() else loadMore() },
                            enabled = !m.moreBusy,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // PAGE fills the placeholder in either label.
                            Text(
                                stringResource(
                                    if (found) R.string.staff_feed_load_more_found
                                    else R.string.staff_feed_load_more, PAGE
                                )
                            )
                        }
                        // With nothing loaded yet, the count line is hidden.
                        if (loaded > 0)
                            Text(
                                stringResource(R.string.staff_feed_loaded_of, loaded),
                                Modifier.padding(top = 4.dp),
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        m.moreError?.let {
                            Text(
                                it, Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.error, fontSize = 15.sp,
                            )
                        }
                    }
                    if (canMarkAll) {
                        // manualMarkUntil decides the point to mark up to; null sends nothing. The
                        // button stays disabled while a mark is running.
                        FilledTonalButton(
                            { m.manualMarkUntil(FEED_OPS)?.let { mark(it) } },
                            enabled = !m.marking,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        ) {
                            Text(stringResource(R.string.staff_feed_mark_all_seen))
                        }
                        m.markError?.let {
                            Text(
                                it, Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.error, fontSize = 15.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

// The feed's calls, run on the StaffApi receiver of StaffClient.call.
private suspend fun StaffApi.feedRequest() = StaffFeedTabInitialFeedRequest()(this)
/**
 * Same shape for all five helpers: each builds a request and runs it on this StaffApi, which
 * StaffClient.call supplies.
 */
private suspend fun StaffApi.searchRequest(q: String) = StaffFeedTabSearchRequest(q)(this)
private suspend fun StaffApi.loadMoreRequest(offset: Int, until: String) = StaffFeedTabLoadMoreRequest(offset, until)(this)
/**
 * Passes the rows already found so the older results can continue from them.
 */
private suspend fun StaffApi.loadMoreFoundRequest(have: List<StaffFeedItemDto>, until: String, q: String) =
    fetchOlderStaffFeed(this, have, until, q)
private suspend fun StaffApi.markRequest(until: String) = markStaffFeedSeen(this, until)

/** страница для модели из ответа сервера */
private fun StaffFeedDto.page(): StaffFeedModel.Page<StaffFeedItemDto> =
    StaffFeedModel.Page(items, more, unread, seen_at, snapshot_at)

/**
 * Как модели читать и менять поля [StaffFeedItemDto]: [StaffFeedModel]
 * обобщена по типу строки.
 */
internal val FEED_OPS = StaffFeedModel.Ops<StaffFeedItemDto>(
    at = { it.at },
    unread = { it.unread },
    withUnread = { i, u -> i.copy(unread = u) },
    plate = { it.plate },
    zone = { it.zone_name },
    kind = { it.kind },
)

/**
 * Поле поиска по ленте; сам поиск — серверный.
 */
@Composable
private fun FeedSearchField(s: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Used only to close the keyboard on the IME Search action; searching itself is driven by
    // typing.
    val focus = LocalFocusManager.current
    val textColor = MaterialTheme.colorScheme.onSurface
    Row(
        modifier.fillMaxWidth().height(42.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Search, null, Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Box(Modifier.weight(1f).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
            // The placeholder is stacked under the text field in the same Box and drawn only while
            // the text is empty.
            if (s.isEmpty()) {
                Text(
                    stringResource(R.string.staff_feed_search_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    maxLines = 1,
                )
            }
            BasicTextField(
                value = s,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = textColor, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
        // The clear button shows only while there is text; it sends "" through onChange, the same
        // path as typing.
        if (s.isNotEmpty()) {
            Box(
                Modifier.size(34.dp).clip(CircleShape).clickable(role = Role.Button) { onChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    stringResource(R.string.staff_feed_search_clear), Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Одна строка ленты: цветная полоса (отклонение / непрочитанное / обычное), время, текст события. */
@Composable
internal fun FeedRow(dto: StaffFeedItemDto) {
    val brand = MaterialTheme.colorScheme
    // отклонения выделяются своими цветами полосы и фона
    val deviation = Color(0xFFFF9500)
    val deviationBg = Color(0xFFFFF4E0)
    // Only this exact kind string gets the deviation colors; any other kind is drawn as an
    // ordinary event.
    val isDeviation = dto.kind == "deviation"
    // A deviation keeps its own bar color whether read or not; unread outranks only ordinary
    // events. For example, a read deviation gets the deviation bar on the plain surface
    // background.
    val bar = when {
        isDeviation -> deviation
        dto.unread -> brand.primary
        else -> brand.outline
    }
    // Background marks unread only: unread deviation gets the deviation background, unread
    // ordinary gets primaryContainer, and anything read gets surface.
    val bg = when {
        dto.unread && isDeviation -> deviationBg
        dto.unread -> brand.primaryContainer
        else -> brand.surface
    }
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = bg),
    ) {
        // IntrinsicSize.Min gives the Row the text column's height, so the 5 dp bar with
        // fillMaxHeight stretches to match the text.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(5.dp).fillMaxHeight().background(bar))
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // If dayTime returns null, the time line is left out and only the text is drawn.
                StaffText.dayTime(dto.at)?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                Text(
                    buildAnnotatedString {
                        // StaffText.spans splits the html field into runs; bold runs get bold
                        // weight and all others are appended as plain text.
                        StaffText.spans(dto.html).forEach { sp ->
                            if (sp.bold) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(sp.text) }
                            else append(sp.text)
                        }
                    },
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                )
            }
        }
    }
}
