/*
 * Lists the form's document photos and selfie on the review step. Each row has a retake action
 * that reports which shot to redo to onRetake as "front", "back" or "selfie".
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.domain.RegistrationParts

class ReviewStepPhotos(
    private val form: DriverRegistrationEntity,
    private val onRetake: (String) -> Unit,
    private val s: (Int, Array<Any>) -> String
) {
    // Resolves a string resource without format arguments
    private fun t(id: Int): String = s(id, emptyArray())

    @Composable
    fun ColumnScope.Content() {
        // Passport front
        val docDesc = t(R.string.reg_photo_doc)
        // The retake lambda only forwards a fixed tag and leaves the form itself untouched.
        PhotoRow(docDesc, form.passportPhotoPath, t(R.string.reg_retake_photo), t(R.string.reg_not_set)) { onRetake("front") }
        // Back side, only for document kinds that have one
        if (RegistrationParts.hasBack(form.docKind)) {
            // The back row exists only when RegistrationParts.hasBack accepts docKind; photoLabel
            // maps "back" and that kind to a resource id, which t then resolves.
            val backDesc = t(photoLabel("back", form.docKind))
            PhotoRow(backDesc, form.docBackPhotoPath, t(R.string.reg_retake_photo), t(R.string.reg_not_set)) { onRetake("back") }
        }
        // Selfie
        val selfieDesc = t(R.string.reg_photo_selfie)
        PhotoRow(selfieDesc, form.selfiePhotoPath, t(R.string.reg_retake_photo), t(R.string.reg_not_set)) { onRetake("selfie") }
    }
}
