package com.dalvotra.app.domain

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.dalvotra.app.BuildConfig
import com.dalvotra.app.data.api.DeviceStatusDto
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Диагностический снимок устройства водителя: версия системы, устройство, версия
 * приложения, уровень геолокации, фоновая геолокация, уведомления, камера,
 * геоданные устройства, игнорирование оптимизации батареи и уровень батареи.
 *
 * Снимок уходит на сервер при изменении статусов или по истечении [RESEND_MS],
 * а также при заметном изменении заряда — не чаще, чем позволяют интервалы.
 */
object DeviceStatusReporter {
    private const val PREFS = "fleet_device_status"
    private const val KEY_HASH = "hash"
    private const val KEY_SENT_AT = "sent_at"
    private const val KEY_BATTERY_LEVEL = "battery_level"
    private const val KEY_BATTERY_CHARGING = "battery_charging"
    private const val KEY_BATTERY_AT = "battery_at"

    /** Периодическая досылка, даже если статус не менялся. */
    const val RESEND_MS = 6L * 60 * 60 * 1000

    /** Минимальный интервал от последней отправки до отправки из-за заряда. */
    const val BATTERY_MIN_GAP_MS = 10L * 60 * 1000

    /** Минимальный интервал от последнего переданного уровня заряда. */
    const val BATTERY_STALE_MS = 15L * 60 * 1000

    /** Заряд ниже порога считаем «низким» (для отслеживания пересечения). */
    const val LOW_BATTERY = 20

    fun locationLevel(fine: Boolean, coarse: Boolean): String =
        if (fine) "fine" else if (coarse) "coarse" else "none"

    /**
     * Before Q there is no separate background permission, so any foreground grant counts.
     */
    fun backgroundLocation(sdk: Int, background: Boolean, fine: Boolean, coarse: Boolean): Boolean =
        if (sdk >= Build.VERSION_CODES.Q) background else (fine || coarse)

    /**
     * Должен ли уйти полный пинг «паспорта»? Первая отправка — да; иначе только при
     * изменении статусов (без батареи) по хэшу, либо по истечении [RESEND_MS].
     * Ручные часы (время идёт назад) сбрасывают интервал — не ждём вечность.
     */
    fun shouldSend(hash: Int, lastHash: Int?, lastSentAt: Long, now: Long): Boolean {
        // A null last hash means nothing has been sent yet.
        if (lastHash == null || hash != lastHash) return true
        // The clock went backwards, so the elapsed time is unusable and we send now.
        if (now < lastSentAt) return true
        return now - lastSentAt >= RESEND_MS
    }

