/*
 * Serves the driver app's trip and delivery endpoints from mutable in-memory Driver, Trip, Stop
 * and DeliveryRoute objects, with each handler first resolving the calling driver through asDriver
 * and answering with ok or fail. A trip opens through trips/loading or trips/empty, and the
 * generic action handler moves it along NEXT_STAGE (loading_confirmed, then in_transit, then
 * unloaded) until complete closes an unloaded or empty_run trip; repeating a step that is already
 * done returns the trip with noop true. Stop media and delivery proofs are uploaded in two steps:
 * the first call creates an Upload and returns where to PUT the bytes, and the done call marks it
 * done only once files holds its key. A repeated client_id returns the existing upload instead of
 * adding another.
 */
package com.dalvotra.stub

import com.dalvotra.stub.FleetServer.Call
import com.dalvotra.stub.FleetServer.Reply

// Fleet server stand-in: the trip endpoints (trips/…) and the delivery endpoints (delivery/…) of
// ApiService.

internal fun tripJson(t: Trip): Map<String, Any?> = mapOf(
    "id" to t.id, "stage" to t.stage, "route_id" to t.routeId, "route_name" to t.routeName,
    "destination_text" to t.destinationText, "loading_reject_reason" to t.loadingRejectReason,
    "loading_confirmed_at" to t.loadingConfirmedAt, "money_issued_at" to t.moneyIssuedAt,
    "money_amount" to t.moneyAmount, "money_currency" to t.moneyCurrency,
    "documents" to t.documents.groupingBy { it.kind }.eachCount(), "load_state" to t.loadState,
    "empty_started_at" to t.emptyStartedAt, "empty_route_id" to t.emptyRouteId,
    "empty_route_name" to t.emptyRouteName, "empty_destination_text" to t.emptyDestinationText,
)

private fun FleetServer.tripEnvelope(t: Trip, noop: Boolean = false): Reply =
    ok(mapOf("trip" to tripJson(t), "noop" to noop, "error" to null))

/** Starts a new trip for [d]; the previous one, if any, stays in the driver's history. */
internal fun FleetServer.newTrip(d: Driver): Trip =
    Trip(newId(), d.id).also { d.trip = it; d.trips += it }

private fun event(call: Call, action: String): Map<String, Any?> = mapOf("action" to action) + call.json

private fun FleetServer.routeName(id: Int?): String? = tripRoutes.firstOrNull { it.id == id }?.name

private fun FleetServer.destination(call: Call): String? = call.text("destination_text")
    ?: tripRoutes.firstOrNull { it.id == call.int("route_id") }?.destinationName

/** The driver's trip named in the path, or null. */
private fun Driver.trip(call: Call): Trip? = trips.firstOrNull { it.id.toLong() == call.id() }

/** Driver statuses that may take cargo. */
private val WORKING = setOf("approved", "hired")

private val NEXT_STAGE = mapOf(
    "start" to ("loading_confirmed" to "in_transit"),
    "unload" to ("in_transit" to "unloaded"),
)

