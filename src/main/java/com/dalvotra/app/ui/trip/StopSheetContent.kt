/*
 * Builds the scrollable body of the stop sheet, which has two states chosen by sent. Before
 * sending, it shows a title, a hint when input is missing, the editing part and a cancel/send row.
 * After sending, it shows the sending part and a single close button whose label depends on the
 * pending count. The nudge state is shared: the send button sets it when input is missing, which
 * strengthens the hint and turns on the error flags passed to EditPart. The scope and scroll
 * parameters are used together to scroll back to the top when the nudge fires.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StopMediaLimitsDto
import com.dalvotra.app.data.db.TripOutboxEntity
import com.dalvotra.app.ui.fleetButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StopSheetContent(
    uploadFraction: Float?,
    outbox: List<TripOutboxEntity>,
    scroll: ScrollState,
    sent: Boolean,
    limits: StopMediaLimitsDto,
    tint: Color,
    nudge: MutableState<Boolean>,
    draft: StopDraft,
    reasons: List<Triple<String, String, ImageVector>>,
    stringResolver: (Int, Array<out Any?>) -> String,
    onPhoto: () -> Unit,
    onVideo: () -> Unit,
    onClose: () -> Unit,
    onSend: () -> Unit,
    online: Boolean,
    scope: CoroutineScope
) {
    // The column scrolls with the caller's scroll state, which the send button also animates.
    Column(
        modifier = Modifier
            .verticalScroll(scroll)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = if (sent) stringResolver(R.string.stop_sending_title, emptyArray()) else stringResolver(R.string.trip_stop_title, emptyArray()),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 28.sp
        )
        // A reason is always required, and the reason key "other" also needs a non-blank comment.
        // For example, reason "other" with comment "  " counts as missing.
        val missingReason = draft.reason == null
        val missingComment = draft.reason == "other" && draft.comment.isBlank()
        // The hint shows only before sending, and a missing reason wins when choosing the message.
        // Once nudged, the hint turns red, larger and semibold.
        if (!sent && (missingReason || missingComment)) {
            val strong = nudge.value
            Text(
                text = stringResolver(if (missingReason) R.string.stop_pick_reason else R.string.stop_other_needs_comment, emptyArray()),
                color = if (strong) WARN_RED else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = if (strong) 16.sp else 14.sp,
                fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal
            )
        }
        if (sent) {
            SendingPart(draft, reasons, outbox, online, uploadFraction, stringResolver)
        } else {
            // The field errors need the nudge, so a fresh sheet shows only the soft hint and marks
            // no fields.
            EditPart(
                draft = draft,
                reasons = reasons,
                limits = limits,
                stringResolver = stringResolver,
                tint = tint,
                onPhoto = onPhoto,
                onVideo = onVideo,
                showReasonError = nudge.value && missingReason,
                showCommentError = nudge.value && missingComment
            )
        }
        if (!sent) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    shape = fleetButtonShape
                ) {
                    // Each label class is built during composition and invoked with this RowScope.
                    StopSheetCancelButtonText(stringResolver)(this)
                }
                // This is the same check that drives the hint. When it is false, the button stays
                // enabled, so a tap still reaches the nudge branch.
                val can = !missingReason && !missingComment
                Button(
                    // With input missing, the tap turns on the nudge instead of sending.
                    onClick = remember(can, onSend, nudge, scope, scroll) {
                        {
                            // Because can is a remember key, the lambda is rebuilt once the input
                            // becomes valid, and later taps then send.
                            if (can) {
                                onSend()
                            } else {
                                nudge.value = true
                                // Scrolls to the top, where the hint sits. It runs in a coroutine
                                // because animateScrollTo suspends.
                                scope.launch { scroll.animateScrollTo(0) }
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1.4f)
                        .height(52.dp),
                    shape = fleetButtonShape,
                    colors = if (can) {
                        ButtonDefaults.buttonColors()
                    } else {
                        // Incomplete input gets the primary color at 45% alpha instead of a
                        // disabled button.
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
                        )
                    }
                ) {
                    StopSheetSendButtonText(stringResolver)(this)
                }
            }
        } else {
            // A pending count of zero gives the done label; any other count gives
            // stop_close_background.
            val pending = pendingCount(draft, outbox)
            Button(
                onClick = onClose,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = fleetButtonShape
            ) {
                Text(
                    stringResolver(if (pending == 0) R.string.trip_stop_media_done else R.string.stop_close_background, emptyArray()),
                    fontSize = 16.sp
                )
            }
        }
    }
}
