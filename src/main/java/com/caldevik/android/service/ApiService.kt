/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, which
 * ServiceGenerator.createService can turn into a working client. Every path is prefixed with the
 * version constant and resolved against the Retrofit base URL. Most methods return an Observable
 * wrapping a Retrofit Response, so non-2xx replies arrive as ordinary items whose status the
 * caller must check. The two queue lookups emit the body alone and signal HTTP failures through
 * onError, and getCredentials returns a Call. Authenticated calls take the Authorization value as
 * a parameter, so callers supply it on every request.
 */
package com.caldevik.android.service

import com.belsara.caldevik_api.models.ChatQueue
import com.belsara.caldevik_api.models.Credentials
import com.google.gson.JsonObject
import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.model.CallToken
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.DefaultResponse
import com.caldevik.android.model.HomeFeed
import com.caldevik.android.model.News
import com.caldevik.android.model.Prescription
import com.caldevik.android.model.QueueToken
import com.caldevik.android.model.Subscription
import com.caldevik.android.model.User
import com.caldevik.android.model.UserActivities
import com.caldevik.android.model.Voucher

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Path segment for the API version; every endpoint below is built from version, so changing this
 * moves all requests at once.
 */
const val VERSION_1_1 = "v1-1"
/**
 * Must stay a compile-time constant, because annotation arguments such as the paths below accept
 * only constant expressions.
 */
const val version = VERSION_1_1

interface ApiService {

    /**
     * Sent as a url-encoded form body, so the credentials travel in the request body rather than
     * the query string; the field name is email although the parameter is user_name.
     */
    @FormUrlEncoded
    @POST("$version/login")
    fun login(@Field("email") user_name: String, @Field("password") password: String): Observable<Response<User>>

    /**
     * The token is a query parameter, and Retrofit skips null query values, so a null fbToken
     * sends the request without auth_token.
     */
    @POST("$version/fb-login")
    fun loginWithFacebookToken(@Query("auth_token") fbToken: String?): Observable<Response<User>>

    @FormUrlEncoded
    @POST("$version/logout")
    fun logout(@Field("device_id") device_id: String,
               @Header("Authorization") authorization: String): Observable<Response<Boolean>>

    /**
     * A MultipartBody.Part parameter takes no name in its annotation, so both parts must already
     * carry their own form-data names.
     */
    @Multipart
    @POST("$version/send-chat-image")
    fun uploadChatImage(@Header("Authorization") authorization: String,
                        @Part file: MultipartBody.Part,
                        @Part channel_sid: MultipartBody.Part): Observable<Response<User>>

    @Multipart
    @POST("$version/edit-profile-picture")
    fun uploadImage(@Header("Authorization") authorization: String,
                    @Part file: MultipartBody.Part): Observable<Response<User>>

    /**
     * Every profile field is nullable, and Retrofit leaves out form fields whose value is null, so
     * passing null omits that field instead of sending an empty value.
     */
    @FormUrlEncoded
    @POST("$version/edit-user-profile")
    fun editProfile(@Field("height") height: String?, @Field("weight") weight: String?,
                    @Field("birthday") birthday: String?, @Field("age") age: String?,
                    @Field("gender") gender: String?, @Field("mobile_no") mobile_no: String?,
                    @Field("special_condition") specialCondition: String?,
                    @Header("Authorization") authorization: String): Observable<Response<User>>

    /**
     * Callers may omit address, weight, height and special condition, but their empty-string
     * defaults are still sent as empty form fields; the reply stays a raw JsonObject.
     */
    @FormUrlEncoded
    @POST("$version/register")
    fun register(@Field("full_name") full_name: String,
                 @Field("first_name") first_name: String,
                 @Field("last_name") last_name: String,
                 @Field("email") email: String,
                 @Field("password") password: String, @Field("mobile_no") mobile_no: String,
                 @Field("address") address: String = "",
                 @Field("weight") weight: String = "",
                 @Field("height") height: String = "",
                 @Field("special_condition") special_condition: String = "",
                 @Field("birthday") birthday: String,
                 @Field("gender") gender: String): Observable<Response<JsonObject>>


    @GET("$version/get-subscription")
    fun getSubscriptions(@Header("Authorization") authToken: String): Observable<Response<List<Subscription>>>


    @GET("$version/get-remaining-chats-and-calls")
    fun getChatAndCallAvailability(@Header("Authorization") authToken: String,
                                   @Query("gender") gender: String): Observable<Response<ChatAndCallAvailability>>

    @GET("$version/get-remaining-message")
    fun getRemainingChat(@Header("Authorization") authToken: String): Observable<Response<Subscription>>


    @POST("$version/unsubscribe")
    fun unsubscribe(@Header("Authorization") authToken: String): Observable<Response<ResponseBody>>


    @GET("$version/generate-client-token")
    fun getBrainTreeClientToken(@Header("Authorization") authToken: String): Observable<Response<BraintreeClientToken>>