internal fun FleetServer.serveTrips() {
    on("GET", "trips/current") { call ->
        asDriver(call) { d ->
            val trip = d.trip?.takeIf { it.open }
            val vehicle = d.vehicle
            ok(mapOf(
                "driver_status" to d.status,
                "vehicle" to vehicle?.let { mapOf("id" to it.id, "plate" to it.plate, "model" to it.model) },
                "trip" to trip?.let(::tripJson),
                "capture_interval_min" to captureIntervalMin, "zone_lock" to zoneLock, "zones" to zones,
                "phone_tracking" to (trip != null), "phone_tracking_reason" to trip?.let { "trip" },
                "tracker_power" to trackers.firstOrNull { it.vehicle != null && it.vehicle == vehicle }?.power,
                "truck_position" to null, "stop_media" to stopMediaLimits, "dispatcher" to dispatcher,
            ))
        }
    }

    on("GET", "trips/routes") { call ->
        asDriver(call) {
            ok(mapOf("routes" to tripRoutes.map {
                mapOf("id" to it.id, "name" to it.name, "origin_name" to it.originName, "origin_lat" to it.originLat,
                    "origin_lon" to it.originLon, "destination_name" to it.destinationName,
                    "dest_lat" to it.destLat, "dest_lon" to it.destLon, "loaded" to it.loaded)
            }))
        }
    }

    on("POST", "trips/loading") { call ->
        asDriver(call) { d ->
            val current = d.trip?.takeIf { it.open }
            when {
                d.status !in WORKING -> fail(403, "driver not approved", "not_approved")
                current?.stage == "loading_reported" -> tripEnvelope(current, noop = true)
                current != null && current.stage !in setOf("empty_run", "loading_rejected") ->
                    fail(409, "a loaded trip is running", "trip_in_progress")
                else -> {
                    val trip = current ?: newTrip(d)
                    trip.stage = "loading_reported"
                    trip.loadState = "loaded"
                    trip.loadingRejectReason = null
                    trip.routeId = call.int("route_id") ?: trip.routeId
                    trip.routeName = routeName(trip.routeId)
                    trip.destinationText = destination(call) ?: trip.destinationText
                    trip.events += event(call, "loading")
                    tripEnvelope(trip)
                }
            }
        }
    }

    on("POST", "trips/empty") { call ->
        asDriver(call) { d ->
            val current = d.trip?.takeIf { it.open }
            when {
                d.status !in WORKING -> fail(403, "driver not approved", "not_approved")
                current?.stage == "empty_run" -> tripEnvelope(current, noop = true)
                current != null -> fail(409, "a trip is running", "trip_in_progress")
                else -> {
                    val trip = newTrip(d)
                    trip.stage = "empty_run"
                    trip.loadState = "empty"
                    trip.emptyStartedAt = now()
                    trip.emptyRouteId = call.int("route_id")
                    trip.emptyRouteName = routeName(trip.emptyRouteId)
                    trip.emptyDestinationText = destination(call)
                    trip.events += event(call, "empty")
                    tripEnvelope(trip)
                }
            }
        }
    }

    on("POST", "trips/{id}/stop") { call ->
        asDriver(call) { d ->
            val trip = d.trip(call)
            when {
                trip == null -> fail(404, "unknown trip")
                !trip.open -> fail(409, "trip closed", "trip_closed")
                else -> {
                    val stop = Stop(newId(), call.json)
                    trip.stops += stop
                    ok(mapOf("stop" to mapOf("id" to stop.id), "error" to null))
                }
            }
        }
    }

    on("POST", "trips/{id}/documents") { call ->
        asDriver(call) { d ->
            val trip = d.trip(call)
            val kind = call.query["kind"]
            when {
                trip == null -> fail(404, "unknown trip")
                kind.isNullOrBlank() -> fail(400, "kind missing")
                call.bytes.isEmpty() -> fail(400, "empty file", "bad_size")
                else -> {
                    val doc = Document(newId(), kind, sha256(call.bytes), call.query["captured_at"]?.toLongOrNull(), call.bytes)
                    trip.documents += doc
                    ok(mapOf("document" to mapOf("id" to doc.id, "kind" to doc.kind, "sha256" to doc.sha256), "error" to null))
                }
            }
        }
    }

    on("POST", "trips/{id}/stops/{stopId}/media") { call ->
        asDriver(call) { d ->
            val stop = d.trip(call)?.stops?.firstOrNull { it.id.toLong() == call.id("stopId") }
            val kind = call.text("kind") ?: "photo"
            val clientId = call.text("client_id")
            val same = stop?.media?.firstOrNull { clientId != null && it.clientId == clientId }
            val limit = (stopMediaLimits[if (kind == "video") "videos" else "photos"] as? Number)?.toInt() ?: 0
            when {
                stop == null -> fail(404, "unknown stop")
                same != null -> mediaEnvelope(same)
                !storageUp -> fail(503, "storage unavailable")
                stopMediaLimits["enabled"] != true -> fail(403, "stop media is off", "media_disabled")
                kind != "photo" && kind != "video" -> fail(400, "unknown kind", "bad_kind")
                stop.media.count { it.kind == kind } >= limit -> fail(409, "too many ${kind}s", "limit")
                kind == "video" && (call.int("duration_s") ?: 0) > ((stopMediaLimits["video_sec"] as? Number)?.toInt() ?: 0) ->
                    fail(400, "video too long", "bad_size")
                else -> {
                    val id = newId()
                    val media = Upload(id, kind, call.long("size") ?: 0, clientId, "media-$id", call.int("duration_s"),
                        if (kind == "video") "video/mp4" else "image/jpeg")
                    stop.media += media
                    mediaEnvelope(media)
                }
            }
        }
    }

    on("POST", "trips/{id}/stops/{stopId}/media/{mediaId}/done") { call ->
        asDriver(call) { d ->
            val media = d.trip(call)?.stops?.firstOrNull { it.id.toLong() == call.id("stopId") }
                ?.media?.firstOrNull { it.id.toLong() == call.id("mediaId") }
            when {
                media == null -> fail(404, "unknown media")
                files[media.key] == null -> fail(409, "file not uploaded", "not_uploaded")
                else -> {
                    media.status = "done"
                    mediaEnvelope(media)
                }
            }
        }
    }

    on("POST", "trips/{id}/{action}") { call ->
        asDriver(call) { d ->
            val trip = d.trip(call)
            val action = call.param("action")
            val step = NEXT_STAGE[action]
            when {
                trip == null -> fail(404, "unknown trip")
                action == "complete" && trip.stage == "completed" -> tripEnvelope(trip, noop = true)
                !trip.open -> fail(409, "trip ${trip.stage}", "trip_closed")
                action == "complete" -> if (trip.stage == "unloaded" || trip.stage == "empty_run") {
                    trip.stage = "completed"
                    trip.events += event(call, action)
                    tripEnvelope(trip)
                } else fail(409, "cannot complete at ${trip.stage}", "bad_stage")
                step == null -> fail(404, "unknown action $action")
                trip.stage == step.second -> tripEnvelope(trip, noop = true)
                trip.stage != step.first -> fail(409, "cannot $action at ${trip.stage}", "bad_stage")
                else -> {
                    trip.stage = step.second
                    trip.events += event(call, action)
                    tripEnvelope(trip)
                }
            }
        }
    }
}

