package com.dalvotra.app.ui.staff

import android.content.Context

import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffResult

/** The text shown for a staff call that did not succeed: the server's own message when it gave one. */
internal fun staffMessage(context: Context, result: StaffResult<*>): String = when (result) {
    StaffResult.Offline -> context.getString(R.string.staff_no_network)
    is StaffResult.Refused -> result.message ?: context.getString(R.string.staff_error_generic)
    else -> context.getString(R.string.staff_error_generic)
}
