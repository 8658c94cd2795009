/*
 * Renders the deliver form as an object whose invoke draws into a caller's ColumnScope. All
 * editable values live in MutableState and SnapshotStateList holders that the caller passes in, so
 * edits made here recompose this form and anything else that reads those holders. Photo capture
 * goes through requestPhoto, and its callback appends the returned path to photos. The signature
 * button only sets signing to true. The confirm button sends the trimmed text and a copy of the
 * photo list to onDeliver, and it is gated by needPhoto, needSig and the piece count.
 */
package com.dalvotra.app.ui.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.DeliveryProofRulesDto
import com.dalvotra.app.data.api.DeliveryStopDto
import com.dalvotra.app.ui.fleetButtonShape
import com.dalvotra.app.ui.trip.PhotoRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The deliver form body (piece counter, recipient/note fields, proof inputs, confirm). */
internal class DeliverFormContent(
    private val stop: DeliveryStopDto,
    private val recipient: MutableState<String>,
    private val note: MutableState<String>,
    private val rules: DeliveryProofRulesDto?,
    private val needPhoto: Boolean,
    private val needSig: Boolean,
    private val onDeliver: (Int, String, String, List<String>, String?) -> Unit,
    private val pieces: MutableState<Int>,
    private val photos: SnapshotStateList<String>,
    // Drawn signature path (null until signed).
    private val signature: MutableState<String?>,
    private val t: (Int, Array<Any>) -> String,
    private val requestPhoto: (PhotoRequest) -> Unit,
    private val scope: CoroutineScope,
    private val signing: MutableState<Boolean>,
) {

    /**
     * Taking the ColumnScope as a parameter lets a caller invoke the object as content(this)
     * inside its own Column.
     */
    @Composable
    operator fun invoke(c: ColumnScope): Unit = with(c) {
        // A null source means no photo came back, so nothing is added, and the labeled return
        // leaves only this lambda. A non-null path is appended inside a coroutine launched on
        // scope, not directly in the callback.
        val onPhotoDone: (String?) -> Unit = onPhoto@{ src: String? ->
            if (src == null) return@onPhoto
            scope.launch { photos.add(src) }
        }
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(t(R.string.dlv_pieces_q, arrayOf()), fontWeight = FontWeight.SemiBold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decrement stops at 1 through both the guard and the enabled flag, so this
                // control never takes the count below one.
                androidx.compose.material3.OutlinedButton(
                    onClick = { if (pieces.value > 1) pieces.value = pieces.value - 1 },
                    enabled = pieces.value > 1,
                    shape = CircleShape,
                ) { Text("\u2212", fontSize = 20.sp) }
                Text(
                    "${pieces.value} / ${stop.pieces}",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // This button has no enabled flag, but the guard keeps the count at or below
                // stop.pieces. For example, at 3 of 3 a tap changes nothing.
                androidx.compose.material3.OutlinedButton(
                    onClick = { if (pieces.value < stop.pieces) pieces.value = pieces.value + 1 },
                    shape = CircleShape,
                ) { Text("+", fontSize = 20.sp) }
            }
            // Shows the shortfall for a partial delivery. With 2 of 5 pieces, 3 is passed to the
            // hint.
            if (pieces.value < stop.pieces) {
                Text(
                    t(R.string.dlv_partial_hint, arrayOf(stop.pieces - pieces.value)),
                    color = WAIT,
                    fontSize = 13.sp,
                )
            }
            // Each edit is cut to 120 characters, so longer pasted text is truncated rather than
            // rejected.
            OutlinedTextField(
                recipient.value,
                { recipient.value = it.take(120) },
                label = { Text(t(R.string.dlv_recipient, arrayOf()), maxLines = 1) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // The note is not single-line and is capped at 300 characters per edit.
            OutlinedTextField(
                note.value,
                { note.value = it.take(300) },
                label = { Text(t(R.string.dlv_note, arrayOf()), maxLines = 1) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The storage warning appears only when rules exist and storage is false. With null
            // rules nothing is shown.
            if (rules != null && !rules.storage) {
                Text(t(R.string.dlv_storage_off, arrayOf()), color = WAIT, fontSize = 13.sp)
            }
            // Proof row: photo capture, plus the signature button unless the rules turn it off.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Capture stays enabled while the photo count is below max_photos, or below 5 when
                // rules are null. With a max of 2 and two photos attached, the button disables,
                // and the label receives the current count and the max.
                androidx.compose.material3.OutlinedButton(
                    onClick = {
                        requestPhoto(
                            PhotoRequest("delivery", t(R.string.dlv_photo_hint, arrayOf())) { src ->
                                onPhotoDone(src)
                            }
                        )
                    },
                    enabled = photos.size < (rules?.max_photos ?: 5),
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = fleetButtonShape,
                ) { Text(t(R.string.dlv_add_photo, arrayOf(photos.size, rules?.max_photos ?: 5))) }
                // When rules is null, null != "off" is true, so the signature button still shows.
                if (rules?.signature != "off")
                    androidx.compose.material3.OutlinedButton(
                        onClick = { signing.value = true },
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = fleetButtonShape,
                    ) { Text(t(if (signature.value != null) R.string.dlv_signed else R.string.dlv_sign, arrayOf())) }
            }
            // Attached proof. Photo tap deletes the file + drops it; signature tap
            // deletes the file + clears it.
            if (photos.isNotEmpty() || signature.value != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each removal deletes the file first and then drops its path, and the state
                    // change recomposes the row without that thumbnail.
                    photos.forEach { path ->
                        Thumb(path, onRemove = { File(path).delete(); photos.remove(path) })
                    }
                    signature.value?.let { sig ->
                        Thumb(sig, onRemove = { File(sig).delete(); signature.value = null })
                    }
                }
            }
            // needPhoto and needSig come from the caller. When rules are null, the message falls
            // back to a minimum of 1 photo.
            if (needPhoto) Text(
                t(R.string.dlv_need_photo, arrayOf(rules?.min_photos ?: 1)),
                color = WAIT,
                fontSize = 13.sp,
            )
            if (needSig) Text(t(R.string.dlv_need_signature, arrayOf()), color = WAIT, fontSize = 13.sp)
            // Confirm requires both proof flags to be false and at least one piece.
            // photos.toList() passes a new list, so later changes to the state list don't alter
            // what was submitted. Trimming happens only here, after the length caps applied while
            // typing.
            Button(
                onClick = {
                    onDeliver(
                        pieces.value,
                        recipient.value.trim(),
                        note.value.trim(),
                        photos.toList(),
                        signature.value,
                    )
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !needPhoto && !needSig && pieces.value >= 1,
                shape = fleetButtonShape,
                colors = ButtonDefaults.buttonColors(containerColor = GOOD),
            ) { Text(t(R.string.dlv_confirm, arrayOf(pieces.value, stop.pieces))) }
        }
    }
}
