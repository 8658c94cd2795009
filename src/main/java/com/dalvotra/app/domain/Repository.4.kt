package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.DriverEnvelope
import com.dalvotra.app.data.api.PhoneDto
import com.dalvotra.app.data.api.RegisterDriverRequest
import com.dalvotra.app.data.db.AppDatabase
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class Repository(
    private val context: Context,
    private val db: AppDatabase,
    private val apiService: com.dalvotra.app.data.api.ApiService,
) {
    // ---- Отправка анкеты на проверку ----
    // Идемпотентно: работает только пока заявка pending, фото шлёт только
    // отсутствующие — повторный вызов после обрыва связи продолжает с того же
    // места, не создавая дублей заявки.

    private suspend fun submitLocked(): Submit {
        // With no registration row there is nothing to send, so this counts as Sent.
        val e = db.driverRegistrationDao().get() ?: return Submit.Sent
        // отправляется только заявка в статусе pending
        if (e.status != "pending") return Submit.Sent
        val parts = RegistrationParts.of(e)
        if (parts.complete) return Submit.Sent
        // счётчик пройденных шагов отправки
        val ref = Ref.IntRef().apply { element = parts.done }
        return try {
            var id = e.serverId
            // Registration is sent only while no serverId is stored. On success, id becomes
            // driver.id and the photos upload under it.
            if (id == null) {
                submitLockedStep(ref, parts)
                val phones = buildList {
                    if (e.phoneCn.isNotBlank()) add(PhoneDto("CN", e.phoneCn))
                    if (e.phoneUz.isNotBlank()) add(PhoneDto("UZ", e.phoneUz))
                    if (e.phoneKg.isNotBlank()) add(PhoneDto("KG", e.phoneKg))
                }
                val resp = apiService.registerDriver(
                    RegisterDriverRequest(
                        device_id = deviceId,
                        surname = e.surname,
                        given_names = e.givenNames,
                        language = e.language,
                        doc_kind = e.docKind,
                        doc_number = e.docNumber.ifBlank { null },
                        doc_country = e.docCountry.ifBlank { null },
                        doc_expires_on = DateInput.toIso(e.docExpiresOn),
                        personal_number = e.personalNumber.ifBlank { null },
                        license_categories = e.licenseCategories.ifBlank { null },
                        birth_date = DateInput.toIso(e.birthDate),
                        sex = e.sex.ifBlank { null },
                        filled_from = e.filledFrom,
                        edited_by_driver = e.editedByDriver,
                        phones = phones,
                        submitted_at = e.submittedAt?.let { isoUtc(it) },
                        device_status = runCatching { DeviceStatusReporter.collect(context) }.getOrNull(),
                        join_code = JoinCodeStore.get(context),
                    )
                )
                UploadProgress.reachedServer()
                val body = resp.body()
                val driver = body?.driver
                if (resp.isSuccessful && driver != null && body != null) {
                    // Token storage and the clearing of the join code and deletion memo happen
                    // only when the response carries a token.
                    body.device_token?.let { token ->
                    DeviceTokenStore.save(context, token)
                    // токен получен — проверочное слово больше не нужно,
                    // память об удалённом аккаунте сбрасывается
                    JoinCodeStore.clear(context)
                    AccountDeletionMemo.remember(context, null)
                    }
                    // анкета принята → состояние доступа штатное
                    db.driverRegistrationDao().setErrorCode("")
                    AccessGate.set(context, AccessState.Ok)
                    WorkLine.remember(context, driver.line)
                    db.driverRegistrationDao().applyServerState(
                        status = driver.status,
                        serverId = driver.id,
                        reviewNote = "",
                    )
                    db.driverRegistrationDao().setSubmitError("", false)
                    id = driver.id
                    ref.element++
                } else {
                    // 4xx → окончательный отказ. 5xx/прочее → ретрай.
                    if (resp.code() !in 400..499) {
                        db.driverRegistrationDao().setSubmitError("Сервер ответил ${resp.code()}", false)
                        return Submit.Retry
                    }
                    // The error body is parsed as DriverEnvelope. Unparseable JSON gives null, so
                    // the message and code fall back to the generic defaults.
                    val envelope = resp.errorBody()?.string()?.let { raw ->
                        runCatching { Gson().fromJson(raw, DriverEnvelope::class.java) }.getOrNull()
                    }
                    val shortMsg = envelope?.error
                        ?: "Сервер отклонил анкету (${resp.code()})"
                    // A 401 without a server code is still recorded as "token_invalid".
                    val code = envelope?.code
                        ?: if (resp.code() == 401) "token_invalid" else ""
                    // помним код причины отказа
                    db.driverRegistrationDao().setErrorCode(code)
                    db.driverRegistrationDao().setSubmitError(shortMsg, true)
                    // 401: токен устройства утерян
                    if (resp.code() == 401) AccessGate.set(context, AccessState.TokenLost)
                    return Submit.Rejected(shortMsg)
                }
            }
            // The row is read again so the photo loop sees the state written by applyServerState.
            // If the row is gone, the submit is retried.
            val f = db.driverRegistrationDao().get() ?: return Submit.Retry
            var uploadedDoc = f.passportUploaded
            var uploadedSelfie = f.selfieUploaded
            var uploadedBack = f.docBackUploaded
            val docRole = when (f.docKind) {
                "cn_id" -> "cn_id_front"
                "license" -> "license_front"
                else -> "passport_main"
            }
            val backRole = if (f.docKind == "license") "license_back" else "cn_id_back"
            // Already uploaded photos are skipped, so a repeated call resumes with the next
            // missing one.
            for (key in RegistrationParts.requiredPhotos(f)) {
                if (RegistrationParts.uploaded(f, key)) continue
                val path = RegistrationParts.path(f, key)
                // A blank path or deleted file ends the whole submit with PhotoMissing. No further
                // photos are sent.
                if (path.isBlank() || !File(path).exists()) {
                    db.driverRegistrationDao().setPhotoMissing(key)
                    return Submit.PhotoMissing(key)
                }
                submitLockedStep(ref, parts)
                val role = when (key) {
                    "front" -> docRole
                    "back" -> backRole
                    else -> "selfie"
                }
                val ok = uploadPhoto(id, role, path)
                when (key) {
                    "front" -> uploadedDoc = ok
                    "back" -> uploadedBack = ok
                    else -> uploadedSelfie = ok
                }
                // Flags are saved after every photo so an interruption keeps the progress already
                // made.
                db.driverRegistrationDao().markUploaded(uploadedDoc, uploadedSelfie)
                db.driverRegistrationDao().markBackUploaded(uploadedBack)
                // фото не загрузилось — остальные не шлём
                if (!ok) break
                ref.element++
            }
            // отправлено, когда загружены документ, селфи и (для cn_id) оборот
            val needBack = f.docKind == "cn_id"
            // The back side is required for Sent only when docKind is "cn_id".
            if (uploadedDoc && uploadedSelfie && (!needBack || uploadedBack)) {
                db.driverRegistrationDao().setSubmitError("", false)
                Submit.Sent
            } else {
                Submit.Retry
            }
        } catch (ex: CancellationException) {
            // Rethrown so coroutine cancellation propagates; otherwise the generic catch below
            // would turn it into Retry.
            throw ex
        } catch (ex: Exception) {
            ex.printStackTrace()
            // любая ошибка, кроме отмены, — ретрай с видимой ошибкой
            if (ex is IOException) UploadProgress.lostNetwork()
            db.driverRegistrationDao().setSubmitError(
                "${ex.javaClass.simpleName}: ${ex.message.orEmpty()}".take(200), false,
            )
            Submit.Retry
        } finally {
            // Runs on every exit, including early returns, errors and cancellation.
            UploadProgress.finish(Upload.Kind.REGISTRATION)
        }
    }

}
