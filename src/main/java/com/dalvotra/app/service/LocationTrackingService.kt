/*
 * A foreground Android service that, while a ride is active, gathers location fixes from the fused
 * provider and the system GPS and network providers, keeps the best recent one, and saves it for
 * the ride on a schedule before asking for a sync. The companion helpers send action intents, and
 * onStartCommand enters the foreground first, checks access, then dispatches on the action. A
 * fresh start and a restore after restart run the same steps in the same order: listeners,
 * periodic capture, sync scheduling, watch. Listener callbacks on the main looper write
 * latestLocation, and the timer thread reads it in tick; the global TrackingState carries fix and
 * capture results out to other code.
 */
package com.dalvotra.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.dalvotra.app.R
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AccessPolicy
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.StopReason
import com.dalvotra.app.domain.TrackingStop
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.domain.WatchPlan
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.Timer
import java.util.concurrent.CancellationException

import kotlin.concurrent.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * onCreate must set up the lateinit client, manager and repository before any command arrives,
 * because every action path uses at least one of them.
 */
class LocationTrackingService : Service() {

    companion object {
        private const val CHANNEL_ID = "location_tracking"
        private const val NOTIFICATION_ID = 1

        /**
         * The same 10 s interval is used for the fused request, its minimum interval, and both
         * system providers, with a minimum distance of 0 m.
         */
        private const val UPDATE_INTERVAL_MS = 10_000L

        /**
         * onStartCommand dispatches on these action strings; a null or unknown action falls
         * through to restoreTracking.
         */
        const val ACTION_START_TRACKING = "START_TRACKING"
        const val ACTION_STOP_TRACKING = "STOP_TRACKING"
        const val ACTION_CAPTURE_NOW = "CAPTURE_NOW"
        const val ACTION_WATCH = "WATCH"

        const val ACTION_ABORT_TRACKING = "ABORT_TRACKING"

        const val ACTION_WAKE = "WAKE"

        const val EXTRA_RIDE_ID = "ride_id"

        const val EXTRA_INTERVAL_MS = "interval_ms"

        /**
         * 60 × 60,000 = 3,600,000 ms, so by default one point is saved per hour.
         */
        const val DEFAULT_CAPTURE_INTERVAL_MS = 60 * 60_000L

        /**
         * 2 × 60,000 = 120,000 ms; a fix whose own timestamp is older than this is not saved.
         */
        private const val MAX_FIX_AGE_MS = 2 * 60_000L

        private const val FIRST_CAPTURE_DELAY_MS = 3_000L

        /**
         * A fix that reports an accuracy radius above 500 m is rejected; a fix with no accuracy is
         * accepted.
         */
        private const val MAX_ACCURACY_M = 500f

        /**
         * While listeners are paused, the cached trip is refreshed at most once every 5 × 60,000 =
         * 300,000 ms.
         */
        private const val SAVER_REFRESH_MS = 5 * 60_000L

        /**
         * Starting with startForegroundService obliges the service to call startForeground
         * promptly, which onStartCommand does before anything else.
         */
        fun startTracking(
            context: Context,
            rideId: Int,
            intervalMs: Long = DEFAULT_CAPTURE_INTERVAL_MS,
        ) {
            if (!AccessPolicy.trackingAllowed(AccessGate.state(context))) return
            val intent = Intent(context, LocationTrackingService::class.java).apply {
                action = ACTION_START_TRACKING
                putExtra(EXTRA_RIDE_ID, rideId)
                putExtra(EXTRA_INTERVAL_MS, intervalMs)
            }
            context.startForegroundService(intent)
        }

        /**
         * Unlike watch and wake, this call has no try/catch, so an exception from startService
         * reaches the caller.
         */
        fun captureNow(context: Context) {
            if (!AccessPolicy.trackingAllowed(AccessGate.state(context))) return
            val intent = Intent(context, LocationTrackingService::class.java).apply {
                action = ACTION_CAPTURE_NOW
            }
            context.startService(intent)
        }

        /**
         * This helper does not check access; the service itself aborts on the command if access is
         * not allowed.
         */
        fun watch(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java)
                .apply { action = ACTION_WATCH }
            try {
                context.startService(intent)
            } catch (e: Throwable) {
                Log.w("LocationTracking", "Не удалось передать ожидание службе слежения", e)
            }
        }

