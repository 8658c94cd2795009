package com.dalvotra.app.domain

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.dalvotra.app.data.api.DispatcherDto
import com.dalvotra.app.data.api.RetrofitClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Контакты диспетчера для кнопок «позвонить / написать в Telegram».
 *
 * Приходят с сервера и кэшируются в SharedPreferences, чтобы номер был
 * доступен и без сети.
 */
object DispatcherContact {

    private const val PREFS = "dispatcher_contact"

    data class Contact(
        val phone: String?,
        val telegram: String?,
    ) {
        /** https-ссылка на чат диспетчера; null — если username не задан. */
        val telegramUrl: String? get() = telegram?.let { "https://t.me/$it" }
        val empty: Boolean get() = phone.isNullOrBlank() && telegram.isNullOrBlank()
    }

    private val state = MutableStateFlow<Contact?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Загрузить свежие контакты с сервера. Best-effort: любая ошибка → false. */
    suspend fun refresh(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Exceptions from init or the request end as false, so callers never need to catch them.
        runCatching {
            val app = context.applicationContext
            RetrofitClient.init(app)
            val resp = RetrofitClient.apiService.getAppContacts()
            val dispatcher = resp.body()?.dispatcher
            // Only a successful reply that carries a dispatcher overwrites the cache. An error or
            // a missing body leaves the cached contact as it was.
            if (resp.isSuccessful && dispatcher != null) {
                remember(app, dispatcher)
                true
            } else {
                false
            }
        }.getOrElse { false }
    }

    /** Фоновое обновление кэша без suspend-вызова. */
    fun refreshAsync(context: Context) {
        val app = context.applicationContext
        // The application context keeps the coroutine from holding an Activity. SupervisorJob
        // keeps one failed refresh from cancelling the scope.
        scope.launch { refresh(app) }
    }

    /** Поток контактов. Сразу отдаёт кэш, дальше — после [refresh]. */
    fun observe(context: Context): StateFlow<Contact?> {
        // Prefs are read only while the state is still null. An empty cache yields Contact(null,
        // null), not null.
        if (state.value == null) state.value = load(context)
        return state
    }

    /** Сохранить контакт в кэш и отдать его подписчикам. */
    fun remember(context: Context, dto: DispatcherDto) {
        // Blank values become null, so empty and telegramUrl treat them as absent.
        val contact = Contact(
            phone = dto.phone?.takeIf { it.isNotBlank() },
            telegram = dto.telegram?.takeIf { it.isNotBlank() },
        )
        // apply writes in the background, while subscribers get the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("phone", contact.phone)
            .putString("telegram", contact.telegram)
            .apply()
        state.value = contact
    }

    private fun load(context: Context): Contact {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Contact(p.getString("phone", null), p.getString("telegram", null))
    }

    /**
     * Открыть дозвон. ACTION_DIAL не требует CALL_PHONE — номер набирается
     * в штатном приложении, водитель жмёт вызов сам.
     */
    fun call(context: Context, phone: String) {
        // If no app handles the intent, the exception is swallowed and nothing opens.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Открыть чат с диспетчером в Telegram (или в браузере, если его нет). */
    fun telegram(context: Context, url: String) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
