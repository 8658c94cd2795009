package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.service.EventNotifications
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class Repository(private val context: Context) {

    private val db = AppDatabase.getDatabase(context)
    private val api: ApiService = RetrofitClient.apiService

    // ------------------- Driver Registration -------------------

    // Asks the server for this driver's registration and mirrors the answer into the local
    // access gate, status check state, memos and registration DB. Calls are serialized by
    // statusLock. Returns true when the server answered with a driver record, false when the
    // token is rejected, no record came back or the request failed.
    suspend fun refreshRegistrationStatus(via: String): Boolean = withContext(Dispatchers.IO) {
        statusLock.withLock {
            try {
                val response = api.getMyStatus(via)
                if (response.code() == 401) {
                    // The server no longer recognizes this token.
                    db.driverRegistrationDao().setErrorCode("token_invalid")
                    AccessGate.set(context, AccessState.TokenLost)
                    // copy keeps the last check time and plate, only flagging the server as
                    // unreachable.
                    statusCheckState.value = statusCheckState.value.copy(serverUnreachable = true)
                    return@withContext false
                }
                // The dispatcher contact is saved even when the answer then carries no driver
                // record.
                response.body()?.dispatcher?.let { DispatcherContact.remember(context, it) }
                val driver = response.body()?.driver ?: return@withContext false
                // Only "dismissed" closes the gate; every other status, rejected included, sets
                // Ok.
                AccessGate.set(context, if (driver.status == "dismissed") {
                    AccessState.Dismissed(driver.status_reason)
                } else AccessState.Ok)
                statusCheckState.value = StatusCheck(System.currentTimeMillis(), driver.assigned_plate, false)
                WorkLine.remember(context, driver.line)
                AccountDeletionMemo.remember(context, driver.delete_requested_at)

                // Read the stored status before applyServerState overwrites it, so
                // decisionToAnnounce compares the old status with the new one.
                val previous = db.driverRegistrationDao().get()?.status
                // The reason falls back from status_reason to rejection_reason, then to an empty
                // string.
                db.driverRegistrationDao().applyServerState(
                    status = driver.status,
                    registrationId = driver.id,
                    reason = driver.status_reason ?: driver.rejection_reason ?: ""
                )
                // Notify the driver when the server's status is a decision worth announcing;
                // a failing notification does not fail the refresh.
                decisionToAnnounce(previous, driver.status)?.let { decision ->
                    runCatching {
                        EventNotifications.registrationDecision(
                            context, decision, driver.rejection_reason ?: ""
                        )
                    }
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                // Gate, memos or DB rows written before the exception stay as written.
                statusCheckState.value = statusCheckState.value.copy(serverUnreachable = true)
                false
            }
        }
    }

}
