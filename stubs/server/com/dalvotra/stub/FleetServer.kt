package com.dalvotra.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A stand-in for the fleet server that the app talks to (ApiService and StaffApi on one base
 * URL). It is no part of the app: the tests and the start example run it on loopback and point
 * RetrofitClient.setBaseUrl at [start]'s URL.
 *
 * Every answer comes from in-memory state that the app's calls change. The operator's side of
 * the real system (dispatchers, the warehouse office) is a few plain methods on this object
 * ("the operator's side" below), not an HTTP API. Files the app uploads are PUT to this server
 * itself under `files/` and can be fetched back from there. The routes are in the Fleet*Routes
 * files beside this one.
 */
class FleetServer {

    internal val gson: Gson = GsonBuilder().serializeNulls().create()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val routes = mutableListOf<Route>()

    /** Root of this server, e.g. `http://127.0.0.1:40123/`; the API lives under `api/`. */
    var root = ""
        private set

    /** Files PUT to `files/{key}`, by key. */
    val files = HashMap<String, ByteArray>()
    internal val fileTypes = HashMap<String, String>()

    /** False makes the upload-slot calls answer 503, as a storage outage would. */
    var storageUp = true

    private var nextId = 1

    // ── state: drivers and their work ───────────────────────────────

    val drivers = LinkedHashMap<Int, Driver>()
    /** Join codes the server accepts; while any is set, registration needs one (sending an open one again doesn't). */
    val joinCodes = mutableSetOf<String>()
    internal var joinCodeMisses = 0
    var dispatcher: Map<String, Any?> =
        mapOf("phone" to "+998712000000", "telegram" to "fleet_dispatch", "telegram_url" to null)
    val vehicles = mutableListOf<Vehicle>()
    val tripRoutes = mutableListOf<TripRoute>()
    var stopMediaLimits: Map<String, Any?> =
        mapOf("enabled" to true, "photos" to 5, "videos" to 2, "video_sec" to 30, "audio" to true)
    var captureIntervalMin = 15
    var zoneLock = false
    /** `{id, name, kind, shape, points, radius_m}` rows sent with the current trip. */
    var zones: List<Map<String, Any?>> = emptyList()
    var failReasons: List<Map<String, Any?>> = listOf(
        mapOf("code" to "absent", "label" to "Client absent"),
        mapOf("code" to "refused", "label" to "Client refused"),
        mapOf("code" to "wrong_address", "label" to "Wrong address"),
    )
    var proofRules: Map<String, Any?> =
        mapOf("photo_required" to true, "min_photos" to 1, "max_photos" to 5, "signature" to "optional", "storage" to true)
    val rides = mutableListOf<Ride>()
    var latestApp: AppBuild? = null

    // ── state: staff ────────────────────────────────────────────────

    val staffUsers = mutableListOf<StaffUser>()
    val staffDevices = LinkedHashMap<String, StaffDevice>()
    /** Staff session tokens to logins. */
    val sessions = HashMap<String, String>()
    val warehouses = mutableListOf<Warehouse>()
    val trackers = mutableListOf<Tracker>()
    /** Every code sent to be accepted into a warehouse, in order. */
    val acceptedCodes = mutableListOf<String>()
    val feed = mutableListOf<FeedItem>()
    val rooms = mutableListOf<Chat>()
    val places = mutableListOf<Place>()
    val board = mutableListOf<BoardTruck>()
    /** Own trucks on the dashboard, their program among their fields. */
    val own = mutableListOf<BoardTruck>()
    /** False drops the dest/… removal routes (404 without a code), as an older server would. */
    var destRoutes = true
    /** Route-board slots: `{id, kind, name}`. */
    var slots: List<Map<String, Any?>> = emptyList()

    internal fun newId(): Int = synchronized(this) { nextId++ }

    init {
        serveDrivers()
        serveTrips()
        serveDelivery()
        serveDriverChat()
        serveStaff()
        serveStaffChats()
    }

