package com.dalvotra.stub

import com.dalvotra.stub.FleetServer.Call
import com.dalvotra.stub.FleetServer.Reply

// Fleet server stand-in: the driver registry, device, app and location endpoints of ApiService.

internal val DRIVER_DOCUMENT_KINDS =
    setOf("passport_main", "cn_id_front", "license_front", "cn_id_back", "license_back", "selfie")

internal fun FleetServer.driverOf(call: Call): Driver? =
    call.bearer()?.let { token -> drivers.values.firstOrNull { it.token == token } }

/**
 * Runs [block] for the driver whose device token the call carries: 401 without a known token,
 * and, for [working] calls, 403 with code "dismissed" once the driver was dismissed.
 */
internal fun FleetServer.asDriver(call: Call, working: Boolean = true, block: (Driver) -> Reply): Reply {
    val driver = driverOf(call) ?: return fail(401, "device token unknown", "token_invalid")
    if (working && driver.status == "dismissed") {
        return fail(403, "driver dismissed", "dismissed", mapOf("reason" to driver.statusReason))
    }
    return block(driver)
}

internal fun driverJson(d: Driver): Map<String, Any?> = mapOf(
    "id" to d.id, "status" to d.status, "surname" to d.surname, "given_names" to d.givenNames,
    "rejection_reason" to d.rejectionReason, "status_reason" to d.statusReason,
    "assigned_plate" to d.vehicle?.plate, "line" to d.line, "delete_requested_at" to d.deleteRequestedAt,
)

internal fun FleetServer.driverEnvelope(d: Driver, token: String? = null): Reply =
    ok(mapOf("driver" to driverJson(d), "dispatcher" to dispatcher, "device_token" to token))

/** `{country, phone}` rows from the app's phone list. */
private fun phoneRows(list: Any?): List<Map<String, Any?>>? =
    (list as? List<*>)?.map { row ->
        val m = row as? Map<*, *> ?: emptyMap<String, Any?>()
        mapOf("country" to m["country"]?.toString(), "phone" to (m["phone"] ?: m["number"])?.toString())
    }

private fun rideJson(r: Ride): Map<String, Any?> = mapOf(
    "id" to r.id, "device_id" to r.deviceId, "driver_name" to r.driverName, "start_time" to r.startTime,
    "end_time" to r.endTime, "start_location" to r.startLocation, "end_location" to r.endLocation,
    "status" to r.status,
)

