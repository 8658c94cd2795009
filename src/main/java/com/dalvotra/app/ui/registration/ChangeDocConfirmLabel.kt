/*
 * Supplies the confirm button's row content as a composable function object, which looks up
 * reg_change_doc_confirm through registrationString using the context it was built with.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/** Row label for the change-document confirm button. */
internal class ChangeDocConfirmLabel(private val context: Context) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) { Text(registrationString(context, R.string.reg_change_doc_confirm)) }
}
