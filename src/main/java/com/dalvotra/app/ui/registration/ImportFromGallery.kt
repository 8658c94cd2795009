/*
 * Imports a passport photo picked from the gallery. It decodes the saved file, tries an MRZ scan
 * and builds the next form from either the parsed result or a manual fallback. It then persists
 * that form, records the suspect fields and a status message, and moves to the next step.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.data.mrz.MrzScanner
import com.dalvotra.app.domain.Repository
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The photo path is stored and editedByDriver cleared in both branches; only an import without an
 * MRZ result is marked as manual.
 */
internal suspend fun CoroutineScope.importFromGallery(
    ctx: Context,
    saved: File,
    form: MutableState<DriverRegistrationEntity>,
    scope: CoroutineScope,
    formGen: MutableState<Long>,
    repo: Repository,
    suspectFields: MutableState<List<MrzParser.Suspect>>,
    scanMessage: MutableState<String?>,
    retaking: MutableState<Boolean>,
    step: MutableState<Step>,
) {
    // A null bitmap skips the scan, so the form takes the manual branch.
    val bmp = GalleryImport.bitmap(ctx, saved)
    // A thrown scan and any outcome other than Parsed both give a null result, which also falls
    // back to manual.
    val result = bmp?.let { runCatching { MrzScanner.scan(it) }.getOrNull() }
        ?.let { it as? MrzScanner.Outcome.Parsed }?.result
    val base = result?.let {
        applyMrz(form.value.copy(passportPhotoPath = saved.absolutePath, editedByDriver = false), result)
    } ?: form.value.copy(
        passportPhotoPath = saved.absolutePath,
        filledFrom = "manual",
        editedByDriver = false,
    )
    persistForm(scope, form, formGen, repo, base)
    suspectFields.value = result?.suspectFields ?: emptyList()
    // The message depends on the scan: no result asks the driver to check the fields, fully
    // verified reports MRZ success, and anything else reports a partial read.
    scanMessage.value = when {
        result == null -> registrationString(ctx, R.string.reg_gallery_check_fields)
        result.fullyVerified -> registrationString(ctx, R.string.reg_mrz_ok)
        else -> registrationString(ctx, R.string.reg_mrz_partial)
    }
    // When retaking a photo, the flag is cleared and the flow returns to Review; a first import
    // goes on to Fields.
    if (retaking.value) { retaking.value = false; step.value = Step.Review }
    else step.value = Step.Fields
}
