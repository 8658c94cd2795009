/*
 * Supplies the review step's submit label. Content runs in a RowScope and shows only the
 * reg_submit text.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

class ReviewStepSubmit(
    private val s: (Int, Array<Any>) -> String
) {
    // Resolves a string resource without format arguments
    private fun t(id: Int): String = s(id, emptyArray())

    @Composable
    fun RowScope.Content() {
        Text(t(R.string.reg_submit))
    }
}
