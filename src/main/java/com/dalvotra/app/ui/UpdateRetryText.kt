/*
 * Returns Row-scoped button content that shows the update_retry string, produced by the
 * caller-supplied s with an empty argument array.
 */
package com.dalvotra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

internal fun updateRetryText(
        s: (Int, Array<Any>) -> String
): @Composable RowScope.() -> Unit = {
    Text(s(R.string.update_retry, arrayOf()))
}
