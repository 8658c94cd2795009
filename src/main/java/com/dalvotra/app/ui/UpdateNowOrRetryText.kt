/*
 * Returns Row-scoped button content whose label follows the captured update state: update_retry
 * when the state is Failed, update_now for any other state.
 */
package com.dalvotra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R
import com.dalvotra.app.domain.AppUpdate

internal fun updateNowOrRetryText(
        s: (Int, Array<Any>) -> String,
        state: AppUpdate.State
): @Composable RowScope.() -> Unit = {
    Text(
            s(if (state is AppUpdate.State.Failed) R.string.update_retry else R.string.update_now, arrayOf())
    )
}