        /**
         * Once the service is running, a wake either restores the ride from prefs, when none is in
         * memory, or runs one scheduled tick.
         */
        fun wake(context: Context) {
            if (!AccessPolicy.trackingAllowed(AccessGate.state(context))) return
            val intent = Intent(context, LocationTrackingService::class.java)
                .apply { action = ACTION_WAKE }
            try {
                context.startForegroundService(intent)
            } catch (e: Throwable) {
                Log.w("LocationTracking", "Будильник не смог поднять службу слежения", e)
            }
        }

        /**
         * Stop and abort are sent without an access check, and onStartCommand lets both through,
         * so shutting down still works after access is lost.
         */
        fun stopTracking(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java).apply {
                action = ACTION_STOP_TRACKING
            }
            context.startService(intent)
        }

        fun abortTracking(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java).apply {
                action = ACTION_ABORT_TRACKING
            }
            try {
                context.startService(intent)
            } catch (e: Throwable) {
                Log.w("LocationTracking", "Не удалось остановить службу слежения", e)
            }
        }
    }

    private val TAG = "LocationTracking"

    /**
     * Replaced by the start intent's extra or by the value stored in TrackingPrefs during a
     * restore.
     */
    private var captureIntervalMs: Long = DEFAULT_CAPTURE_INTERVAL_MS

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationManager: LocationManager
    /**
     * A null callback or listener means nothing is registered, so removal can be skipped.
     */
    private var fusedCallback: LocationCallback? = null
    private var systemListener: LocationListener? = null

    private var captureTimer: Timer? = null

    /**
     * Wall-clock ms when the next scheduled capture is due; tick and saverCheck write it, and tick
     * runs on the timer thread.
     */
    @Volatile
    private var nextDueAt: Long = 0L

    /**
     * DispatcherWatch reads this through a lambda, so each later startWatch call pushes the
     * deadline out without restarting the watch.
     */
    @Volatile
    private var watchUntil: Long = 0L

    /**
     * The newest fix from any source; listeners on the main looper write it, and the timer thread
     * reads it.
     */
    @Volatile
    private var latestLocation: Location? = null
    /**
     * Null means there is no ride in memory; captureCurrentLocation also treats -1 as no ride.
     */
    private var currentRideId: Int? = null

    private val scope = CoroutineScope(Dispatchers.IO)
    private var restoreJob: Job? = null
    private lateinit var repository: Repository

    private val binder: LocalBinder = LocalBinder()

    /**
     * The SupervisorJob keeps a failed watch from cancelling the scope, and onDestroy cancels the
     * whole scope.
     */
    private val watchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watchJob: Job? = null

    /**
     * True while the phone's listeners are removed because the cached trip has phone tracking
     * turned off.
     */
    @Volatile
    private var saverPaused = false
    private var saverRefreshedAt = 0L

    /**
     * Lets a bound client in the same process get the service instance directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LocationTrackingService = this@LocationTrackingService
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        repository = Repository(this)
        createNotificationChannel()
    }

    /**
     * If going foreground fails with no ride in memory, the service stops; with a ride already
     * running, it carries on without foreground status.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            startForeground(NOTIFICATION_ID, createNotification())
        } catch (e: Throwable) {
            Log.e(TAG, "Служба не вышла на передний план", e)
            if (currentRideId == null) {
                stopSelf()
                return START_NOT_STICKY
            }
        }

        val action = intent?.action

        if (action != ACTION_STOP_TRACKING && action != ACTION_ABORT_TRACKING && !accessAllowed()) {
            abort()
            return START_NOT_STICKY
        }

        when (action) {
            ACTION_START_TRACKING -> {
                // The action can only be non-null if the intent is non-null, so the !! cannot fail
                // here. A missing ride extra reads as -1, which becomes null.
                val rideId = intent!!.getIntExtra(EXTRA_RIDE_ID, -1)
                currentRideId = if (rideId != -1) rideId else null
                captureIntervalMs =
                    intent.getLongExtra(EXTRA_INTERVAL_MS, DEFAULT_CAPTURE_INTERVAL_MS)
                // The ride and interval are stored so restoreTracking can resume them after the
                // process is recreated.
                currentRideId?.let { TrackingPrefs.save(this, it, captureIntervalMs) }
                TrackingState.reset()
                TrackingState.trackingStartedAt = System.currentTimeMillis()
                startLocationUpdates()
                startPeriodicCapture()
                LocationSyncWorker.schedulePeriodicSync(this)

                startWatch()
            }
            ACTION_CAPTURE_NOW -> {
                captureCurrentLocation()
            }
            ACTION_ABORT_TRACKING -> {
                abort()
            }
            ACTION_STOP_TRACKING -> stop(StopReason.RIDE_FINISHED)
            ACTION_WATCH -> startWatch()
            ACTION_WAKE -> {
                // With no ride in memory, such as after the process was recreated, a wake restores
                // from prefs instead of ticking.
                if (currentRideId == null) {
                    restoreTracking()
                } else {
                    tick()
                }
            }
            else -> {
                restoreTracking()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the null intent
        // it gets then goes to the else branch and restores the ride.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Only restoreJob and the watch scope are cancelled here; the listeners and the timer are
     * released through stopLocationUpdates.
     */
    override fun onDestroy() {
        restoreJob?.cancel()
        stopLocationUpdates()
        watchScope.cancel()
        super.onDestroy()
    }

    /**
     * The deadline is extended before the isActive check, so a repeated call while a watch is
     * running only moves the deadline. Otherwise DispatcherWatchService is stopped and the watch
     * runs in this service.
     */
    private fun startWatch() {
        watchUntil = System.currentTimeMillis() + WatchPlan.MAX_WATCH_MS
        if (watchJob?.isActive == true) return
        DispatcherWatchService.stop(this)
        watchJob = watchScope.launch {
            try {
                DispatcherWatch.run(this@LocationTrackingService, { watchUntil })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Ожидание диспетчера прервано", e)
            }
        }
    }

    private fun startLocationUpdates() {
        // A repeated start replaces the listeners rather than leaving the earlier ones registered.
        removeLocationListeners()
        startFusedUpdates()
        startSystemUpdates()
    }

    private fun startFusedUpdates() {
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            UPDATE_INTERVAL_MS,
        ).setMinUpdateIntervalMillis(UPDATE_INTERVAL_MS)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the last location of each batch is passed on.
                locationResult.lastLocation?.let { onNewLocation(it, "fused") }
            }
        }
        fusedCallback = callback

        // A missing permission or an unavailable fused provider is logged, and the system
        // providers still start.
        try {
            fusedLocationClient.requestLocationUpdates(
                request,
                callback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "Нет разрешения на геолокацию (fused)", e)
        } catch (e: Exception) {
            Log.w(TAG, "Fused-провайдер недоступен: ${e.message}")
        }
    }

    private fun startSystemUpdates() {
        // One listener serves both GPS and network; onNewLocation decides which fix to keep.
        val listener = LocationListener { location -> onNewLocation(location, "gnss") }
        systemListener = listener

        try {

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_MS,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
            } else {
                Log.w(TAG, "GPS-провайдер выключен в системе")
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    UPDATE_INTERVAL_MS,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
            }

            // A cached last-known fix is fed in at once so a capture can succeed before live
            // updates arrive; if it is older than MAX_FIX_AGE_MS, the capture still rejects it.
            val cached = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            cached?.let { onNewLocation(it, "gnss-cached") }
        } catch (e: SecurityException) {
            Log.e(TAG, "Нет разрешения на геолокацию (system)", e)
        }
    }

    /**
     * A fix replaces the current one if its time is later, or if its time is equal and its
     * accuracy radius is smaller. Example: current fix at t=1000 with ±20 m; a new fix at t=1000
     * with ±15 m replaces it, but one at t=999 with ±5 m is ignored. lastFixTime records when the
     * fix was received, not its own time.
     */
    private fun onNewLocation(location: Location, source: String) {
        val current = latestLocation
        if (current == null ||
            location.time > current.time ||
            (location.time == current.time && location.accuracy < current.accuracy)
        ) {
            latestLocation = location

            TrackingState.lastFixLat = location.latitude
            TrackingState.lastFixLon = location.longitude
            TrackingState.lastFixAccuracy = location.accuracy
            TrackingState.lastFixTime = System.currentTimeMillis()
            TrackingState.lastFixSource = source

            Log.d(TAG, "[$source] ${location.latitude}, ${location.longitude} ±${location.accuracy}м")
        }
    }

    /**
     * The last point is captured while latestLocation is still set, and stopSelf comes only after
     * prefs, the alarm and the state are cleared.
     */
    private fun stop(reason: StopReason) {
        if (TrackingStop.capturesLastPoint(reason)) captureCurrentLocation()
        stopLocationUpdates()
        CaptureAlarm.cancel(this)
        watchJob?.cancel()
        TrackingPrefs.clear(this)
        TrackingState.reset()
        stopSelf()
    }

    private fun abort() {
        stop(StopReason.ACCESS_REVOKED)
    }

    private fun accessAllowed(): Boolean = AccessPolicy.trackingAllowed(AccessGate.state(this))

    /**
     * The access check comes first, and a missing saved ride just stops the service.
     */
    private fun restoreTracking() {
        if (!accessAllowed()) { abort(); return }

        val rideId = TrackingPrefs.rideId(this)
        if (rideId == null) { stopSelf(); return }

        captureIntervalMs = TrackingPrefs.intervalMs(this, DEFAULT_CAPTURE_INTERVAL_MS)

        currentRideId = rideId

        // The ride lookup runs on the IO scope, and the startup steps that follow also run from
        // that coroutine.
        restoreJob = scope.launch {
            val ride = repository.getRideById(rideId)
            // A ride that is missing or no longer active, and is not the current trip the trip panel
            // tracks either, clears the saved prefs and the alarm, so later restarts do not try to
            // resume it again.
            if ((ride == null || ride.status != "active") && TripRepository(this@LocationTrackingService).cached()?.trip?.id != rideId) {
                Log.i(TAG, "Рейс $rideId уже не активен — слежение не возобновляем")
                TrackingPrefs.clear(this@LocationTrackingService)
                CaptureAlarm.cancel(this@LocationTrackingService)
                stopSelf()
                return@launch
            }

            // Access is checked again because it may have changed during the asynchronous lookup.
            if (!accessAllowed()) { abort(); return@launch }

            Log.i(TAG, "Возобновление слежения по рейсу $rideId после перезапуска")
            TrackingState.reset()
            TrackingState.trackingStartedAt = System.currentTimeMillis()
            startLocationUpdates()
            startPeriodicCapture()
            LocationSyncWorker.schedulePeriodicSync(this@LocationTrackingService)
            startWatch()
        }
    }

    // Pauses the phone's own listeners while the cached trip reports phone_tracking == false.
    private fun saverCheck(now: Long): Boolean {
        // Returns true while paused, and tick then skips capture. Because the check is written as
        // == false, a missing cache or a null flag never pauses.
        val repo = TripRepository(this)
        val phoneTrackingOff = repo.cached()?.phone_tracking == false
        if (phoneTrackingOff && !saverPaused) {
            removeLocationListeners()
            // Clearing the fix keeps a point from before the pause from being saved later. After
            // resuming, nextDueAt = now makes the next tick due, but capture fails until a new fix
            // arrives, and nextDueAt is not advanced, so each tick retries.
            latestLocation = null
            saverPaused = true
            TrackingState.lastCaptureResult =
                getString(R.string.capture_tracker_mode)
            refreshNotification()
        } else if (!phoneTrackingOff && saverPaused) {
            saverPaused = false
            startLocationUpdates()
            nextDueAt = now
            refreshNotification()
        }
        // saverRefreshedAt starts at 0, so the first paused tick refreshes at once; any refresh
        // failure is swallowed.
        if (saverPaused && now - saverRefreshedAt > SAVER_REFRESH_MS) {
            saverRefreshedAt = now
            scope.launch { runCatching { repo.refresh() } }
        }
        return saverPaused
    }

    /**
     * Re-posting through startForeground updates the notification text to match saverPaused.
     */
    private fun refreshNotification() {
        runCatching { startForeground(NOTIFICATION_ID, createNotification()) }
    }

    /**
     * Unlike stopLocationUpdates, this keeps the capture timer running, so ticks continue during a
     * pause.
     */
    private fun removeLocationListeners() {
        fusedCallback?.let { runCatching { fusedLocationClient.removeLocationUpdates(it) } }
        fusedCallback = null
        systemListener?.let { runCatching { locationManager.removeUpdates(it) } }
        systemListener = null
    }

    private fun stopLocationUpdates() {
        fusedCallback?.let { runCatching { fusedLocationClient.removeLocationUpdates(it) } }
        fusedCallback = null
        systemListener?.let { runCatching { locationManager.removeUpdates(it) } }
        systemListener = null
        captureTimer?.cancel()
        captureTimer = null
    }

    /**
     * The first tick runs 3 s after start and then every CaptureSchedule.TICK_MS; tick decides
     * whether a capture is due. A separate alarm is also scheduled from the capture interval.
     */
    private fun startPeriodicCapture() {
        captureTimer?.cancel()
        nextDueAt = System.currentTimeMillis() + FIRST_CAPTURE_DELAY_MS
        captureTimer =
            timer(null, false, FIRST_CAPTURE_DELAY_MS, CaptureSchedule.TICK_MS) {
                tick()
            }

        CaptureAlarm.schedule(this, CaptureSchedule.watchdogDelay(captureIntervalMs))
    }

    /**
     * Synchronized because the timer thread and a WAKE command on the main thread can both call
     * tick.
     */
    @Synchronized
    private fun tick() {
        val now = System.currentTimeMillis()

        if (saverCheck(now)) return

        if (!CaptureSchedule.isDue(now, nextDueAt)) return

        // nextDueAt moves forward only after a successful capture, so a failed one is retried on
        // the next tick.
        if (captureCurrentLocation()) {
            nextDueAt = CaptureSchedule.next(nextDueAt, now, captureIntervalMs)
        }
    }

    /**
     * Returns true only when a point has been queued for saving, and every outcome writes
     * lastCaptureResult. CAPTURE_NOW and stop call this directly, without the schedule or the
     * pause check.
     */
    private fun captureCurrentLocation(): Boolean {
        TrackingState.lastCaptureAt = System.currentTimeMillis()

        val rideId = currentRideId
        if (rideId == null || rideId == -1) {
            TrackingState.lastCaptureResult = getString(R.string.capture_no_ride)
            Log.w(TAG, "Нет активного рейса — точка не сохранена")
            return false
        }

        val location = latestLocation
        if (location == null) {
            TrackingState.lastCaptureResult = getString(R.string.capture_no_satellites)
            Log.w(TAG, "Координаты ещё не получены ни от одного источника")
            return false
        }

        // The age compares the fix's own time with the wall clock. Example: a fix 150,000 ms old
        // is more than 120,000, so it is rejected.
        val age = System.currentTimeMillis() - location.time
        if (age > MAX_FIX_AGE_MS) {
            TrackingState.lastCaptureResult = getString(R.string.capture_stale_fix)
            Log.w(TAG, "Засечке ${age / 1000} с — слишком старая, точка не сохранена")
            return false
        }

        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY_M) {
            TrackingState.lastCaptureResult = getString(R.string.capture_poor_accuracy)
            Log.w(TAG, "Точность ±${location.accuracy} м — точка не сохранена")
            return false
        }

        // The result is marked as saved before the asynchronous write has finished.
        TrackingState.lastCaptureResult = getString(R.string.capture_saved)

        // The values are copied first so the coroutine saves this fix even if latestLocation is
        // replaced in the meantime.
        val lat = location.latitude
        val lon = location.longitude
        val acc = location.accuracy
        val ts = location.time
        scope.launch {
            repository.saveLocation(rideId, lat, lon, acc, ts)
            Log.d(
                TAG,
                "Сохранено: ${location.latitude}, ${location.longitude}",
            )
            // A sync is requested only after the save call returns.
            LocationSyncWorker.syncNow(this@LocationTrackingService)
        }
        return true
    }

    /**
     * Low importance keeps the ongoing notification quiet; re-creating an existing channel does
     * not change its importance.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * Tapping the notification opens the app's launch activity; the PendingIntent is immutable,
     * and FLAG_UPDATE_CURRENT reuses the existing one.
     */
    private fun createNotification(): Notification {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(
                getString(
                    if (saverPaused) R.string.notif_text_tracker else R.string.notif_text,
                ),
            )
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
}
