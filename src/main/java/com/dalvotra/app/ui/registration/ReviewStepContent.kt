/*
 * Lays out the review step as label and value rows taken from a registration form, resolving every
 * label through the injected format function with no format arguments. Sex and personal number
 * rows appear only when non-blank, and license categories only for license documents. A blank
 * country or blank categories show the not-set text.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity

internal class ReviewStepContent(
  private val form: DriverRegistrationEntity,
  private val format: (Int, Array<out Any>) -> String,
) : @Composable (ColumnScope) -> Unit {
  private fun resolve(id: Int): String = format(id, emptyArray())

  @Composable
  override fun invoke(scope: ColumnScope) {
    ReviewRow(resolve(R.string.reg_doc_kind), resolve(docKindLabel(form.docKind)))
    ReviewRow(resolve(R.string.reg_surname), form.surname)
    ReviewRow(resolve(R.string.reg_given_names), form.givenNames)
    ReviewRow(resolve(R.string.reg_doc_number), form.docNumber)
    ReviewRow(resolve(R.string.reg_doc_country), form.docCountry.ifBlank { resolve(R.string.reg_not_set) })
    ReviewRow(resolve(R.string.reg_birth_date), formatDate(form.birthDate))
    ReviewRow(resolve(R.string.reg_doc_expires), formatDate(form.docExpiresOn))
    if (form.sex.isNotBlank()) {
      // A sex value starting with F shows the female label, and any other non-blank value, such as
      // M or X, shows the male label.
      ReviewRow(
        resolve(R.string.reg_sex),
        resolve(if (form.sex.startsWith("F")) R.string.reg_sex_f else R.string.reg_sex_m),
      )
    }
    if (form.personalNumber.isNotBlank()) {
      ReviewRow(resolve(R.string.reg_personal_number), form.personalNumber)
    }
    if (form.docKind == "license") {
      ReviewRow(
        resolve(R.string.reg_license_categories),
        form.licenseCategories.ifBlank { resolve(R.string.reg_not_set) },
      )
    }
  }
}
