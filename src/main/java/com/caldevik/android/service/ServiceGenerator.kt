/*
 * Builds the shared Retrofit instance that turns API interfaces into clients. The builder is set
 * up once with the base URL, the RxJava 2 call adapter and a Gson converter. createService first
 * calls addInterceptors, which on its first run attaches the logging and status interceptors to
 * the OkHttp builder and rebuilds retrofit. Later calls find both interceptors present and reuse
 * that instance.
 */
package com.caldevik.android.service

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.caldevik.android.CaldeVikApplication

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ServiceGenerator {
    private val DEV_URL = "https://dev-api.example/"
    private val PROD_URL = "https://api.example/"
    private val STAGING_URL = "https://staging-api.example/"
    val WEB_URL = "https://web-staging.example/"

    /**
     * Read once, when the builder below is created, so reassigning it later does not change the
     * base URL. The system property caldevik.api.url points the app at another backend.
     */
    private var BASE_URL = System.getProperty("caldevik.api.url", PROD_URL)

    private val TAG = javaClass.simpleName

    // Publishes the HTTP status code of every response on the application bus
    private val statusInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            // Runs only after proceed returns, so error statuses are published too, but a call
            // that fails with an exception publishes nothing.
            CaldeVikApplication.instance.bus().send(response.code())
            return response
        }

    }

    /**
     * Maps snake_case JSON keys to camelCase fields, so a key first_name fills a field firstName.
     */
    private var gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create()

    private val builder = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))

    /**
     * Uses OkHttp's default client, with no interceptors or timeouts, until addInterceptors
     * rebuilds it.
     */
    var retrofit = builder.build()

    private val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)
    /**
     * These 60-second timeouts apply only once addInterceptors builds this into the Retrofit
     * client.
     */
    private val httpClient = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)


    private fun addInterceptors() {
        if (!httpClient.interceptors().contains(logging)) {
            httpClient.addInterceptor(logging)
            builder.client(httpClient.build())
            retrofit = builder.build()
        }

        // Added after logging, so OkHttp runs logging first with this inside it; the contains
        // checks compare these same objects, so repeat calls add nothing.
        if (!httpClient.interceptors().contains(statusInterceptor)) {
            httpClient.addInterceptor(statusInterceptor)
            builder.client(httpClient.build())
            retrofit = builder.build()
        }

    }

    fun <S> createService(serviceClass: Class<S>): S {
        return createService(serviceClass, null)
    }

    fun <S> createService(
            serviceClass: Class<S>, authToken: String?): S {

        // Must run before create so the service is bound to the configured client rather than the
        // default one.
        addInterceptors()
        return retrofit.create(serviceClass)
    }


}