private fun FleetServer.mediaEnvelope(u: Upload): Reply = ok(mapOf(
    "media" to mapOf("id" to u.id, "status" to u.status), "upload" to uploadJson(u), "error" to null, "code" to null,
))

/** Where and how the app PUTs an upload's bytes. */
internal fun FleetServer.uploadJson(u: Upload): Map<String, Any?> =
    mapOf("url" to uploadUrl(u.key), "method" to "PUT", "headers" to mapOf("Content-Type" to u.mime))

// ── delivery ────────────────────────────────────────────────────

internal fun deliveryStopJson(s: DeliveryStop): Map<String, Any?> = mapOf(
    "id" to s.id, "seq" to s.seq, "eta_min" to null, "number" to s.number, "client_name" to s.clientName,
    "client_phone" to s.clientPhone, "address" to s.address, "city" to s.city, "landmark" to null,
    "latitude" to s.latitude, "longitude" to s.longitude, "geo_source" to null, "weight_kg" to s.weightKg,
    "volume_m3" to s.volumeM3, "pieces" to s.pieces, "pack" to null, "win_from" to s.winFrom, "win_to" to s.winTo,
    "status" to s.status, "pieces_delivered" to s.piecesDelivered, "fail_reason" to s.failReason,
    "note" to s.note, "proofs" to s.proofs.count { it.status == "done" },
)

internal fun deliveryRouteJson(r: DeliveryRoute): Map<String, Any?> = mapOf(
    "id" to r.id, "route_date" to r.routeDate, "status" to r.status, "planned_km" to r.plannedKm,
    "start_min" to null, "end_min" to null, "plate" to r.plate, "model" to r.model, "depot_name" to r.depotName,
    "depot_lat" to r.depotLat, "depot_lon" to r.depotLon, "stops" to r.stops.map(::deliveryStopJson),
)

/** Runs [block] on the driver's current route when the path names it. */
private fun FleetServer.onRoute(call: Call, block: (DeliveryRoute) -> Reply): Reply = asDriver(call) { d ->
    d.route?.takeIf { it.id.toLong() == call.id() }?.let(block) ?: fail(404, "unknown route")
}

/** Runs [block] on a stop of the driver's current route named in the path. */
private fun FleetServer.onStop(call: Call, block: (DeliveryRoute, DeliveryStop) -> Reply): Reply = asDriver(call) { d ->
    val route = d.route
    route?.stops?.firstOrNull { it.id.toLong() == call.id() }?.let { block(route, it) } ?: fail(404, "unknown order")
}

