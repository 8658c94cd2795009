package com.dalvotra.app.data.api

import android.content.Context
import android.graphics.Bitmap

import com.dalvotra.app.domain.PhotoDecode
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The staff-module network surface: API bindings plus a `call` wrapper
 * that maps every outcome to a [StaffResult].
 *
 * The interceptor reads the current token at request time, so signing in
 * takes effect without rebuilding the retrofit stack; the stack is only
 * rebuilt when the base URL changes. A 401 is only a sign-out when
 * [signOutOn401].
 */
object StaffClient {

    /**
     * Volatile so the unlocked fast path in api() sees instances published by other threads.
     */
    @Volatile private var api: StaffApi? = null
    @Volatile private var builtFor: String? = null

    /** Shared lenient Gson, used by the converter and for error bodies. */
    internal val gson: Gson = GsonBuilder().setLenient().create()

    /** Client for file PUTs/GETs: no auth interceptor, long timeouts. */
    private val storage: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    fun api(context: Context): StaffApi {
        val base = RetrofitClient.currentBaseUrl()
        val existing = api
        // Reuse only while the base URL is unchanged. Otherwise fall through and rebuild.
        if (existing != null && builtFor == base) return existing
        synchronized(this) {
            // The interceptor outlives the caller, so it must hold the application context, not an
            // Activity.
            val appContext = context.applicationContext
            val authed = Interceptor { chain ->
                val token = StaffSession.token(appContext)
                chain.proceed(
                    if (token != null) chain.request().newBuilder()
                        .header("Authorization", "Bearer $token").build()
                    else chain.request()
                )
            }
            val client = OkHttpClient.Builder()
                .addInterceptor(authed)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .build()
            val built = Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(StaffApi::class.java)
            api = built
            builtFor = base
            return built
        }
    }

    /** PUT one file to [url] on the storage client. True on a successful
     *  response, false on failure. */
    suspend fun putFile(url: String, mime: String, file: File): Boolean = suspendCancellableCoroutine { cont ->
        val call = storage.newCall(
            Request.Builder().url(url)
                .put(file.asRequestBody(mime.toMediaTypeOrNull()))
                .build()
        )
        // Cancelling the coroutine aborts the HTTP call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // After cancellation OkHttp may still call back, and resuming a finished
                // continuation throws.
                if (cont.isActive) cont.resume(false)
            }
            override fun onResponse(call: Call, response: Response) {
                // use() closes the response so the connection is released.
                val ok = response.use { it.isSuccessful }
                if (cont.isActive) cont.resume(ok)
            }
        })
    }

    /** Fetch [url] and decode it via [PhotoDecode.upright]; null on any
     *  failure. Blocking. */
    fun loadBitmap(url: String): Bitmap? {
        return try {
            storage.newCall(Request.Builder().url(url).build()).execute().use { r ->
                val bytes = if (r.isSuccessful) r.body?.bytes() else null
                if (bytes == null) null else PhotoDecode.upright(bytes, 1200)
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun <T> call(
        context: Context,
        signOutOn401: Boolean = true,
        block: suspend StaffApi.() -> retrofit2.Response<T>,
    ): StaffResult<T> = withContext(Dispatchers.IO) {
        try {
            val response = block(api(context))
            val body = response.body()
            when {
                // A success with a null body, such as 204, falls through to Refused.
                response.isSuccessful && body != null -> StaffResult.Ok(body)
                response.code() == 401 && signOutOn401 -> {
                    // Only clear the session if it still holds the token this
                    // request was sent with.
                    val sentToken = response.raw().request
                        .header("Authorization")?.removePrefix("Bearer ")
                    StaffSession.clearIfCurrent(context, sentToken)
                    StaffResult.SignedOut
                }
                else -> {
                    val dto = runCatching {
                        // The error body can be read only once. A null body makes fromJson return
                        // null, and malformed JSON is caught, so dto may be null.
                        gson.fromJson(response.errorBody()?.string(), StaffErrorDto::class.java)
                    }.getOrNull()
                    StaffResult.Refused(response.code(), dto?.error, dto?.code, dto)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (e: IOException) {
            // Must stay before the Exception catch. Transport failures report as Offline.
            StaffResult.Offline
        } catch (e: Exception) {
            // Code 0 marks a failure with no HTTP response.
            StaffResult.Refused(0, null, null, null)
        }
    }
}
