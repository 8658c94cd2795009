/*
 * Shows the form's phone numbers on the registration review step, with labels resolved through the
 * injected s function.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity

class ReviewStepPhones(
    private val form: DriverRegistrationEntity,
    private val s: (Int, Array<Any>) -> String
) {
    // Resolves a string resource without format arguments
    private fun t(id: Int): String = s(id, emptyArray())

    @Composable
    fun ColumnScope.Content() {
        // Each number gets a row only when it is non-blank, so anywhere from zero to three rows
        // appear; the label is a flag emoji followed by the resolved text.
        if (form.phoneCn.isNotBlank()) ReviewRow("🇨🇳 ${t(R.string.reg_phone_cn)}", form.phoneCn)
        if (form.phoneUz.isNotBlank()) ReviewRow("🇺🇿 ${t(R.string.reg_phone_uz)}", form.phoneUz)
        if (form.phoneKg.isNotBlank()) ReviewRow("🇰🇬 ${t(R.string.reg_phone_kg)}", form.phoneKg)
    }
}
