package com.dalvotra.app.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Staff endpoints.
 */
interface StaffApi {
    /** Staff dashboard. */
    @GET("admin/dashboard")
    suspend fun dashboard(): Response<StaffDashboardDto>

    /** Operator home screen. */
    @GET("admin/operator/home")
    suspend fun home(): Response<StaffHomeDto>

    /** Tracker search with a text query and a filter. */
    @GET("admin/operator/trackers")
    suspend fun trackers(
        @Query("q") q: String?,
        @Query("filter") filter: String,
    ): Response<StaffTrackersDto>

    /** Sets the crew of a tracker. */
    @PUT("admin/gps/trackers/{id}/crew")
    suspend fun crew(
        @Path("id") id: Long,
        @Body body: StaffCrewRequest,
    ): Response<StaffOkDto>

    /** Loadings for a day, optionally for one warehouse. */
    @GET("admin/operator/loadings")
    suspend fun loadings(
        @Query("day") day: String,
        @Query("warehouse_id") warehouseId: Int? = null,
    ): Response<StaffLoadingsDto>

    /** Place name for coordinates. */
    @GET("admin/operator/place")
    suspend fun place(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
    ): Response<StaffPlaceDto>

    /** Unbinds a tracker. */
    @POST("admin/operator/trackers/{id}/unbind")
    suspend fun unbind(
        @Path("id") id: Long,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<StaffTrackerEnvelope>

    /** Finds a tracker by code, with an optional mode. */
    @GET("admin/operator/trackers/lookup")
    suspend fun lookup(
        @Query("code") code: String,
        @Query("mode") mode: String? = null,
    ): Response<StaffLookupDto>

    /** Plate suggestions for a query, optionally for one tracker. */
    @GET("admin/operator/vehicles/suggest")
    suspend fun vehicleSuggest(
        @Query("q") q: String,
        @Query("tracker_id") trackerId: Long? = null,
    ): Response<StaffVehicleSuggestListDto>

    /** Accepts a tracker. */
    @POST("admin/operator/trackers/accept")
    suspend fun accept(@Body body: StaffAcceptRequest): Response<StaffAcceptDto>

    /** Binds a tracker to a vehicle plate. */
    @POST("admin/operator/bind")
    suspend fun bind(@Body body: StaffBindRequest): Response<StaffBindDto>

    /** Sends a power action to a tracker. */
    @POST("admin/gps/trackers/{id}/power")
    suspend fun power(
        @Path("id") id: Long,
        @Body body: StaffPowerRequest,
    ): Response<StaffOkDto>

    /** Saves the current user's language. */
    @PUT("admin/users/me/lang")
    suspend fun language(@Body body: Map<String, String>): Response<StaffOkDto>

    /** Notification feed. */
    @GET("admin/notifications")
    suspend fun feed(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int? = null,
        @Query("until") until: String? = null,
        @Query("q") q: String? = null,
    ): Response<StaffFeedDto>

    /** Marks feed rows as seen. */
    @POST("admin/notifications/seen")
    suspend fun seen(@Body body: StaffSeenRequest): Response<StaffOkDto>

    /** Registers the push token of the current user. */
    @POST("admin/users/me/push-token")
    suspend fun pushToken(@Body body: Map<String, String>): Response<StaffOkDto>

    /** Staff login. */
    @POST("admin/login")
    suspend fun login(@Body body: StaffLoginRequest): Response<StaffLoginResponse>

    /**
     * Ends the staff session. The call carries no path, query or body, so which session ends
     * depends only on what the HTTP client attaches to every request. Like every method here it
     * returns Response rather than the bare DTO. An HTTP error status such as 401 or 500 does not
     * throw: it comes back with isSuccessful false and a null body, so callers must check the
     * status before reading StaffOkDto. Only transport failures, such as no network or a timeout,
     * and a body that cannot be converted, are thrown from the suspend call. Cancelling the
     * calling coroutine cancels the request. Since this is a POST with no body parameter, Retrofit
     * sends an empty request body.
     */
    @POST("admin/logout")
    suspend fun logout(): Response<StaffOkDto>

    // ── Staff chat. ──

    /** Chat rooms. */
    @GET("admin/chat/rooms")
    suspend fun chatRooms(): Response<StaffChatRoomsDto>

    /** Room messages, paged with `after` / `before`. */
    @GET("admin/chat/rooms/{id}/messages")
    suspend fun chatMessages(
        @Path("id") roomId: Int,
        @Query("after") after: Long?,
        @Query("before") before: Long?,
        @Query("limit") limit: Int,
    ): Response<StaffChatMessagesDto>

    /** Sends a message to a room. */
    @POST("admin/chat/rooms/{id}/messages")
    suspend fun chatSend(
        @Path("id") roomId: Int,
        @Body body: StaffChatSendRequest,
    ): Response<StaffChatMessageEnvelope>

    /** Starts a file upload in a room. */
    @POST("admin/chat/rooms/{id}/uploads")
    suspend fun chatUpload(
        @Path("id") roomId: Int,
        @Body body: StaffChatUploadRequest,
    ): Response<StaffChatUploadEnvelope>

    /** Confirms an upload and returns the message. */
    @POST("admin/chat/uploads/{id}/done")
    suspend fun chatUploadDone(
        @Path("id") uploadId: Long,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<StaffChatMessageEnvelope>

    /** Media URL of a message. */
    @GET("admin/chat/messages/{id}/url")
    suspend fun chatMediaUrl(@Path("id") messageId: Long): Response<StaffChatUrlDto>

    /** Marks a room as read. */
    @POST("admin/chat/rooms/{id}/read")
    suspend fun chatRead(
        @Path("id") roomId: Int,
        @Body body: StaffChatReadRequest,
    ): Response<StaffChatReadDto>

    // ── Driver chat. ──

    /** Driver chats, searched by `q`. */
    @GET("admin/driver-chats")
    suspend fun driverChats(@Query("q") q: String?): Response<StaffDriverChatsDto>

    /** Driver chat messages, paged with `after` / `before`. */
    @GET("admin/driver-chats/{id}/messages")
    suspend fun driverChatMessages(
        @Path("id") chatId: Int,
        @Query("after") after: Long?,
        @Query("before") before: Long?,
        @Query("limit") limit: Int,
    ): Response<StaffChatMessagesDto>

    /** Sends a message to a driver chat. */
    @POST("admin/driver-chats/{id}/messages")
    suspend fun driverChatSend(
        @Path("id") chatId: Int,
        @Body body: StaffChatSendRequest,
    ): Response<StaffChatMessageEnvelope>

    /** Starts a file upload in a driver chat. */
    @POST("admin/driver-chats/{id}/uploads")
    suspend fun driverChatUpload(
        @Path("id") chatId: Int,
        @Body body: StaffChatUploadRequest,
    ): Response<StaffChatUploadEnvelope>

    /** Confirms an upload and returns the message. */
    @POST("admin/driver-chats/uploads/{id}/done")
    suspend fun driverChatUploadDone(
        @Path("id") uploadId: Long,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<StaffChatMessageEnvelope>

    /** Media URL of a driver chat message. */
    @GET("admin/driver-chats/messages/{id}/url")
    suspend fun driverChatMediaUrl(@Path("id") messageId: Long): Response<StaffChatUrlDto>

    /** Marks a driver chat as read. */
    @POST("admin/driver-chats/{id}/read")
    suspend fun driverChatRead(
        @Path("id") chatId: Int,
        @Body body: StaffChatReadRequest,
    ): Response<StaffChatReadDto>

    /** Opens a driver chat or returns the existing one. */
    @POST("admin/driver-chats/open")
    suspend fun driverChatOpen(
        @Body body: StaffDriverChatOpenRequest,
    ): Response<StaffDriverChatEnvelope>

    // ── Ulugchat. ──

    /** Ulugchat standing. */
    @GET("admin/operator/ulugchat/standing")
    suspend fun ulugchatStanding(): Response<StaffUlugchatStandingDto>

    /** Ulugchat unbind. */
    @POST("admin/operator/ulugchat/unbind")
    suspend fun ulugchatUnbind(
        @Body body: StaffUlugchatUnbindRequest,
    ): Response<StaffUlugchatUnbindDto>

    // ── Dest. ──

    /** Dest standing. */
    @GET("admin/operator/dest/standing")
    suspend fun destStanding(): Response<StaffUlugchatStandingDto>

    /** Dest unbind. */
    @POST("admin/operator/dest/unbind")
    suspend fun destUnbind(
        @Body body: StaffUlugchatUnbindRequest,
    ): Response<StaffUlugchatUnbindDto>
}
