package com.dalvotra.stub

// The in-memory records of the fleet server stand-in (see FleetServer). Only what the app's calls
// read or change is kept.

class Driver(val id: Int, var deviceId: String, var token: String, val loginCode: String) {
    var status = "pending"
    var surname = ""
    var givenNames = ""
    var language: String? = null
    /** The register body as the app sent it. */
    var registration: Map<String, Any?> = emptyMap()
    /** `{country, phone}` rows. */
    var phones: List<Map<String, Any?>> = emptyList()
    var rejectionReason: String? = null
    var statusReason: String? = null
    var line = "trips"
    var deleteRequestedAt: String? = null
    var vehicle: Vehicle? = null
    val documents = mutableListOf<Document>()
    var device: Map<String, Any?>? = null
    var pushToken: String? = null
    /** The `via` of every status check, oldest first. */
    val statusChecks = mutableListOf<String>()
    var trip: Trip? = null
    val trips = mutableListOf<Trip>()
    var route: DeliveryRoute? = null
    val routes = mutableListOf<DeliveryRoute>()
    var chat: Chat? = null
    val points = mutableListOf<Point>()

    val name: String get() = "$surname $givenNames".trim()
}

class Vehicle(val id: Int, var plate: String, var model: String? = null) {
    var ownership: String? = null
    var lastTripAt: String? = null
}

class Document(val id: Int, val kind: String, val sha256: String, val capturedAt: Long?, val bytes: ByteArray)

class Trip(val id: Int, val driverId: Int) {
    var stage = "loading_reported"
    var routeId: Int? = null
    var routeName: String? = null
    var destinationText: String? = null
    var loadingRejectReason: String? = null
    var loadingConfirmedAt: String? = null
    var moneyIssuedAt: String? = null
    var moneyAmount: String? = null
    var moneyCurrency: String? = null
    val documents = mutableListOf<Document>()
    var loadState: String? = null
    var emptyStartedAt: String? = null
    var emptyRouteId: Int? = null
    var emptyRouteName: String? = null
    var emptyDestinationText: String? = null
    /** Every action the app posted: `{action, occurred_at, latitude, longitude, zone_override, client}`. */
    val events = mutableListOf<Map<String, Any?>>()
    val stops = mutableListOf<Stop>()

    val open: Boolean get() = stage != "completed" && stage != "cancelled"
}

class TripRoute(
    val id: Int, val name: String, val originName: String, val destinationName: String,
    val loaded: Boolean = true,
    val originLat: Double? = null, val originLon: Double? = null,
    val destLat: Double? = null, val destLon: Double? = null,
)

class Stop(val id: Int, val body: Map<String, Any?>) {
    val media = mutableListOf<Upload>()
}

/** An upload slot: stop media, a delivery proof or a chat attachment. Done once its file came and the app said so. */
class Upload(
    val id: Int, val kind: String, val size: Long, val clientId: String?, val key: String,
    val durationS: Int? = null, val mime: String? = null, val purpose: String? = null,
) {
    var status = "pending"
}

class DeliveryRoute(val id: Int, val stops: List<DeliveryStop>) {
    var status = "sent"
    var routeDate: String? = null
    var plate: String? = null
    var model: String? = null
    var depotName: String? = null
    var depotLat: Double? = null
    var depotLon: Double? = null
    var plannedKm: Double? = null
    var startedAt: String? = null
    var finishedAt: String? = null
}

class DeliveryStop(
    val id: Int, val seq: Int, val clientName: String, val address: String,
    var pieces: Int = 1, val latitude: Double? = null, val longitude: Double? = null,
) {
    var number: String? = null
    var clientPhone: String? = null
    var city: String? = null
    var weightKg = 0.0
    var volumeM3 = 0.0
    var winFrom = 480
    var winTo = 1200
    var status = "assigned"
    var piecesDelivered: Int? = null
    var recipientName: String? = null
    var failReason: String? = null
    var note: String? = null
    var arrivedAt: String? = null
    val proofs = mutableListOf<Upload>()
}

class Point(val latitude: Double, val longitude: Double, val accuracy: Double?, val timestamp: Long?, val clientId: String?)

class Ride(val id: Int, val deviceId: String, val driverName: String, val startLocation: String) {
    val startTime: String = java.time.Instant.now().toString()
    var endTime: String? = null
    var endLocation = ""
    var status = "active"
    val checkpoints = mutableListOf<Map<String, Any?>>()
}

/** A chat: a driver's chat with the dispatchers, or a staff room. */
class Chat(val id: Int, var title: String) {
    var open = true
    var media = true
    val messages = mutableListOf<Message>()
    /** Last read message id by reader key (a staff login, or "driver"). */
    val read = HashMap<String, Long>()
    val uploads = mutableListOf<Upload>()
}

class Message(
    val id: Long, val login: String, val author: String, val kind: String, val text: String?,
    val clientId: String?, val at: String,
) {
    var durationS: Int? = null
    var key: String? = null
}

class StaffUser(val id: Int, val login: String, var password: String, var fullName: String, var roleName: String) {
    var lang: String? = null
    var warehouses: List<Int> = emptyList()
    var pushToken: String? = null
    var seenAt: String? = null
    var failures = 0
    var lockedUntil: Long = 0
    /** The destinations whose trackers this user removes, sent as dest_kinds on the home screen. */
    var destKinds = listOf("ulugchat", "tashkent")
    /** The rights sent as `can` on the home screen; all but mono_only by default. */
    var can: Map<String, Boolean> = listOf(
        "trackers", "power", "power_any", "notifications", "dashboard", "route_board", "mono", "chat", "driver_chat",
        "bind", "unbind",
    ).associateWith { true } + ("mono_only" to false)
}

/** A staff tablet, known by its device key. */
class StaffDevice(val key: String, var name: String?, var platform: String?) {
    var status = "pending"
    var appVersion: String? = null
}

class Warehouse(val id: Int, val name: String, val kind: String? = null)

class Tracker(val id: Long, val imei: String) {
    var sn = ""
    var provider: String? = null
    var warehouseId: Int? = null
    var vehicle: Vehicle? = null
    var state: String? = null
    var power: Int? = null
    var lastComAt: String? = null
    var positionAt: String? = null
    var inTrip = false
    var crewSize = 1
    var powerCmd: String? = null
    var powerCmdAt: String? = null
    var canOff = false
    var linkedBy: Map<String, Any?>? = null
    /** The destination ("ulugchat", "tashkent") where its truck stands, or null. */
    var destKind: String? = null
    var since: String? = null
}

class FeedItem(val key: String, val kind: String, val at: String, val plate: String?, val zoneName: String?, val html: String)

/** A truck on the dashboard, as the tracking side reports it. */
class BoardTruck(val plate: String, val fields: Map<String, Any?>) {
    /** Route-board slot id, "off" for off the route, or null when not on the board. */
    var slot: String? = null
    /** Warehouse row on the China lane (to_ulc), or null. */
    var warehouse: String? = null
    var mono = false
}

class Place(val lat: Double, val lon: Double, val address: String)

class AppBuild(val versionCode: Int, val versionName: String, val notes: String?, val mandatory: Boolean, val key: String)