    /** Starts listening on a free loopback port; returns the API base URL ending in "/". */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { exchange -> serve(exchange) }
        val executor = Executors.newCachedThreadPool()
        server.executor = executor
        server.start()
        http = server
        pool = executor
        root = "http://127.0.0.1:${server.address.port}/"
        return root + "api/"
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
        pool = null
    }

    // ── the operator's side: plain calls for the tests and the start example ──

    fun addJoinCode(code: String) = synchronized(this) { joinCodes += code }

    fun driver(id: Int): Driver = synchronized(this) { drivers.getValue(id) }

    /** The driver registered last from [deviceId]. */
    fun driverOfDevice(deviceId: String): Driver? = synchronized(this) { drivers.values.lastOrNull { it.deviceId == deviceId } }

    fun approveDriver(id: Int, line: String = "trips") = synchronized(this) {
        driver(id).apply { status = "approved"; this.line = line; rejectionReason = null; statusReason = null }
    }

    fun rejectDriver(id: Int, reason: String) = synchronized(this) {
        driver(id).apply { status = "rejected"; rejectionReason = reason }
    }

    /** Takes the driver's access away: working calls answer 403 "dismissed" with [reason]. */
    fun dismissDriver(id: Int, reason: String) = synchronized(this) {
        driver(id).apply { status = "dismissed"; statusReason = reason; chat?.open = false }
    }

    /** Forgets the driver's device token, so the device gets 401 until it rebinds. */
    fun revokeToken(id: Int) = synchronized(this) { driver(id).token = "" }

    fun assignVehicle(driverId: Int, plate: String, model: String? = null): Vehicle = synchronized(this) {
        val vehicle = vehicles.firstOrNull { it.plate == plate } ?: Vehicle(newId(), plate, model).also { vehicles += it }
        driver(driverId).vehicle = vehicle
        vehicle
    }

    fun addTripRoute(name: String, origin: String, destination: String, loaded: Boolean = true): TripRoute =
        synchronized(this) { TripRoute(newId(), name, origin, destination, loaded).also { tripRoutes += it } }

    fun trip(id: Int): Trip = synchronized(this) { drivers.values.flatMap { it.trips }.first { it.id == id } }

    /** A trip the dispatcher sets up: loaded and confirmed, ready to start. */
    fun assignTrip(driverId: Int, routeId: Int? = null, destination: String? = null): Trip = synchronized(this) {
        newTrip(driver(driverId)).apply {
            stage = "loading_confirmed"
            loadState = "loaded"
            loadingConfirmedAt = now()
            this.routeId = routeId
            routeName = tripRoutes.firstOrNull { it.id == routeId }?.name
            destinationText = destination ?: tripRoutes.firstOrNull { it.id == routeId }?.destinationName
        }
    }

    fun confirmLoading(tripId: Int) = synchronized(this) {
        trip(tripId).apply { stage = "loading_confirmed"; loadingConfirmedAt = now() }
    }

    fun rejectLoading(tripId: Int, reason: String) = synchronized(this) {
        trip(tripId).apply { stage = "loading_rejected"; loadingRejectReason = reason }
    }

    fun issueMoney(tripId: Int, amount: String, currency: String) = synchronized(this) {
        trip(tripId).apply { moneyIssuedAt = now(); moneyAmount = amount; moneyCurrency = currency }
    }

    fun cancelTrip(tripId: Int) = synchronized(this) { trip(tripId).apply { stage = "cancelled" } }

    /** A delivery route with one stop per client name, each of [pieces] pieces, sent to the driver. */
    fun assignRoute(driverId: Int, vararg clients: String, pieces: Int = 1): DeliveryRoute = synchronized(this) {
        val stops = clients.mapIndexed { i, client ->
            DeliveryStop(newId(), i + 1, client, "Address ${i + 1}", pieces, 41.3 + i * 0.01, 69.24)
        }
        val d = driver(driverId)
        DeliveryRoute(newId(), stops).also {
            it.routeDate = now().take(10)
            it.plate = d.vehicle?.plate
            d.route = it
            d.routes += it
        }
    }

    fun openDriverChat(driverId: Int): Chat = synchronized(this) { openChat(driver(driverId)) }

    fun closeDriverChat(driverId: Int) = synchronized(this) { driver(driverId).chat?.open = false }

    /** A dispatcher's message to the driver; opens the chat if needed. */
    fun writeToDriver(driverId: Int, text: String, login: String = "dispatcher"): Message = synchronized(this) {
        write(openChat(driver(driverId)), login, staffUsers.firstOrNull { it.login == login }?.fullName ?: login, text)
    }

    fun addRoom(title: String): Chat = synchronized(this) { Chat(newId(), title).also { rooms += it } }

    fun writeInRoom(roomId: Int, login: String, text: String): Message = synchronized(this) {
        write(rooms.first { it.id == roomId }, login, staffUsers.firstOrNull { it.login == login }?.fullName ?: login, text)
    }

    /** Publishes a build: app/latest offers it, its file is served from this server. */
    fun publishApp(versionCode: Int, versionName: String, apk: ByteArray, notes: String? = null, mandatory: Boolean = false): AppBuild =
        synchronized(this) {
            val key = "app-$versionCode.apk"
            files[key] = apk
            fileTypes[key] = "application/vnd.android.package-archive"
            AppBuild(versionCode, versionName, notes, mandatory, key).also { latestApp = it }
        }

    fun addStaffUser(login: String, password: String, fullName: String, roleName: String = "operator", vararg warehouseIds: Int): StaffUser =
        synchronized(this) {
            StaffUser(newId(), login, password, fullName, roleName).also {
                it.warehouses = warehouseIds.toList()
                staffUsers += it
            }
        }

    /** Lets a tablet log in; an unknown key is recorded as approved beforehand. */
    fun approveDevice(key: String) = synchronized(this) {
        staffDevices.getOrPut(key) { StaffDevice(key, null, null) }.status = "approved"
    }

    fun blockDevice(key: String) = synchronized(this) {
        staffDevices.getOrPut(key) { StaffDevice(key, null, null) }.status = "blocked"
    }

    fun addWarehouse(name: String, kind: String? = null): Warehouse =
        synchronized(this) { Warehouse(newId(), name, kind).also { warehouses += it } }

    /** A tracker, in [warehouseId] or on the truck [plate] (standing at [destKind] when given). */
    fun addTracker(imei: String, warehouseId: Int? = null, plate: String? = null, destKind: String? = null): Tracker =
        synchronized(this) {
            Tracker(newId().toLong(), imei).also { t ->
                t.warehouseId = warehouseId
                t.lastComAt = now()
                t.power = 80
                t.vehicle = plate?.let { p -> vehicles.firstOrNull { it.plate == p } ?: Vehicle(newId(), p).also { vehicles += it } }
                t.destKind = destKind
                t.since = destKind?.let { now() }
                trackers += t
            }
        }

    fun feedEvent(kind: String, html: String, plate: String? = null, zoneName: String? = null): FeedItem =
        synchronized(this) { FeedItem("f${newId()}", kind, now(), plate, zoneName, html).also { feed += it } }

    /** A truck on the dashboard with DTO [fields] (load, stage, km_ulc, …). */
    fun boardTruck(plate: String, slot: String? = null, warehouse: String? = null, mono: Boolean = false, fields: Map<String, Any?> = emptyMap()): BoardTruck =
        synchronized(this) {
            BoardTruck(plate, fields).also {
                it.slot = slot
                it.warehouse = warehouse
                it.mono = mono
                board += it
            }
        }

    /** An own truck: back from Ulugchat under [program] (cargo, mono, wait), or another mono truck when null. */
    fun ownTruck(plate: String, program: String? = null, fields: Map<String, Any?> = emptyMap()): BoardTruck =
        synchronized(this) { BoardTruck(plate, fields + ("program" to program)).also { own += it } }

    fun addPlace(lat: Double, lon: Double, address: String) = synchronized(this) { places += Place(lat, lon, address) }

    // ── HTTP plumbing ───────────────────────────────────────────────

    internal class Route(val method: String, val segments: List<String>, val handler: (Call) -> Reply)

    /** One request: path parameters, query, headers and the raw body. */
    inner class Call(
        val method: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        private val exchange: HttpExchange,
        val bytes: ByteArray,
    ) {
        val json: Map<String, Any?> by lazy {
            val type = object : TypeToken<Map<String, Any?>>() {}.type
            runCatching { gson.fromJson<Map<String, Any?>>(String(bytes), type) }.getOrNull() ?: emptyMap()
        }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        fun bearer(): String? = header("Authorization")?.removePrefix("Bearer ")?.trim()

        /** The first of [keys] present in the JSON body. */
        fun value(vararg keys: String): Any? = keys.firstNotNullOfOrNull { json[it] }

        fun text(vararg keys: String): String? = value(*keys)?.let { if (it is Number) number(it) else it.toString() }

        fun int(vararg keys: String): Int? = (value(*keys) as? Number)?.toInt()

        fun long(vararg keys: String): Long? = (value(*keys) as? Number)?.toLong()

        fun double(vararg keys: String): Double? = (value(*keys) as? Number)?.toDouble()

        fun bool(vararg keys: String): Boolean? = value(*keys) as? Boolean

        fun param(name: String): String = params.getValue(name)

        fun id(name: String = "id"): Long? = params[name]?.toLongOrNull()

        private fun number(n: Number): String =
            if (n.toDouble() == Math.floor(n.toDouble())) n.toLong().toString() else n.toString()
    }

    /** An answer: a JSON body, or raw bytes of [type]. */
    class Reply(val status: Int, val body: Any?, val bytes: ByteArray? = null, val type: String = "application/json")

    internal fun on(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, pattern.split('/'), handler)
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestURI.rawPath.trim('/')
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { pair ->
                    val (k, v) = (pair.split('=', limit = 2) + "").take(2)
                    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                }
            val bytes = exchange.requestBody.readBytes()
            val method = exchange.requestMethod
            synchronized(this) {
                when {
                    raw.startsWith("files/") -> file(method, raw.removePrefix("files/"), exchange, bytes)
                    raw.startsWith("api/") -> dispatch(method, raw.removePrefix("api/"), query, exchange, bytes)
                    else -> fail(404, "not found")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fail(500, e.toString())
        }
        val out = reply.bytes ?: gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (out.isEmpty()) -1 else out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun dispatch(
        method: String, path: String, query: Map<String, String>, exchange: HttpExchange, bytes: ByteArray,
    ): Reply {
        val segments = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
        var pathFound = false
        for (route in routes) {
            if (route.segments.size != segments.size) continue
            val params = HashMap<String, String>()
            val match = route.segments.indices.all { i ->
                val s = route.segments[i]
                if (s.startsWith("{")) {
                    params[s.trim('{', '}')] = segments[i]; true
                } else s == segments[i]
            }
            if (!match) continue
            pathFound = true
            if (route.method != method) continue
            return route.handler(Call(method, params, query, exchange, bytes))
        }
        return fail(if (pathFound) 405 else 404, "no route $method $path")
    }

    /** Uploads land here by PUT; GET serves them back (chat media, app builds). */
    private fun file(method: String, key: String, exchange: HttpExchange, bytes: ByteArray): Reply {
        if (method == "PUT") {
            files[key] = bytes
            fileTypes[key] = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
            return Reply(200, null, ByteArray(0))
        }
        val data = files[key] ?: return fail(404, "no file")
        return Reply(200, null, data, fileTypes[key] ?: "application/octet-stream")
    }

    // ── helpers shared by the route files ───────────────────────────

    /** A fresh upload key and its URL on this server. */
    internal fun uploadUrl(key: String): String = root + "files/" + key

    internal fun ok(body: Map<String, Any?>): Reply = Reply(200, mapOf("success" to true) + body)

    /** An error body in the app's convention: `{success:false, error, code, ...}`. */
    internal fun fail(status: Int, error: String, code: String? = null, extra: Map<String, Any?> = emptyMap()): Reply =
        Reply(status, mapOf("success" to false, "error" to error, "code" to code) + extra)

    /** Hands the call's non-blank value of [keys] to [keep]; 400 without one. */
    internal fun store(call: Call, vararg keys: String, keep: (String) -> Unit): Reply {
        val value = call.text(*keys)
        if (value.isNullOrBlank()) return fail(400, "${keys.first()} missing")
        keep(value)
        return ok(emptyMap())
    }

    internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
