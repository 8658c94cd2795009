/*
 * Declares the Retrofit contract for the driver app's backend. Each member is a suspend function
 * that returns a Retrofit Response, so a non-2xx reply arrives as a status and error body rather
 * than a thrown exception. Transport failures still throw. Paths are relative and resolve against
 * the base URL of the Retrofit instance that creates this interface. Stop media, chat attachments
 * and delivery proofs each need two calls in order: request a slot, then report it done. Every
 * delivery call also sends a fixed protocol header.
 */
package com.dalvotra.app.data.api

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime from these annotations. Kotlin fills in default
 * arguments such as via = "screen" or emptyMap() at the call site, so Retrofit always receives a
 * concrete value.
 */
interface ApiService {

    // ── join code ───────────────────────────────────────────────────
    @POST("drivers/join-code/check")
    suspend fun checkJoinCode(@Body request: JoinCodeRequest): Response<JoinCodeInfo>

    // ── driver registry ─────────────────────────────────────────────
    @POST("drivers/register")
    suspend fun registerDriver(@Body request: RegisterDriverRequest): Response<DriverEnvelope>

    // `via` tells the server what triggered the status check; defaults to "screen".
    @GET("drivers/me/status")
    suspend fun getMyStatus(@Query("via") via: String = "screen"): Response<DriverEnvelope>

    /**
     * Register, status and rebind all return DriverEnvelope, so callers can handle the result of
     * each one the same way.
     */
    @POST("drivers/rebind")
    suspend fun rebindDevice(@Body body: RebindRequest): Response<DriverEnvelope>

    @PUT("drivers/me/phones")
    suspend fun updatePhones(@Body request: PhonesRequest): Response<PhonesEnvelope>

    @PUT("drivers/me/language")
    suspend fun updateLanguage(@Body request: LanguageRequest): Response<SimpleResponse>

    @POST("devices/status")
    suspend fun reportDeviceStatus(@Body status: DeviceStatusDto): Response<SimpleResponse>

    // ── trips ───────────────────────────────────────────────────────
    @GET("trips/current")
    suspend fun currentTrip(): Response<CurrentTripResponse>

    /**
     * Both ids become URL segments. For example, tripId 12 with action "start" posts to
     * trips/12/start. Retrofit URL-encodes path values by default, so a slash inside action is
     * escaped and does not add a segment.
     */
    @POST("trips/{id}/{action}")
    suspend fun tripAction(
        @Path("id") tripId: Int,
        @Path("action") action: String,
        @Body request: TripActionRequest
    ): Response<TripEnvelope>

    /**
     * Unlike tripAction, this URL carries no trip id, but it uses the same request type and
     * envelope.
     */
    @POST("trips/loading")
    suspend fun reportLoading(@Body request: TripActionRequest): Response<TripEnvelope>

    /**
     * The reply is a StopEnvelope, not the TripEnvelope that other trip calls return.
     */
    @POST("trips/{id}/stop")
    suspend fun reportStop(
        @Path("id") tripId: Int,
        @Body body: StopReportRequest
    ): Response<StopEnvelope>

    // `captured_at` is optional and omitted from the query when null.
    @POST("trips/{id}/documents")
    suspend fun uploadTripDocument(
        @Path("id") tripId: Int,
        @Query("kind") kind: String,
        @Query("captured_at") capturedAt: Long?,
        @Body body: RequestBody
    ): Response<DocumentEnvelope>

    @GET("trips/routes")
    suspend fun tripRoutes(): Response<RoutesResponse>

    // Stop media: request an upload slot, then mark it done.
    @POST("trips/{id}/stops/{stopId}/media")
    suspend fun stopMediaSlot(
        @Path("id") tripId: Int,
        @Path("stopId") stopId: Int,
        @Body body: StopMediaSlotRequest
    ): Response<StopMediaEnvelope>

    @POST("trips/{id}/stops/{stopId}/media/{mediaId}/done")
    suspend fun stopMediaDone(
        @Path("id") tripId: Int,
        @Path("stopId") stopId: Int,
        @Path("mediaId") mediaId: Int,
        @Body body: Map<String, String> = emptyMap()
    ): Response<StopMediaEnvelope>

    /**
     * This takes the same request and returns the same envelope as reportLoading.
     */
    @POST("trips/empty")
    suspend fun startEmpty(@Body request: TripActionRequest): Response<TripEnvelope>

    /**
     * This is the driver-level counterpart of uploadTripDocument. A null capturedAt is likewise
     * left out of the query. The RequestBody is passed through without conversion, so the caller
     * sets its media type.
     */
    @POST("drivers/{driver_id}/documents")
    suspend fun uploadDocument(
        @Path("driver_id") driverId: Int,
        @Query("kind") kind: String,
        @Query("captured_at") capturedAt: Long?,
        @Body body: RequestBody
    ): Response<DocumentEnvelope>

    /**
     * This is a plain GET, whereas checkJoinCode posts a code. Both decode into JoinCodeInfo.
     */
    @GET("drivers/join-code")
    suspend fun joinCodeInfo(): Response<JoinCodeInfo>

    // Account deletion: POST requests it, DELETE cancels the pending request.
    @POST("drivers/me/delete-request")
    suspend fun requestAccountDeletion(): Response<DeleteRequestEnvelope>

    /**
     * This hits the same path as requestAccountDeletion and sends no body.
     */
    @DELETE("drivers/me/delete-request")
    suspend fun cancelAccountDeletion(): Response<DeleteRequestEnvelope>

    // ── driver chat ─────────────────────────────────────────────────
    @GET("drivers/me/chat")
    suspend fun chatSummary(): Response<DriverChatSummaryDto>