internal fun FleetServer.serveDrivers() {
    on("GET", "drivers/join-code") { ok(mapOf("required" to joinCodes.isNotEmpty())) }

    on("POST", "drivers/join-code/check") { call ->
        val code = call.text("code")?.trim().orEmpty()
        when {
            joinCodeMisses >= 5 -> fail(429, "too many attempts", "too_many")
            code in joinCodes -> {
                joinCodeMisses = 0
                ok(mapOf("required" to true))
            }
            else -> {
                joinCodeMisses++
                fail(403, "unknown join code", "bad_code")
            }
        }
    }

    on("POST", "drivers/register") { call ->
        val deviceId = call.text("device_id")
        val surname = call.text("surname")
        val givenNames = call.text("given_names")
        val open = setOf("pending", "rejected")
        // The phone holding an open application's token sends it again without a join code.
        val own = driverOf(call)?.takeIf { it.status in open }
        when {
            deviceId.isNullOrBlank() || surname.isNullOrBlank() || givenNames.isNullOrBlank() ||
                call.text("doc_kind").isNullOrBlank() -> fail(400, "incomplete registration", "invalid")
            own == null && joinCodes.isNotEmpty() && call.text("join_code") !in joinCodes ->
                fail(403, "join code required", "join_code")
            else -> {
                // A device registering again while its application is open re-sends the same one.
                val driver = own ?: drivers.values.firstOrNull {
                    it.deviceId == deviceId && it.status in open
                } ?: newId().let { id ->
                    // A login code as the dispatcher gives it: digit groups the rebind field takes.
                    Driver(id, deviceId, "", "%04d-%04d".format(1000 + id / 10_000, id % 10_000))
                }.also { drivers[it.id] = it }
                driver.token = "dev-" + java.util.UUID.randomUUID()
                driver.status = "pending"
                driver.rejectionReason = null
                driver.surname = surname
                driver.givenNames = givenNames
                driver.language = call.text("language")
                driver.registration = call.json
                driver.phones = phoneRows(call.value("phones")).orEmpty()
                @Suppress("UNCHECKED_CAST")
                driver.device = call.value("device", "device_status") as? Map<String, Any?>
                driverEnvelope(driver, driver.token)
            }
        }
    }

    on("GET", "drivers/me/status") { call ->
        asDriver(call, working = false) { d ->
            d.statusChecks += call.query["via"] ?: "screen"
            driverEnvelope(d)
        }
    }

    on("GET", "drivers/status/{device_id}") { call ->
        val d = drivers.values.lastOrNull { it.deviceId == call.param("device_id") }
        if (d == null) fail(404, "unknown device") else {
            d.statusChecks += call.query["via"] ?: "screen"
            driverEnvelope(d)
        }
    }

    on("POST", "drivers/rebind") { call ->
        val code = call.text("login_code")?.trim().orEmpty()
        val d = drivers.values.firstOrNull { it.loginCode.equals(code, ignoreCase = true) }
        when {
            d == null -> fail(404, "unknown login code", "bad_login_code")
            d.status == "dismissed" -> fail(403, "driver dismissed", "dismissed", mapOf("reason" to d.statusReason))
            else -> {
                d.deviceId = call.text("device_id") ?: d.deviceId
                d.token = "dev-" + java.util.UUID.randomUUID()
                @Suppress("UNCHECKED_CAST")
                (call.value("status") as? Map<String, Any?>)?.let { d.device = it }
                driverEnvelope(d, d.token)
            }
        }
    }

    on("PUT", "drivers/me/phones") { call ->
        asDriver(call) { d ->
            val rows = phoneRows(call.value("phones"))
            val bad = rows?.firstOrNull { row -> (row["phone"] as? String)?.count { it.isDigit() } ?: 0 < 7 }
            when {
                rows == null -> fail(400, "phones missing")
                bad != null -> fail(400, "bad phone number ${bad["phone"]}", "bad_phone")
                else -> {
                    d.phones = rows
                    ok(mapOf("phones" to rows))
                }
            }
        }
    }

    on("PUT", "drivers/me/language") { call ->
        asDriver(call, working = false) { d -> store(call, "language") { d.language = it } }
    }

    on("POST", "devices/status") { call ->
        asDriver(call) { d ->
            d.device = call.json
            ok(emptyMap())
        }
    }

    on("POST", "devices/push-token") { call ->
        asDriver(call, working = false) { d -> store(call, "token") { d.pushToken = it } }
    }

    on("POST", "drivers/{driver_id}/documents") { call ->
        asDriver(call) { d ->
            val kind = call.query["kind"].orEmpty()
            when {
                call.param("driver_id") != d.id.toString() -> fail(403, "not your registration", "forbidden")
                kind !in DRIVER_DOCUMENT_KINDS -> fail(400, "unknown document kind", "bad_kind")
                call.bytes.isEmpty() -> fail(400, "empty file", "bad_size")
                else -> {
                    val doc = Document(newId(), kind, sha256(call.bytes), call.query["captured_at"]?.toLongOrNull(), call.bytes)
                    d.documents.removeAll { it.kind == kind }
                    d.documents += doc
                    ok(mapOf("document" to mapOf("id" to doc.id, "kind" to doc.kind, "sha256" to doc.sha256)))
                }
            }
        }
    }

    on("POST", "drivers/me/delete-request") { call ->
        asDriver(call, working = false) { d ->
            if (d.deleteRequestedAt == null) d.deleteRequestedAt = now()
            ok(mapOf("delete_requested_at" to d.deleteRequestedAt))
        }
    }

    on("DELETE", "drivers/me/delete-request") { call ->
        asDriver(call, working = false) { d ->
            d.deleteRequestedAt = null
            ok(mapOf("delete_requested_at" to null))
        }
    }

    on("GET", "app/contacts") { ok(mapOf("dispatcher" to dispatcher)) }

    on("GET", "app/latest") {
        val build = latestApp
        Reply(200, mapOf(
            "available" to (build != null), "version_code" to build?.versionCode,
            "version_name" to build?.versionName, "notes" to build?.notes, "mandatory" to build?.mandatory,
            "size" to build?.let { files[it.key]?.size?.toLong() }, "url" to build?.let { uploadUrl(it.key) },
            "quiet" to false,
        ))
    }

    on("POST", "locations/batch") { call ->
        asDriver(call) { d ->
            var saved = 0
            var duplicates = 0
            var rejected = 0
            for (row in call.value("locations") as? List<*> ?: emptyList<Any?>()) {
                val m = row as? Map<*, *> ?: emptyMap<String, Any?>()
                val lat = (m["latitude"] ?: m["lat"]) as? Number
                val lon = (m["longitude"] ?: m["lng"]) as? Number
                val clientId = m["client_id"]?.toString()
                when {
                    lat == null || lon == null || Math.abs(lat.toDouble()) > 90 || Math.abs(lon.toDouble()) > 180 ->
                        rejected++
                    clientId != null && d.points.any { it.clientId == clientId } -> duplicates++
                    else -> {
                        d.points += Point(lat.toDouble(), lon.toDouble(), (m["accuracy"] as? Number)?.toDouble(),
                            (m["timestamp"] as? Number)?.toLong(), clientId)
                        saved++
                    }
                }
            }
            val ride = rides.lastOrNull { it.deviceId == call.text("device_id") && it.status == "active" }
            ok(mapOf("saved_count" to saved, "duplicate_count" to duplicates, "rejected_count" to rejected,
                "ride_id" to ride?.id))
        }
    }

    on("POST", "rides/start") { call ->
        val deviceId = call.text("device_id", "deviceId")
        if (deviceId.isNullOrBlank()) fail(400, "device_id missing") else {
            val ride = Ride(newId(), deviceId, call.text("driver_name", "driverName").orEmpty(),
                call.text("start_location", "startLocation").orEmpty())
            rides += ride
            ok(mapOf("ride" to rideJson(ride)))
        }
    }

    on("POST", "rides/{ride_id}/end") { call ->
        val ride = rides.firstOrNull { it.id.toLong() == call.id("ride_id") }
        when {
            ride == null -> fail(404, "unknown ride")
            ride.status != "active" -> fail(409, "ride already ended")
            else -> {
                ride.status = "completed"
                ride.endTime = now()
                ride.endLocation = call.text("end_location").orEmpty()
                ok(mapOf("ride" to rideJson(ride)))
            }
        }
    }

    on("GET", "rides/{ride_id}") { call ->
        rides.firstOrNull { it.id.toLong() == call.id("ride_id") }
            ?.let { ok(mapOf("ride" to rideJson(it))) } ?: fail(404, "unknown ride")
    }

    on("GET", "rides/active/{device_id}") { call ->
        rides.lastOrNull { it.deviceId == call.param("device_id") && it.status == "active" }
            ?.let { ok(mapOf("ride" to rideJson(it))) } ?: fail(404, "no active ride")
    }

    on("POST", "reports/checkpoints") { call ->
        val ride = rides.firstOrNull { it.id == call.int("ride_id") }
        if (ride == null) fail(404, "unknown ride") else {
            ride.checkpoints += call.json
            ok(emptyMap())
        }
    }
}