    /**
     * Нужно ли дослать уровень батареи? Только при заметном событии (±5%, смена
     * зарядки/встал или слез с лоу-бэтри) — и не чаще [BATTERY_MIN_GAP_MS] от любого
     * пинга и [BATTERY_STALE_MS] от прошлого батарейного обновления.
     */
    fun shouldSendBattery(
        current: BatteryInfo?,
        last: BatteryInfo?,
        lastBatteryAt: Long,
        lastSentAt: Long,
        now: Long,
    ): Boolean {
        if (current == null) return false
        // The clock went backwards relative to either stamp, so we send rather than wait.
        if (now < lastSentAt || now < lastBatteryAt) return true
        if (now - lastSentAt < BATTERY_MIN_GAP_MS) return false
        if (now - lastBatteryAt < BATTERY_STALE_MS) return false
        // The intervals have passed but no battery value is stored yet.
        if (last == null) return true
        // A charging change counts only when both values are known; null to true does not trigger.
        val chargingChanged = current.charging != null && last.charging != null &&
                current.charging != last.charging
        val lowChanged = (current.level < LOW_BATTERY) != (last.level < LOW_BATTERY)
        // 42→37 sends because the change is 5; 22→19 sends because it crosses 20, even though it
        // moved only 3.
        return kotlin.math.abs(current.level - last.level) >= 5 || chargingChanged || lowChanged
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED

    fun collect(context: Context): DeviceStatusDto {
        val fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val background = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val battery = Battery.read(context)
        return DeviceStatusDto(
            os_version = Build.VERSION.RELEASE.orEmpty(),
            sdk_int = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            app_version = BuildConfig.VERSION_NAME,
            app_build = BuildConfig.VERSION_CODE,
            perm_location = locationLevel(fine, coarse),
            perm_background_location = backgroundLocation(Build.VERSION.SDK_INT, background, fine, coarse),
            perm_notifications = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            perm_camera = granted(context, Manifest.permission.CAMERA),
            // Системная настройка геоданных устройства; ошибка её проверки
            // не должна срывать сбор «паспорта».
            location_enabled = runCatching {
                // Any exception from the check is reported as false instead of aborting
                // collection.
                LocationManagerCompat.isLocationEnabled(lm)
            }.getOrDefault(false),
            battery_unrestricted = pm.isIgnoringBatteryOptimizations(context.packageName),
            battery_level = battery?.level,
            battery_charging = battery?.charging,
        )
    }

    /**
     * Шлём снимок «паспорта» на сервер, если изменились статусы, пора высылать
     * повторно или заметно изменился заряд. Только для устройства с сохранённым
     * токеном. Ошибки не критичны — снимок уйдёт при следующем вызове.
     */
    suspend fun reportIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        if (DeviceTokenStore.get(app) == null) return@withContext
        try {
            val snapshot = collect(app)
            // The battery fields are nulled so that charge changes don't alter the hash; the
            // battery path handles them.
            val hash = snapshot.copy(battery_level = null, battery_charging = null).hashCode()
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // `contains` separates "never stored" from a stored hash that happens to be 0.
            val lastHash = if (prefs.contains(KEY_HASH)) prefs.getInt(KEY_HASH, 0) else null
            val lastSentAt = prefs.getLong(KEY_SENT_AT, 0L)
            val now = System.currentTimeMillis()
            val battery = snapshot.battery_level?.let { BatteryInfo(it, snapshot.battery_charging) }

            val sendFull = shouldSend(hash, lastHash, lastSentAt, now)
            val sendBattery = shouldSendBattery(
                battery, lastBattery(prefs),
                prefs.getLong(KEY_BATTERY_AT, 0L), lastSentAt, now,
            )
            if (!sendFull && !sendBattery) return@withContext

            // The client is initialised before `apiService` is used.
            RetrofitClient.init(app)
            if (RetrofitClient.apiService.reportDeviceStatus(snapshot).isSuccessful) {
                // The stamps are written only on success, so a failed send is retried on the next
                // call. The hash and send time are updated even when only the battery triggered
                // the send.
                prefs.edit().putInt(KEY_HASH, hash).putLong(KEY_SENT_AT, now)
                    .rememberBattery(battery, now).apply()
            }
        } catch (e: Exception) {
            // Errors are only logged; the preferences stay unchanged.
            e.printStackTrace()
        }
    }

    /**
     * Сервер принял уровень батареи: запоминаем его, чтобы не отправлять
     * повторно без заметного изменения.
     */
    fun batteryDelivered(context: Context, battery: BatteryInfo) {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().rememberBattery(battery, System.currentTimeMillis()).apply()
    }

    private fun SharedPreferences.Editor.rememberBattery(battery: BatteryInfo?, at: Long) = apply {
        // A null battery leaves the previously stored battery values and their time untouched.
        if (battery == null) return@apply
        putInt(KEY_BATTERY_LEVEL, battery.level)
        // Int preferences can't hold null, so charging is encoded as 1/0/-1; `lastBattery` decodes
        // it back.
        putInt(
            KEY_BATTERY_CHARGING,
            when (battery.charging) { true -> 1; false -> 0; null -> -1 },
        )
        putLong(KEY_BATTERY_AT, at)
    }

    private fun lastBattery(prefs: SharedPreferences): BatteryInfo? {
        // The presence of the level key marks a stored battery, so the default 0 below is never
        // used.
        if (!prefs.contains(KEY_BATTERY_LEVEL)) return null
        val charging = when (prefs.getInt(KEY_BATTERY_CHARGING, -1)) {
            1 -> true; 0 -> false; else -> null
        }
        return BatteryInfo(prefs.getInt(KEY_BATTERY_LEVEL, 0), charging)
    }
}