    /**
     * Null after or before values are left out of the query, so passing both as null fetches
     * without a cursor. limit is always sent.
     */
    @GET("drivers/me/chat/messages")
    suspend fun chatMessages(
        @Query("after") after: Long?,
        @Query("before") before: Long?,
        @Query("limit") limit: Int
    ): Response<StaffChatMessagesDto>

    @POST("drivers/me/chat/messages")
    suspend fun chatSend(@Body body: StaffChatSendRequest): Response<StaffChatMessageEnvelope>

    @POST("drivers/me/chat/read")
    suspend fun chatRead(@Body body: StaffChatReadRequest): Response<DriverChatSummaryDto>

    @POST("drivers/me/chat/uploads")
    suspend fun chatUpload(@Body body: StaffChatUploadRequest): Response<StaffChatUploadEnvelope>

    /**
     * Chat upload ids are Long, while trip and stop ids elsewhere are Int. The empty-map default
     * serves the same purpose as in stopMediaDone.
     */
    @POST("drivers/me/chat/uploads/{id}/done")
    suspend fun chatUploadDone(@Path("id") uploadId: Long, @Body body: Map<String, String> = emptyMap()): Response<StaffChatMessageEnvelope>

    /**
     * This looks up a media link by message id, not by upload id.
     */
    @GET("drivers/me/chat/messages/{id}/url")
    suspend fun chatMediaUrl(@Path("id") messageId: Long): Response<StaffChatUrlDto>

    // ── delivery ────────────────────────────────────────────────────
    @Headers("X-Delivery-Protocol: 2")
    @GET("delivery/route")
    suspend fun deliveryRoute(): Response<DeliveryRouteEnvelope>

    @Headers("X-Delivery-Protocol: 2")
    @POST("delivery/routes/{id}/start")
    suspend fun deliveryStart(
        @Path("id") id: Int,
        @Body body: DeliveryActionRequest
    ): Response<SimpleResponse>

    @Headers("X-Delivery-Protocol: 2")
    @POST("delivery/orders/{id}/point")
    suspend fun deliveryPoint(
        @Path("id") id: Int,
        @Body body: DeliveryActionRequest
    ): Response<SimpleResponse>

    /**
     * Deliver, fail, point, start and finish all take a DeliveryActionRequest and answer with
     * SimpleResponse.
     */
    @Headers("X-Delivery-Protocol: 2")
    @POST("delivery/orders/{id}/deliver")
    suspend fun deliveryDeliver(
        @Path("id") id: Int,
        @Body body: DeliveryActionRequest
    ): Response<SimpleResponse>

    @Headers("X-Delivery-Protocol: 2")
    @POST("delivery/orders/{id}/fail")
    suspend fun deliveryFail(
        @Path("id") id: Int,
        @Body body: DeliveryActionRequest
    ): Response<SimpleResponse>

    // Delivery proof: request a slot, then mark it done.
    @Headers("X-Delivery-Protocol: 2")
    @POST("delivery/orders/{id}/proofs")
    suspend fun deliveryProofSlot(
        @Path("id") id: Int,
        @Body body: DeliveryProofRequest
    ): Response<DeliveryProofEnvelope>

    @Headers("X-Delivery-Protocol: 2")
    @POST("delivery/orders/{id}/proofs/{proofId}/done")
    suspend fun deliveryProofDone(
        @Path("id") id: Int,
        @Path("proofId") proofId: Int
    ): Response<SimpleResponse>

    @Headers("X-Delivery-Protocol: 2")
    @POST("delivery/routes/{id}/finish")
    suspend fun deliveryFinish(
        @Path("id") id: Int,
        @Body body: DeliveryActionRequest
    ): Response<SimpleResponse>

    // ── app config ──────────────────────────────────────────────────
    @GET("app/contacts")
    suspend fun getAppContacts(): Response<AppContactsDto>

    // ── self-update ─────────────────────────────────────────────────
    @GET("app/latest")
    suspend fun getLatestApp(): Response<AppLatestDto>

    // ── device status ───────────────────────────────────────────────
    @GET("drivers/status/{device_id}")
    suspend fun getDriverStatus(
        @Path("device_id") deviceId: String,
        @Query("via") via: String = "screen"
    ): Response<DriverEnvelope>

    /**
     * Lookups here are keyed by an explicit device id string, rather than by the drivers/me
     * identity used in earlier calls.
     */
    @GET("rides/active/{device_id}")
    suspend fun getActiveRide(@Path("device_id") deviceId: String): Response<RideEnvelope>

    /**
     * The push token goes in the request body, not in the path.
     */
    @POST("devices/push-token")
    suspend fun registerPushToken(@Body body: PushTokenDto): Response<SimpleResponse>

    // ── rides ───────────────────────────────────────────────────────
    @POST("rides/start")
    suspend fun startRide(@Body request: StartRideRequest): Response<RideEnvelope>

    /**
     * The ride id is an Int here, while getActiveRide takes a device id string.
     */
    @POST("rides/{ride_id}/end")
    suspend fun endRide(
        @Path("ride_id") rideId: Int,
        @Body request: EndRideRequest
    ): Response<RideEnvelope>

    @GET("rides/{ride_id}")
    suspend fun getRide(@Path("ride_id") rideId: Int): Response<RideEnvelope>

    /**
     * The checkpoint names its ride in the body, so this URL has no ride id.
     */
    @POST("reports/checkpoints")
    suspend fun addCheckpoint(@Body request: CheckpointRequest): Response<SimpleResponse>

    // ── location batch ──────────────────────────────────────────────
    @POST("locations/batch")
    suspend fun sendLocationBatch(@Body request: LocationBatchRequest): Response<LocationBatchResponse>
}
