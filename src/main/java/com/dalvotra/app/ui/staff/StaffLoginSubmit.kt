/*
 * Submits the staff login form by building a request from the trimmed login, the password, the
 * stored device key, the device name and the app version, then sending it through StaffClient. On
 * success it saves the token and user details with StaffSession. Every refusal or other failure
 * writes a readable message into the error state, and busy is reset after the call returns.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableState

import com.dalvotra.app.BuildConfig
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffDeviceKey
import com.dalvotra.app.data.api.StaffLoginRequest
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.domain.StaffDevice

internal suspend fun staffLoginSubmit(
    context: Context,
    login: MutableState<String>, password: MutableState<String>,
    error: MutableState<String>, busy: MutableState<Boolean>,
) {
    val request = StaffLoginRequest(
        login = login.value.trim(), password = password.value,
        device_key = StaffDeviceKey.get(context),
        device_name = StaffDevice.name(Build.MANUFACTURER, Build.MODEL),
        app_version = BuildConfig.VERSION_NAME,
    )
    when (val r = StaffClient.call(context, false) { login(request) }) {
        is StaffResult.Ok -> {
            val token = r.value.token
            // A success with a null or blank token counts as a generic error, so no empty session
            // gets saved.
            if (token.isNullOrBlank()) error.value = context.getString(R.string.staff_error_generic)
            else {
                // The password is cleared only here, so it stays in the field after any failure.
                password.value = ""
                StaffSession.save(
                    context, token,
                    r.value.user?.full_name.orEmpty(),
                    r.value.user?.role_name.orEmpty(),
                )
            }
        }
        is StaffResult.Refused -> error.value = when {
            // A 401 status is checked before any code. For login_locked, a retry_after of 61
            // seconds gives (61+59)/60 = 2 minutes, and a missing value falls back to 60 seconds,
            // which shows 1 minute.
            r.status == 401 -> context.getString(R.string.staff_login_bad)
            // Время блокировки приходит в секундах, показываем минуты с округлением вверх
            r.code == "login_locked" -> context.getString(
                R.string.staff_login_locked, ((r.detail?.retry_after ?: 60) + 59) / 60)
            r.code == "device_pending" -> context.getString(R.string.staff_device_pending)
            r.code == "device_blocked" -> context.getString(R.string.staff_device_blocked)
            r.code == "device_required" -> context.getString(R.string.staff_device_required)
            else -> r.message ?: context.getString(R.string.staff_error_generic)
        }
        else -> error.value = staffMessage(context, r)
    }
    // This runs for both success and failure results, so the form is re-enabled either way.
    busy.value = false
}
