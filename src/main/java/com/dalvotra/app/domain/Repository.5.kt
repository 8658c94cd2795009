package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.CountingRequestBody
import com.dalvotra.app.data.db.AppDatabase
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

class Repository(private val context: Context, private val apiService: ApiService) {

    private val db = AppDatabase.getInstance(context)

    /** Показывает «шаг N из M» в общей точке входа. */
    private fun submitLockedStep(ref: Ref.IntRef, parts: RegistrationParts) {
        UploadProgress.start(Upload.Kind.REGISTRATION, ref.element, parts.total)
    }

    private suspend fun uploadPhoto(driverId: Int, photoType: String, path: String): Boolean {
        val file = File(path)
        // A missing file fails without recording any error.
        if (!file.exists()) return false

        return try {
            val body = CountingRequestBody(
                file.asRequestBody("image/jpeg".toMediaType())
            ) { sent, total -> UploadProgress.bytes(sent, total) }
            val response = apiService.uploadDocument(driverId, photoType, file.lastModified(), body)
            // Runs for any HTTP response, including 401 and other failures.
            UploadProgress.reachedServer()
            when {
                // A 401 records token_invalid and switches the access gate rather than storing a
                // submit error.
                response.code() == 401 -> {
                    db.driverRegistrationDao().setErrorCode("token_invalid")
                    AccessGate.set(context, AccessState.TokenLost)
                    false
                }
                !response.isSuccessful -> {
                    db.driverRegistrationDao().setSubmitError(
                        "Сервер ответил ${response.code()}", locked = false
                    )
                    false
                }
                else -> true
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so coroutine cancellation propagates instead of
            // being stored as a submit error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException) UploadProgress.lostNetwork()
            db.driverRegistrationDao().setSubmitError(
                "${e.javaClass.simpleName}: ${e.message.orEmpty()}".take(200),
                locked = false
            )
            false
        }
    }

}
