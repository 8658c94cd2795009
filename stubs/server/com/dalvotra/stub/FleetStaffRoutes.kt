package com.dalvotra.stub

import com.dalvotra.stub.FleetServer.Call
import com.dalvotra.stub.FleetServer.Reply
import java.time.Instant
import java.time.temporal.ChronoUnit

// Fleet server stand-in: the staff endpoints of StaffApi (admin/…) but for the chats.

internal const val LOGIN_ATTEMPTS = 5
internal const val LOGIN_LOCK_MS = 15 * 60_000L

/** Runs [block] for the staff user of the call's session token; 401 without one. */
internal fun FleetServer.asStaff(call: Call, block: (StaffUser) -> Reply): Reply {
    val login = call.bearer()?.let { sessions[it] } ?: return fail(401, "signed out")
    return block(staffUsers.first { it.login == login })
}

private fun digits(code: String?): String = code.orEmpty().filter { it in '0'..'9' }

private fun luhn(d: String): Boolean = d.reversed().mapIndexed { i, c ->
    val n = (c - '0') * (if (i % 2 == 1) 2 else 1)
    if (n > 9) n - 9 else n
}.sum() % 10 == 0

private fun isImei(d: String) = d.length == 15 && luhn(d)

private fun plateOf(raw: String?): String = raw.orEmpty().uppercase().filter { it.isLetterOrDigit() }

/** A plate typed in the Cyrillic layout, its lookalike letters read as the Latin ones. */
private fun latinPlate(raw: String?): String =
    plateOf(raw).map { c -> "АВЕКМНОРСТУХ".indexOf(c).let { if (it < 0) c else "ABEKMHOPCTYX"[it] } }.joinToString("")

/** Trackers a scanned or typed code names: the same IMEI, or an IMEI ending with at least 5 of its digits. */
internal fun FleetServer.trackersFor(code: String?): List<Tracker> {
    val d = digits(code)
    if (d.length < 5) return trackers.filter { it.sn.isNotEmpty() && it.sn == code }
    return trackers.filter { it.imei == d || it.imei.endsWith(d) || d.endsWith(it.imei) || it.sn == code }
}

internal fun FleetServer.warehouseName(id: Int?): String? = warehouses.firstOrNull { it.id == id }?.name

private fun warehouseJson(w: Warehouse): Map<String, Any?> = mapOf("id" to w.id, "name" to w.name, "kind" to w.kind)

internal fun FleetServer.trackerJson(t: Tracker): Map<String, Any?> = mapOf(
    "id" to t.id, "imei" to t.imei, "sn" to t.sn, "provider" to t.provider, "warehouse" to warehouseName(t.warehouseId),
    "vehicle_id" to t.vehicle?.id?.toLong(), "plate" to t.vehicle?.plate, "state" to t.state, "power" to t.power,
    "last_com_at" to t.lastComAt, "position_at" to t.positionAt, "in_trip" to t.inTrip, "crew_size" to t.crewSize,
    "power_cmd" to t.powerCmd, "power_cmd_at" to t.powerCmdAt, "can_off" to t.canOff, "linked_by" to t.linkedBy,
)

private fun FleetServer.standingJson(t: Tracker): Map<String, Any?> = mapOf(
    "id" to t.id, "imei" to t.imei, "tail5" to t.imei.takeLast(5), "plate" to t.vehicle?.plate,
    "vehicle_id" to t.vehicle?.id?.toLong(), "since" to t.since, "warehouse_id" to t.warehouseId,
    "warehouse" to warehouseName(t.warehouseId), "dest_kind" to t.destKind,
)

/** No word from the tracker for six hours (or never). */
private fun silent(t: Tracker): Boolean =
    t.lastComAt?.let { Instant.parse(it).isBefore(Instant.now().minus(6, ChronoUnit.HOURS)) } ?: true

private val TRACKER_FILTERS: Map<String, (Tracker) -> Boolean> = mapOf(
    "free" to { t -> t.vehicle == null },
    "bound" to { t -> t.vehicle != null },
    "low_battery" to { t -> (t.power ?: 100) < 20 },
    "silent" to ::silent,
)

private fun FleetServer.unbindTracker(t: Tracker, user: StaffUser) {
    t.vehicle = null
    t.inTrip = false
    t.destKind = null
    t.since = null
    t.linkedBy = mapOf("kind" to "unbind", "name" to user.fullName, "at" to now())
}

private fun FleetServer.feedUnread(user: StaffUser): Int = feed.count { it.at > (user.seenAt ?: "") }

