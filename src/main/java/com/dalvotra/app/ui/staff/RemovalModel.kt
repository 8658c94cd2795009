/*
 * Turns typed or scanned codes into tracker removals. enqueue puts each code on a queue that one
 * coroutine drains in order: process looks up the code, then unbinds it through ulugchatUnbind, or
 * through outsideUnbind after the user confirms. The Compose state fields (standing, errors, last,
 * removed, choosing, ask) carry progress to the UI. choosing and ask hold CompletableDeferreds
 * that keep processing suspended until choose or answer completes them. The legacy flag is shared
 * by every call, and done or fail ends each item.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffCandidateDto
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.data.api.StaffUlugchatStandingDto
import com.dalvotra.app.data.api.StaffUlugchatTrackerDto
import com.dalvotra.app.data.api.StaffUlugchatUnbindDto
import com.dalvotra.app.data.api.StaffUlugchatUnbindRequest
import com.dalvotra.app.domain.TrackerCode
import com.dalvotra.app.domain.UlugchatRemoval
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Removes trackers by scanned or typed codes, one queued item at a time. */
internal class RemovalModel(
    private val context: Context,
    private val scope: CoroutineScope,
    val place: String,
    private val requestScan: (Set<String>, (String) -> Unit) -> Unit,
    private val onChanged: () -> Unit,
) {
    // Set once the newer routes are reported missing; later calls use the older ones.
    var legacy = false
    /**
     * Stays null until the first successful load; a later failed load sets standingError but
     * leaves the last good list in place.
     */
    var standing by mutableStateOf<List<StaffUlugchatTrackerDto>?>(null)
    var standingError by mutableStateOf<String?>(null)

    var field by mutableStateOf("")
    val focus = FocusRequester()

    var errors by mutableStateOf<List<String>>(emptyList())
    var last by mutableStateOf<RmDone?>(null)
    var removed by mutableStateOf<List<RmDone>>(emptyList())

    /**
     * Non-null only while process waits on choose after an ambiguous lookup; ask works the same
     * way for outsideUnbind and answer.
     */
    var choosing by mutableStateOf<RmPick?>(null)
    var ask by mutableStateOf<RmAsk?>(null)

    /**
     * Only the loop started in enqueue drains this queue. busy is true while that loop runs, so
     * further enqueue calls just append.
     */
    private val queue = ArrayDeque<RmItem>()
    var busy by mutableStateOf(false)
    /**
     * Each loadStanding increments this counter, and a response whose number no longer matches is
     * dropped. With loads 1 and 2 in flight and load 1 answering last, 1 != 2, so load 2's result
     * stays.
     */
    private var standingSeq = 0

    /**
     * Only a Refused result that isMissingRoute accepts sets legacy and falls through to the older
     * route. Any other result, including other refusals, is returned as is.
     */
    private suspend fun standingCall(): StaffResult<StaffUlugchatStandingDto> {
        if (!legacy) {
            val r = StaffClient.call(context) { destStanding() }
            if (r is StaffResult.Refused &&
                UlugchatRemoval.isMissingRoute(r.status, r.code)) legacy = true else return r
        }
        return StaffClient.call(context) { ulugchatStanding() }
    }

    private suspend fun unbindCall(id: Long): StaffResult<StaffUlugchatUnbindDto> {
        if (!legacy) {
            val r = StaffClient.call(context) {
                destUnbind(StaffUlugchatUnbindRequest(id)) }
            if (r is StaffResult.Refused &&
                UlugchatRemoval.isMissingRoute(r.status, r.code)) legacy = true else return r
        }
        return StaffClient.call(context) {
            ulugchatUnbind(StaffUlugchatUnbindRequest(id)) }
    }

    fun loadStanding() {
        val seq = ++standingSeq
        scope.launch {
            val r = standingCall()
            if (seq != standingSeq) return@launch
            if (r is StaffResult.Ok) {
                standing = r.value.trackers; standingError = null
            } else standingError = staffMessage(context, r)
        }
    }

    fun openScanner() { requestScan(emptySet()) { enqueue(RmItem(it, true)) } }

    fun submitField() {
        val code = field
        // An empty submit reports an error only when nothing is queued or running, so pressing
        // submit while a queue drains does nothing.
        if (code.isEmpty()) {
            if (!busy && queue.isEmpty())
                fail(context.getString(R.string.staff_ulc_need_code), null)
            return
        }
        // The field is cleared before queuing so the next code can be typed while this one is
        // processed.
        field = ""
        enqueue(RmItem(code))
    }

    fun choose(candidate: StaffCandidateDto?) {
        // Completing with null is treated by process as a cancel.
        choosing?.answer?.complete(candidate); choosing = null
    }

    fun showError(text: String) {
        // Newest error first, keeping at most ERRORS_MAX.
        errors = (listOf(text) + errors).take(ERRORS_MAX)
    }

    fun answer(yes: Boolean) { ask?.answer?.complete(yes); ask = null }

    private fun enqueue(item: RmItem) {
        queue.addLast(item)
        if (busy) return
        busy = true
        scope.launch {
            try {
                while (queue.isNotEmpty()) {
                    val current = queue.removeFirst()
                    val ok = process(current)
                    // After a successful scanned item with nothing left in the queue, the loop
                    // waits 1.1 s. It reopens the scanner only if no new item arrived during that
                    // wait.
                    if (ok && current.fromScanner && queue.isEmpty()) {
                        delay(1100L)
                        if (queue.isEmpty()) openScanner()
                    }
                }
            } finally {
                // Resetting busy in finally lets a later enqueue start a new loop even if process
                // threw or the scope was cancelled.
                busy = false
            }
        }
    }

    private suspend fun process(item: RmItem): Boolean {
        val r = StaffClient.call(context) {
            // The lookup source follows legacy as it stands when this call is made.
            lookup(item.code, if (legacy) "ulugchat" else "dest")
        }
        if (r !is StaffResult.Ok) {
            if (r is StaffResult.Refused) {
                val candidates = r.detail?.candidates ?: emptyList()
                if (r.code == "ambiguous" && candidates.isNotEmpty()) {
                    RemovalFeedback.fail(context)
                    val deferred = CompletableDeferred<StaffCandidateDto?>()
                    choosing = RmPick(item.code, candidates, deferred)
                    val chosen = deferred.await()
                    // A null choice puts the code back into the field through fieldAfterFail and
                    // returns false without showing an error. A chosen candidate with no plate is
                    // reported as not bound.
                    if (chosen == null) {
                        field = UlugchatRemoval.fieldAfterFail(
                            field, TrackerCode.digits(item.code), queue.size)
                        if (!item.fromScanner) refocus()
                        return false
                    }
                    val plate = chosen.plate
                    return if (plate != null)
                        ulugchatUnbind(RmTarget(chosen.id, chosen.imei, plate, true), item)
                    else fail(context.getString(
                        R.string.staff_ulc_not_bound, chosen.imei), item)
                }
            }
            return fail(staffMessage(context, r), item)
        }
        val tracker = r.value.tracker
        // A found tracker that is not ulugchat goes to outsideUnbind, with onVehicle taken from
        // vehicle_id. Anything not found, or found without a tracker, fails as not found.
        if (!r.value.found || tracker == null || !r.value.ulugchat) {
            if (r.value.found && tracker != null) {
                return outsideUnbind(RmTarget(tracker.id, tracker.imei, tracker.plate,
                    tracker.vehicle_id != null), item)
            }
            return fail(context.getString(R.string.staff_ulc_not_found), item)
        }
        return ulugchatUnbind(RmTarget(tracker.id, tracker.imei, tracker.plate, true), item)
    }

    private suspend fun ulugchatUnbind(t: RmTarget, item: RmItem): Boolean {
        val a = unbindCall(t.id)
        if (a is StaffResult.Ok)
            // The plate from the unbind response is preferred; the looked-up plate is the
            // fallback.
            return done(RmDone(t.imei, a.value.tracker?.plate ?: t.plate), item)
        // A not_in_ulugchat refusal is retried through the path that needs confirmation.
        return if (a is StaffResult.Refused && a.code == "not_in_ulugchat")
            outsideUnbind(t, item)
        else fail(staffMessage(context, a), item)
    }

    private suspend fun outsideUnbind(t: RmTarget, item: RmItem): Boolean {
        // Trackers with no vehicle fail at once. Otherwise the fail feedback plays and ask waits
        // for answer; declining returns false with no error message.
        if (!t.onVehicle)
            return fail(context.getString(R.string.staff_ulc_not_bound, t.imei), item)
        RemovalFeedback.fail(context)
        val deferred = CompletableDeferred<Boolean>()
        ask = RmAsk(t, deferred)
        if (!deferred.await()) {
            refocus()
            return false
        }
        val r = StaffClient.call(context) { unbind(t.id) }
        return if (r is StaffResult.Ok) done(RmDone(t.imei, t.plate), item)
        else fail(staffMessage(context, r), item)
    }

    private fun done(row: RmDone, item: RmItem): Boolean {
        RemovalFeedback.success(context)
        last = row
        // Keeps the 50 newest removals, newest first, then refreshes standing and notifies
        // onChanged.
        removed = (listOf(row) + removed).take(50)
        loadStanding()
        onChanged()
        if (!item.fromScanner) refocus()
        return true
    }

    private fun fail(message: String, item: RmItem?): Boolean {
        // Prefixes the code's digits to the message unless the message already contains them.
        val digits = item?.let { TrackerCode.digits(it.code) }.orEmpty()
        showError(if (digits.isNotEmpty() && !message.contains(digits))
            "$digits: $message" else message)
        last = null
        RemovalFeedback.fail(context)
        if (item != null) field = UlugchatRemoval.fieldAfterFail(
            field, TrackerCode.digits(item.code), queue.size)
        if (item == null || !item.fromScanner) refocus()
        return false
    }

    /**
     * runCatching swallows any exception from requestFocus, such as when the requester is not
     * attached to a composable.
     */
    fun refocus() { runCatching { focus.requestFocus() } }
}
