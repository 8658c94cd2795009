/*
 * Posts the driver's notifications about registration decisions, app updates and trip events, and
 * decides when to ask for the notification permission on each screen. Each public notify method
 * first gets a context in the language stored in the local driver registration record. It then
 * hands a title and optional text to show, which registers the channel, checks that notifications
 * are enabled and posts under a fixed id. The permission helpers share one preferences file:
 * shouldAskPermission reads a per-place flag that markAsked sets, so a caller should call
 * markAsked once it has shown the request.
 */
package com.dalvotra.app.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalvotra.app.R
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.domain.AppUpdate
import com.dalvotra.app.domain.TripEvent
import com.dalvotra.app.ui.MainActivity
import java.util.Locale

/**
 * Push-уведомления водителю о событиях рейса и регистрации.
 *
 * Текст — на языке водителя: читаем его из локальной записи регистрации и
 * строим Context на этом языке.
 */
object EventNotifications {

    /**
     * All notifications share this single high-importance channel; show registers it on every
     * call, and registering an existing id does not reset settings the driver changed.
     */
    private const val CHANNEL_ID = "events"

    // Фиксированные id: повторное уведомление с тем же id ЗАМЕНЯЕТ прошлое,
    // а не плодит стопку.
    private const val ID_REGISTRATION = 100
    private const val ID_VEHICLE = 101
    private const val ID_LOADING = 102

    /**
     * Only the exact string "approved" takes the hired branch; any other status, including an
     * empty one, shows the rejection title, and both outcomes share ID_REGISTRATION so the latest
     * decision replaces the earlier one.
     */
    suspend fun registrationDecision(context: Context, status: String, reason: String) {
        val ctx = localized(context)
        if (status == "approved") {
            show(ctx, ID_REGISTRATION, ctx.getString(R.string.notif_hired), ctx.getString(R.string.reg_approved_body))
        } else {
            show(
                ctx,
                ID_REGISTRATION,
                ctx.getString(R.string.notif_reg_rejected),
                reason.ifBlank { ctx.getString(R.string.reg_rejected_no_reason) },
            )
        }
    }

    private const val ID_UPDATED = 105

    private const val ID_MONEY = 103

    private const val ID_CANCELLED = 104

    /** Уведомление о том, что приложение обновилось. */
    suspend fun appUpdated(context: Context) {
        val ctx = localized(context)
        // Whatever shortName returns for the build's version name becomes the format argument of
        // the update text.
        val version = com.dalvotra.app.domain.AppUpdate.shortName(
            com.dalvotra.app.BuildConfig.VERSION_NAME,
        )
        show(
            ctx,
            ID_UPDATED,
            ctx.getString(R.string.update_done_title),
            ctx.getString(R.string.update_done_text, version),
        )
    }

    /**
     * Events are posted in list order, and LoadingConfirmed and LoadingRejected share ID_LOADING,
     * so with both in one list only the later one stays visible; an empty list returns before the
     * database is read for the language.
     */
    suspend fun trip(context: Context, events: List<TripEvent>) {
        if (events.isEmpty()) return
        val ctx = localized(context)
        events.forEach { ev ->
            when (ev) {
                is TripEvent.VehicleAssigned ->
                    show(ctx, ID_VEHICLE, ctx.getString(R.string.notif_vehicle, ev.plate), null)
                TripEvent.LoadingConfirmed ->
                    show(ctx, ID_LOADING, ctx.getString(R.string.trip_confirmed_title), null)
                is TripEvent.LoadingRejected ->
                    show(ctx, ID_LOADING, ctx.getString(R.string.trip_rejected_title), ev.reason)
                is TripEvent.MoneyIssued -> {
                    // Об этом событии уведомление не показываем.
                }
                // Рейс отменили.
                TripEvent.TripCancelled -> show(ctx, ID_CANCELLED, ctx.getString(R.string.notif_trip_cancelled), null)
            }
        }
    }

    private fun show(context: Context, id: Int, title: String, text: String?) {
        val manager = NotificationManagerCompat.from(context)
        // The channel is registered before the enabled check, so it exists even when posting is
        // switched off.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.notif_channel_events))
                .build(),
        )
        // Водитель мог запретить уведомления приложению в настройках —
        // тогда показывать нечего.
        if (!manager.areNotificationsEnabled()) return

        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // and the launcher action and category bring the existing app task to the front instead of
        // stacking a new activity.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
            // FLAG_IMMUTABLE — без флага изменяемости Android 12+ отказывает создавать PendingIntent
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
        // A null or blank text leaves a title-only notification with no expanded style.
        if (!text.isNullOrBlank()) {
            builder.setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }
        // A SecurityException from posting is printed and swallowed, so callers never see a
        // failure.
        try {
            manager.notify(id, builder.build())
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /** Контекст на языке водителя, а не устройства. */
    internal suspend fun localized(context: Context): Context {
        // If the database call throws or the record or its language is absent, the result is null
        // and the device context is returned unchanged.
        val lang = runCatching { AppDatabase.getInstance(context).driverRegistrationDao().get()?.language }.getOrNull()
        if (lang.isNullOrBlank()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(lang))
        return context.createConfigurationContext(config)
    }

    /**
     * A place value becomes the suffix of a preference key, e.g. "main" gives "asked_main", so
     * each place is asked at most once independently.
     */
    const val PLACE_MAIN = "main"
    const val PLACE_REGISTRATION = "registration"
    private const val PREFS = "fleet_notifications"

    /**
     * Спрашивать ли разрешение на уведомления в этом месте.
     *
     * Спрашиваем только когда оно ещё не выдано и мы ещё не спрашивали
     * В ЭТОМ МЕСТЕ.
     */
    fun shouldAskPermission(context: Context, place: String): Boolean {
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val asked = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(key(place), false)
        // Example: sdk 34, not granted, never asked gives true; sdk 32 always gives false.
        return shouldAsk(Build.VERSION.SDK_INT, granted, asked)
    }

    /**
     * Само решение — чистая функция, без обращения к Build.
     */
    fun shouldAsk(sdk: Int, granted: Boolean, askedBefore: Boolean): Boolean =
        sdk >= Build.VERSION_CODES.TIRAMISU && !granted && !askedBefore

    /**
     * apply writes the flag asynchronously.
     */
    fun markAsked(context: Context, place: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(key(place), true).apply()
    }

    private fun key(place: String) = "asked_$place"
}
