/*
 * Keeps one Retrofit client for the process, built lazily under a lock by getInstance and dropped
 * by setBaseUrl so the next call rebuilds it. init should run first: each request reads the stored
 * application context to fetch the bearer token, and without it no Authorization header is sent.
 * Since the token is read per request, a token change needs no rebuild, while a base URL change
 * does.
 */
package com.dalvotra.app.data.api

import android.content.Context
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private var baseUrl = "https://fleet.example/api/"

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeping the application context rather than the one passed in avoids holding an Activity
        // for as long as this object lives.
        appContext = context.applicationContext
    }

    fun currentBaseUrl(): String = baseUrl

    // Instance ni tozalab yuboradi — keyingi getInstance()
    // yangi URL bilan qayta quradi.
    fun setBaseUrl(url: String) {
        // Retrofit rejects a base URL that does not end in "/", so a bad value set here fails only
        // at the next getInstance call.
        baseUrl = url
        instance = null
    }

    @Volatile
    private var instance: Retrofit? = null

    fun getInstance(): Retrofit {
        if (instance == null) {
            synchronized(this) {
                // Checked again under the lock, so callers that raced here share one client.
                instance?.let { return it }
                val loggingInterceptor = HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.NONE
                }

                val authInterceptor = Interceptor { chain ->
                    val ctx = appContext
                    // A null context or a null token sends the request unchanged, with no
                    // Authorization header.
                    val token = if (ctx != null) DeviceTokenStore.get(ctx) else null
                    val req = if (token != null) {
                        chain.request().newBuilder()
                            .header("Authorization", "Bearer $token")
                            .build()
                    } else {
                        chain.request()
                    }
                    chain.proceed(req)
                }

                val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(authInterceptor)
                    .addInterceptor(loggingInterceptor)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build()

                // Lenient mode lets Gson accept JSON that strict parsing refuses, such as unquoted
                // names.
                val gson = GsonBuilder()
                    .setLenient()
                    .create()

                return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build().also { instance = it }
            }
        }
        // A setBaseUrl since the check above builds the client again.
        return instance ?: getInstance()
    }

    // Read on every use, like getApiService(), so a new base URL applies at once.
    @get:JvmName("apiService")
    val apiService: ApiService get() = getApiService()

    /**
     * Nothing caches the result, so each call asks the current client for a fresh ApiService.
     */
    fun getApiService(): ApiService {
        return getInstance().create(ApiService::class.java)
    }
}