/** Board trucks as route-board lines or China-lane rows: their own fields plus the plate. */
private fun truckJson(b: BoardTruck): Map<String, Any?> = b.fields + ("plate" to b.plate)

private fun countsJson(list: List<BoardTruck>): Map<String, Any?> = mapOf(
    "loaded" to list.count { it.fields["load"] == "loaded" },
    "empty" to list.count { it.fields["load"] == "empty" },
    "unknown" to list.count { it.fields["load"] != "loaded" && it.fields["load"] != "empty" },
)

private fun laneJson(trucks: List<BoardTruck>): List<Map<String, Any?>> =
    trucks.filter { it.warehouse != null }.groupBy { it.warehouse }.map { (wh, list) ->
        mapOf(
            "wh" to wh, "city" to list.first().fields["city"], "total" to list.size,
            "transit" to list.count { it.fields["stage"] == "far" || it.fields["stage"] == "mid" },
            "near" to list.count { it.fields["stage"] == "near" }, "ulc" to list.count { it.fields["stage"] == "ulc" },
            "nosig" to list.count { it.fields["nosig"] != null }, "norm_days" to null, "list" to list.map(::truckJson),
        )
    }

internal fun FleetServer.serveStaff() {
    on("POST", "admin/login") { call ->
        val user = staffUsers.firstOrNull { it.login == call.text("login") }
        val nowMs = System.currentTimeMillis()
        val key = call.text("device_key")
        val device = key?.let { staffDevices[it] }
        when {
            user != null && user.lockedUntil > nowMs -> fail(429, "login locked", "login_locked",
                mapOf("retry_after" to ((user.lockedUntil - nowMs + 999) / 1000).toInt()))
            user == null || user.password != call.text("password") -> {
                if (user != null && ++user.failures >= LOGIN_ATTEMPTS) {
                    user.failures = 0
                    user.lockedUntil = nowMs + LOGIN_LOCK_MS
                }
                fail(401, "wrong login or password", "bad_credentials")
            }
            key.isNullOrBlank() -> fail(403, "this app needs a device key", "device_required")
            device == null -> {
                staffDevices[key] = StaffDevice(key, call.text("device_name"), call.text("device_platform"))
                    .also { it.appVersion = call.text("app_version") }
                fail(403, "device awaits approval", "device_pending")
            }
            device.status == "blocked" -> fail(403, "device blocked", "device_blocked")
            device.status != "approved" -> fail(403, "device awaits approval", "device_pending")
            else -> {
                user.failures = 0
                val token = "staff-" + java.util.UUID.randomUUID()
                sessions[token] = user.login
                ok(mapOf("token" to token, "user" to mapOf(
                    "id" to user.id, "full_name" to user.fullName, "role_name" to user.roleName, "lang" to user.lang)))
            }
        }
    }

    on("POST", "admin/logout") { call ->
        asStaff(call) {
            sessions.remove(call.bearer())
            ok(emptyMap())
        }
    }

    on("POST", "admin/users/me/push-token") { call ->
        asStaff(call) { user -> store(call, "token") { user.pushToken = it } }
    }

    on("PUT", "admin/users/me/lang") { call ->
        asStaff(call) { user -> store(call, "lang", "language") { user.lang = it } }
    }

    on("GET", "admin/operator/home") { call ->
        asStaff(call) { user ->
            val own = warehouses.filter { it.id in user.warehouses }
            val reader = user.login
            ok(mapOf(
                "user" to mapOf("id" to user.id, "full_name" to user.fullName, "role_name" to user.roleName,
                    "lang" to user.lang, "warehouses" to own.map(::warehouseJson)),
                "can" to user.can, "power_enabled" to (user.can["power"] == true), "unread" to feedUnread(user),
                "trackers" to mapOf("total" to trackers.size) + TRACKER_FILTERS.mapValues { (_, f) -> trackers.count(f) },
                "chat_unread" to rooms.sumOf { unread(it, reader) },
                "driver_chat_unread" to drivers.values.mapNotNull { it.chat }.sumOf { unread(it, reader) },
                "accept_warehouses" to own.map(::warehouseJson),
                "can_ulugchat_remove" to (user.can["unbind"] == true), "can_dest_remove" to (user.can["unbind"] == true),
                "dest_kinds" to user.destKinds,
            ))
        }
    }

    on("GET", "admin/dashboard") { call ->
        asStaff(call) {
            val onBoard = board.filter { it.slot != null }
            ok(mapOf("dashboard" to mapOf(
                "to_ulc" to laneJson(board.filter { !it.mono }),
                "route_board" to countsJson(onBoard) + mapOf(
                    "on_road" to onBoard.count { it.slot != "off" },
                    "slots" to slots.map { slot ->
                        val here = onBoard.filter { it.slot == slot["id"] }
                        slot + countsJson(here) + mapOf("zones" to emptyList<Any>(), "trucks" to here.map(::truckJson))
                    },
                    "off_route" to onBoard.filter { it.slot == "off" }.map(::truckJson),
                ),
                "to_ulc_mono" to laneJson(board.filter { it.mono }),
                "hired_mono_total" to board.count { it.mono }, "hired_all_total" to board.size,
                "own" to mapOf(
                    "from_ulc_by_program" to listOf("cargo", "mono", "wait")
                        .associateWith { p -> own.filter { it.fields["program"] == p }.map(::truckJson) },
                    "to_ulc_empty_total" to own.count { it.fields["load"] == "empty" && it.fields["dest"] == "ulc" },
                    "other_mono" to own.filter { it.fields["program"] == null }.map(::truckJson),
                ),
            )))
        }
    }

    on("GET", "admin/operator/place") { call ->
        asStaff(call) { user ->
            val lat = call.query["lat"]?.toDoubleOrNull() ?: 0.0
            val lon = call.query["lon"]?.toDoubleOrNull() ?: 0.0
            val place = places.filter { Math.abs(it.lat - lat) < 0.05 && Math.abs(it.lon - lon) < 0.05 }
                .minByOrNull { Math.abs(it.lat - lat) + Math.abs(it.lon - lon) }
            ok(mapOf("address" to place?.address, "lang" to user.lang))
        }
    }

    on("GET", "admin/operator/trackers") { call ->
        asStaff(call) {
            val q = call.query["q"]?.trim().orEmpty()
            val filter = TRACKER_FILTERS[call.query["filter"]] ?: { true }
            val found = trackers.filter(filter).filter { t ->
                q.isEmpty() || (digits(q).length >= 3 && t.imei.contains(digits(q))) ||
                    (t.vehicle?.plate?.contains(plateOf(q)) == true && plateOf(q).isNotEmpty())
            }
            ok(mapOf("more" to (found.size > 100), "trackers" to found.take(100).map { trackerJson(it) }))
        }
    }

    on("PUT", "admin/gps/trackers/{id}/crew") { call ->
        asStaff(call) {
            val tracker = trackers.firstOrNull { it.id == call.id() }
            val crew = call.int("crew_size") ?: 0
            when {
                tracker == null -> fail(404, "unknown tracker")
                crew !in 1..4 -> fail(400, "crew size out of range", "bad_crew")
                else -> {
                    tracker.crewSize = crew
                    ok(emptyMap())
                }
            }
        }
    }

    on("POST", "admin/gps/trackers/{id}/power") { call ->
        asStaff(call) { user ->
            val tracker = trackers.firstOrNull { it.id == call.id() }
            val state = call.text("state")
            when {
                tracker == null -> fail(404, "unknown tracker")
                user.can["power"] != true -> fail(403, "no power rights", "forbidden")
                state != "on" && state != "off" -> fail(400, "bad state")
                state == "off" && !tracker.canOff && user.can["power_any"] != true ->
                    fail(409, "this tracker may not be switched off", "cannot_off")
                else -> {
                    tracker.powerCmd = state
                    tracker.powerCmdAt = now()
                    ok(emptyMap())
                }
            }
        }
    }

    on("POST", "admin/operator/trackers/{id}/unbind") { call ->
        asStaff(call) { user ->
            val tracker = trackers.firstOrNull { it.id == call.id() }
            when {
                tracker == null -> fail(404, "unknown tracker")
                tracker.vehicle == null -> fail(409, "tracker is not on a vehicle", "not_bound")
                else -> {
                    unbindTracker(tracker, user)
                    ok(mapOf("tracker" to trackerJson(tracker)))
                }
            }
        }
    }

    on("GET", "admin/operator/trackers/lookup") { call ->
        asStaff(call) {
            val code = call.query["code"].orEmpty()
            val mode = call.query["mode"]
            val found = trackersFor(code)
            val t = found.singleOrNull()
            when {
                found.size > 1 -> fail(409, "several trackers match", "ambiguous", mapOf("candidates" to found.map {
                    mapOf("id" to it.id, "imei" to it.imei, "plate" to it.vehicle?.plate, "warehouse" to warehouseName(it.warehouseId))
                }))
                t == null -> ok(mapOf("found" to false, "tracker" to null, "code" to digits(code),
                    "can_create" to isImei(digits(code)), "ulugchat" to false, "dest_kind" to null))
                else -> ok(mapOf("found" to true, "tracker" to trackerJson(t), "code" to t.imei, "can_create" to false,
                    "ulugchat" to (t.vehicle != null && t.destKind != null && (mode != "ulugchat" || t.destKind == "ulugchat")),
                    "dest_kind" to t.destKind))
            }
        }
    }

    on("GET", "admin/operator/vehicles/suggest") { call ->
        asStaff(call) {
            val q = plateOf(call.query["q"])
            ok(mapOf("vehicles" to vehicles.filter { q.isNotEmpty() && it.plate.contains(q) }.take(10).map { v ->
                mapOf("id" to v.id.toLong(), "plate" to v.plate, "ownership" to v.ownership, "last_trip_at" to v.lastTripAt,
                    "tracker_imei" to trackers.firstOrNull { it.vehicle == v }?.imei)
            }))
        }
    }

    on("POST", "admin/operator/trackers/accept") { call ->
        asStaff(call) { user ->
            val warehouse = warehouses.firstOrNull { it.id == (call.int("warehouse_id") ?: user.warehouses.firstOrNull()) }
            if (warehouse == null) return@asStaff fail(400, "pick a warehouse", "warehouse_required")
            val results = (call.value("codes") as? List<*>).orEmpty().map { raw ->
                val code = raw.toString()
                acceptedCodes += code
                val d = digits(code)
                val found = if (d.length >= 8) trackers.filter { it.imei == d || it.imei.endsWith(d) || d.endsWith(it.imei) } else emptyList()
                val t = found.singleOrNull()
                val status = when {
                    d.length < 8 -> "bad_code"
                    found.size > 1 -> "ambiguous"
                    t == null && !isImei(d) -> "bad_code"
                    t == null -> "created"
                    t.vehicle != null -> "on_vehicle"
                    t.warehouseId == warehouse.id -> "already"
                    else -> "accepted"
                }
                val tracker = if (status == "created") Tracker(newId().toLong(), d).also { trackers += it } else t
                if (status == "created" || status == "accepted") {
                    tracker!!.warehouseId = warehouse.id
                    tracker.linkedBy = mapOf("kind" to "accept", "name" to user.fullName, "at" to now())
                }
                mapOf("code" to code, "imei" to tracker?.imei, "tracker_id" to tracker?.id, "status" to status)
            }
            ok(mapOf("warehouse" to warehouseJson(warehouse), "results" to results,
                "accepted" to results.count { it["status"] == "created" || it["status"] == "accepted" }))
        }
    }

    on("POST", "admin/operator/bind") { call ->
        asStaff(call) { user ->
            val plate = plateOf(call.text("plate"))
            val code = call.text("code")
            val byId = call.long("tracker_id")?.let { id -> trackers.firstOrNull { it.id == id } }
            val found = byId?.let { listOf(it) } ?: trackersFor(code)
            var vehicle = vehicles.firstOrNull { it.plate == plate }
            val force = call.bool("force") == true
            val tracker = found.singleOrNull()
            val other = trackers.firstOrNull { vehicle != null && it.vehicle == vehicle && it != tracker }
            when {
                plate.length < 4 -> fail(400, "bad plate", "bad_plate")
                found.size > 1 -> fail(409, "several trackers match", "ambiguous")
                tracker == null && !isImei(digits(code)) -> fail(404, "tracker not found", "tracker_not_found")
                vehicle == null && call.bool("new_vehicle") != true -> fail(409, "new vehicle $plate", "new_vehicle", mapOf("plate" to plate))
                tracker?.vehicle != null && tracker.vehicle != vehicle && !force ->
                    fail(409, "tracker is on ${tracker.vehicle?.plate}", "tracker_bound", mapOf("plate" to tracker.vehicle?.plate))
                other != null && !force -> fail(409, "vehicle has tracker ${other.imei}", "vehicle_has_tracker", mapOf("imei" to other.imei))
                call.bool("check_new") == true -> ok(mapOf("tracker" to tracker?.let { trackerJson(it) }, "plate" to plate))
                else -> {
                    val vehicleCreated = vehicle == null
                    if (vehicle == null) vehicle = Vehicle(newId(), plate).also { vehicles += it }
                    val bound = tracker ?: Tracker(newId().toLong(), digits(code)).also { trackers += it }
                    other?.let { unbindTracker(it, user) }
                    bound.vehicle = vehicle
                    bound.crewSize = call.int("crew_size") ?: 1
                    call.int("warehouse_id")?.let { bound.warehouseId = it }
                    bound.linkedBy = mapOf("kind" to "bind", "name" to user.fullName, "at" to now())
                    ok(mapOf("tracker" to trackerJson(bound), "plate" to plate, "vehicle_created" to vehicleCreated,
                        "tracker_created" to (tracker == null), "trip_created" to false, "extra" to false))
                }
            }
        }
    }

    on("GET", "admin/operator/loadings") { call ->
        asStaff(call) {
            val day = call.query["day"].orEmpty()
            val rows = drivers.values.flatMap { d -> d.trips.map { d to it } }.mapNotNull { (d, trip) ->
                val loadedAt = trip.events.firstOrNull { it["action"] == "loading" }?.get("occurred_at")?.toString()
                    ?: return@mapNotNull null
                if (!loadedAt.startsWith(day)) return@mapNotNull null
                val tracker = trackers.firstOrNull { it.vehicle != null && it.vehicle == d.vehicle }
                mapOf("vehicle_id" to d.vehicle?.id?.toLong(), "plate" to d.vehicle?.plate, "warehouse_id" to null,
                    "warehouse" to null, "scan_mode" to false, "docs" to trip.documents.size, "loaded_at" to loadedAt,
                    "status" to if (tracker != null) "linked" else "none",
                    "tracker" to tracker?.let { mapOf("id" to it.id, "imei" to it.imei, "match" to null,
                        "linked_at" to it.linkedBy?.get("at"), "by_name" to it.linkedBy?.get("name")) },
                    "onec_tracker_imei" to null, "overdue" to false)
            }
            ok(mapOf("day" to day, "rows" to rows))
        }
    }

    on("GET", "admin/notifications") { call ->
        asStaff(call) { user ->
            val limit = call.query["limit"]?.toIntOrNull() ?: 50
            val offset = call.query["offset"]?.toIntOrNull() ?: 0
            val until = call.query["until"] ?: now()
            val q = call.query["q"]?.trim()?.lowercase().orEmpty()
            val items = feed.filter { it.at <= until }.filter { f ->
                q.isEmpty() || listOfNotNull(f.plate, f.zoneName, f.html).any { it.lowercase().contains(q) } ||
                    latinPlate(q).let { it.isNotEmpty() && latinPlate(f.plate).contains(it) }
            }.sortedByDescending { it.at }
            val seen = user.seenAt ?: ""
            ok(mapOf("unread" to feedUnread(user), "seen_at" to user.seenAt, "snapshot_at" to until,
                "more" to (items.size > offset + limit), "items" to items.drop(offset).take(limit).map {
                    mapOf("key" to it.key, "kind" to it.kind, "at" to it.at, "plate" to it.plate, "zone_name" to it.zoneName,
                        "html" to it.html, "unread" to (it.at > seen))
                }))
        }
    }

    on("POST", "admin/notifications/seen") { call ->
        asStaff(call) { user ->
            val until = call.text("until")
            if (until.isNullOrBlank()) fail(400, "until missing") else {
                if (until > (user.seenAt ?: "")) user.seenAt = until
                ok(emptyMap())
            }
        }
    }

    for (prefix in listOf("dest", "ulugchat")) {
        on("GET", "admin/operator/$prefix/standing") { call ->
            asStaff(call) {
                if (prefix == "dest" && !destRoutes) return@asStaff Reply(404, mapOf("error" to "not found"))
                ok(mapOf("trackers" to trackers.filter { t ->
                    t.vehicle != null && t.destKind != null && (prefix == "dest" || t.destKind == "ulugchat")
                }.map { standingJson(it) }))
            }
        }

        on("POST", "admin/operator/$prefix/unbind") { call ->
            asStaff(call) { user ->
                if (prefix == "dest" && !destRoutes) return@asStaff Reply(404, mapOf("error" to "not found"))
                val tracker = trackers.firstOrNull { it.id == call.long("tracker_id") }
                when {
                    tracker == null -> fail(404, "unknown tracker", "not_found")
                    tracker.vehicle == null || tracker.destKind == null || (prefix == "ulugchat" && tracker.destKind != "ulugchat") ->
                        fail(409, "tracker is not standing at a destination", "not_in_ulugchat")
                    else -> {
                        val before = standingJson(tracker)
                        unbindTracker(tracker, user)
                        ok(mapOf("tracker" to before))
                    }
                }
            }
        }
    }
}