internal fun FleetServer.serveDelivery() {
    on("GET", "delivery/route") { call ->
        asDriver(call) { d ->
            ok(mapOf("route" to d.route?.let(::deliveryRouteJson), "fail_reasons" to failReasons, "proof" to proofRules))
        }
    }

    on("POST", "delivery/routes/{id}/start") { call ->
        onRoute(call) { route ->
            when (route.status) {
                "in_progress" -> ok(mapOf("error" to null))
                "sent" -> {
                    route.status = "in_progress"
                    route.startedAt = call.text("occurred_at") ?: now()
                    ok(mapOf("error" to null))
                }
                else -> fail(409, "route ${route.status}", "bad_status")
            }
        }
    }

    on("POST", "delivery/routes/{id}/finish") { call ->
        asDriver(call) { d ->
            val route = d.route?.takeIf { it.id.toLong() == call.id() }
            when {
                route == null -> fail(404, "unknown route")
                route.status != "in_progress" -> fail(409, "route ${route.status}", "bad_status")
                route.stops.any { it.status == "assigned" } -> fail(409, "stops still open", "stops_open")
                else -> {
                    route.status = "finished"
                    route.finishedAt = call.text("occurred_at") ?: now()
                    d.route = null
                    ok(mapOf("error" to null))
                }
            }
        }
    }

    on("POST", "delivery/orders/{id}/point") { call ->
        onStop(call) { _, stop ->
            stop.arrivedAt = call.text("occurred_at") ?: now()
            ok(mapOf("error" to null))
        }
    }

    on("POST", "delivery/orders/{id}/deliver") { call ->
        onStop(call) { route, stop ->
            val pieces = call.int("pieces_delivered", "pieces") ?: stop.pieces
            val done = stop.proofs.filter { it.status == "done" && it.purpose != "failure" }
            when {
                stop.status == "delivered" -> ok(mapOf("error" to null))
                route.status != "in_progress" -> fail(409, "route ${route.status}", "bad_status")
                stop.status != "assigned" -> fail(409, "order ${stop.status}", "bad_status")
                pieces < 0 || pieces > stop.pieces -> fail(400, "pieces out of range", "bad_pieces")
                proofRules["photo_required"] == true &&
                    done.count { it.kind == "photo" } < ((proofRules["min_photos"] as? Number)?.toInt() ?: 0) ->
                    fail(422, "photo proof missing", "proof_missing")
                proofRules["signature"] == "required" && done.none { it.kind == "signature" } ->
                    fail(422, "signature missing", "proof_missing")
                else -> {
                    stop.status = "delivered"
                    stop.piecesDelivered = pieces
                    stop.recipientName = call.text("recipient_name", "accepted_by")
                    stop.note = call.text("note", "left_at_proxy")
                    ok(mapOf("error" to null))
                }
            }
        }
    }

    on("POST", "delivery/orders/{id}/fail") { call ->
        onStop(call) { route, stop ->
            val reason = call.text("reason")
            when {
                stop.status == "failed" -> ok(mapOf("error" to null))
                route.status != "in_progress" -> fail(409, "route ${route.status}", "bad_status")
                stop.status != "assigned" -> fail(409, "order ${stop.status}", "bad_status")
                failReasons.none { it["code"] == reason } -> fail(400, "unknown reason", "bad_reason")
                else -> {
                    stop.status = "failed"
                    stop.failReason = reason
                    stop.note = call.text("note", "left_at_proxy")
                    ok(mapOf("error" to null))
                }
            }
        }
    }

    on("POST", "delivery/orders/{id}/proofs") { call ->
        onStop(call) { _, stop ->
            val kind = call.text("kind")
            val purpose = call.text("purpose") ?: "delivery"
            val clientId = call.text("client_id", "client")
            val same = stop.proofs.firstOrNull { clientId != null && it.clientId == clientId }
            when {
                same != null -> proofEnvelope(same)
                !storageUp -> fail(503, "storage unavailable")
                kind != "photo" && kind != "signature" -> fail(400, "unknown kind", "bad_kind")
                kind == "photo" && stop.proofs.count { it.kind == "photo" && it.purpose == purpose } >=
                    ((proofRules["max_photos"] as? Number)?.toInt() ?: 0) -> fail(409, "too many photos", "limit")
                else -> {
                    val id = newId()
                    val proof = Upload(id, kind, call.long("size") ?: 0, clientId, "proof-$id",
                        mime = if (kind == "signature") "image/png" else "image/jpeg", purpose = purpose)
                    stop.proofs += proof
                    proofEnvelope(proof)
                }
            }
        }
    }

    on("POST", "delivery/orders/{id}/proofs/{proofId}/done") { call ->
        onStop(call) { _, stop ->
            val proof = stop.proofs.firstOrNull { it.id.toLong() == call.id("proofId") }
            when {
                proof == null -> fail(404, "unknown proof")
                files[proof.key] == null -> fail(409, "file not uploaded", "not_uploaded")
                else -> {
                    proof.status = "done"
                    ok(mapOf("error" to null))
                }
            }
        }
    }
}

private fun FleetServer.proofEnvelope(u: Upload): Reply = ok(mapOf(
    "proof" to mapOf("id" to u.id, "status" to u.status), "upload" to uploadJson(u), "error" to null, "code" to null,
))