    /**
     * The nonce, amount and subscription id all travel as query parameters on this POST, and
     * amount is a string, so the caller does the formatting.
     */
    @POST("$version/save-payment-nonce")
    fun sendPaymentNonce(
            @Header("Authorization") authToken: String,
            @Query("amount") amount: String,
            @Query("subscription_id") subscriptionId: String,
            @Query("payment_method_nonce") payment_method_nonce: String): Observable<Response<ResponseBody>>


    @POST("$version/settle-balance")
    fun settlePayment(@Query("payment_method_nonce") payment_method_nonce: String,
                      @Header("Authorization") authToken: String
    ): Observable<Response<ResponseBody>>


    @POST("$version/record-fcm-key")
    fun recordFcmKey(@Header("Authorization") authToken: String,
                                 @Query("fcm_key") fcmKey: String,
                                 @Query("device_id") device_id: String): Observable<Response<ResponseBody>>


    /**
     * The Int rating is written as its decimal text, so 4 becomes rating=4; the comment text is
     * URL-encoded into the query as well.
     */
    @POST("$version/save-user-rating")
    fun rateConsultation(@Query ("task_id") task_id: String,
                                 @Query ("rating") rating: Int,
                                 @Query ("comments") comment: String,
                                 @Header ("Authorization") authorization: String): Observable<Response<ResponseBody>>


    /**
     * Carries no Authorization header and emits the parsed ChatQueue directly, so an HTTP error
     * reaches the subscriber through onError rather than as a Response.
     */
    @GET("$version/get-task-position")
    fun getQueueNumber(@Query("task_sid") task_sid: String): Observable<ChatQueue>


    @GET("$version/get-news")
    fun getNewsById(@Header("Authorization") authorization: String, @Query("id") id: String): Observable<Response<News>>

    @GET("$version/latest-news")
    fun getNews(@Header("Authorization") authorization: String): Observable<Response<List<News>>>


    @GET("$version/home-feed")
    fun getFeeds(@Header("Authorization") authorization: String): Observable<Response<List<HomeFeed>>>


    @GET("$version/get-all-prescription")
    fun getAllPrescription(@Header("Authorization") authorization: String): Observable<Response<List<Prescription>>>

    /**
     * A null prescriptionId drops the task_id query parameter entirely.
     */
    @GET("$version/get-prescription-details")
    fun getPrescriptionDetails(@Query("task_id") prescriptionId: String?,
                               @Header("Authorization") authorization: String): Observable<Response<Prescription>>

    @GET("$version/get-prescription")
    fun getPrescriptionByQueue(@Query("queueToken") queueToken: String,
                               @Header("Authorization") authorization: String): Observable<Response<Prescription>>

    @POST("$version/email-prescription")
    fun emailPrescription(@Query ("task_id") task_id: String,
                          @Header ("Authorization") authorization: String): Observable<Response<DefaultResponse>>

    @POST("$version/claim-prescription")
    fun claimPrescription(@Query ("task_id") task_id: String,
                          @Header ("Authorization") authorization: String): Observable<Response<ResponseBody>>


    @FormUrlEncoded
    @POST("$version/use-voucher")
    fun claimVoucher(@Field("v_code") v_code: String,
                     @Header("Authorization") authorization: String): Observable<Response<Voucher>>


    /**
     * Returns a plain Call, so the caller must execute or enqueue it; each map entry becomes a
     * query parameter, e.g. an entry a to 1 adds a=1.
     */
    @GET("$version/getToken")
    fun getCredentials(@QueryMap options: Map<String, String>,
                       @Header("Authorization") authorization: String): Call<Credentials>

    @GET("$version/generate-queue-token")
    fun generateQueueToken(@Header("Authorization") authorization: String): Observable<Response<QueueToken>>


    /**
     * Same shape as getQueueNumber: no Authorization header, body emitted directly, HTTP errors
     * through onError.
     */
    @GET("$version/get-queue-number")
    fun getQueueFromSid(@Query("channel_sid") channel_sid: String, @Query("gender") gender: String): Observable<ChatQueue>


    @GET("$version/get-all-activity")
    fun getActivities(@Header("Authorization") authorization: String): Observable<Response<List<UserActivities>>>

    @GET("$version/get-activity-inner")
    fun getActivity(@Query("id") id: String,
                    @Header("Authorization") authorization: String): Observable<Response<UserActivities>>


    @POST("$version/delete-task-by-channel")
    fun deleteChannel(@Header("Authorization") authToken: String,
                      @Query("channel_sid") channel_sid: String): Observable<Response<ResponseBody>>

    @GET("$version/get-patient")
    fun getPatientInfo(@Header("Authorization") authorization: String): Observable<Response<User>>


    /**
     * Null values for the header and the client, authtoken and accountsid queries are left out of
     * the request; allowOutgoing defaults to true and is sent as allowOutgoing=true.
     */
    @GET("$version/clientoutgoingtoken")
    fun generateClientOutgoingToken(@Header("Authorization") authorization: String?,
                                    @Query("client") client: String?,
                                    @Query("allowOutgoing") allow_outgoing: Boolean = true,
                                    @Query("authtoken") auth_token: String?,
                                    @Query("accountsid") account_sid: String?): Observable<Response<CallToken>>
}
