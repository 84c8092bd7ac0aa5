package com.caldevik.android

import backend.BackendServer
import com.google.gson.JsonParser
import com.twilio.chat.ChatService
import com.twilio.client.VoiceService
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The backend stand-in on a free loopback port, started once for the whole run, with the Twilio
 * stand-ins' webhooks pointed at it, as its Twilio settings would be. The app reaches it through
 * the caldevik.api.url property, which must be set before its first request.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer().start().also { s ->
            System.setProperty("caldevik.api.url", s.baseUrl)
            ChatService.setWebhook { _, channelSid, attributes ->
                attributes.optString("queueToken").takeIf { it.isNotEmpty() }?.let {
                    runCatching { s.linkChannel(it, channelSid, attributes.optString("genderPref"), "chat") }
                }
            }
            VoiceService.setWebhook { callSid, _, parameters ->
                parameters["queuetoken"]?.let { runCatching { s.linkChannel(it, callSid, parameters["doctorgender"] ?: "", "call") } }
            }
        }
    }

    private val http = OkHttpClient()
    private var count = 0

    /** A new email for each call, so tests don't share accounts. */
    fun email() = "patient${System.nanoTime()}-${count++}@mail.example.com"

    /** A POST to the stand-in, as the doctor's side or a fixture; returns the status and body. */
    fun post(path: String, form: Map<String, String> = emptyMap(), json: String? = null, token: String? = null): Pair<Int, String> {
        val body: RequestBody = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
            ?: FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder().url(server.baseUrl + path).post(body)
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return http.newCall(request).execute().use { it.code() to it.body()!!.string() }
    }

    /**
     * A finished consultation of the patient, as a doctor would give it: a queue token, its link to
     * a channel or call, the doctor taking it, and the prescription. Returns its task id.
     */
    fun consultation(token: String, type: String = "chat", medications: Boolean = true): Int {
        val queueToken = JsonParser().parse(get("v1-1/generate-queue-token", token).second).asJsonObject["queue_token"].asString
        server.linkChannel(queueToken, "CH$queueToken", "fm", type)
        return DoctorSide().run { take(queueToken); prescribe(5, medications); task["task_id"].asInt }
    }

    /** The queue token of the patient's consultation of that task, as its prescription gives it. */
    fun queueToken(taskId: Int, token: String): String =
        JsonParser().parse(get("v1-1/get-prescription-details?task_id=$taskId", token).second).asJsonObject["queue_token"].asString

    fun get(path: String, token: String): Pair<Int, String> =
        http.newCall(Request.Builder().url(server.baseUrl + path).header("Authorization", "Bearer $token").build())
            .execute().use { it.code() to it.body()!!.string() }

    /** Runs block with the stand-in unreachable, as with no network; then serves again on its port. */
    fun offline(block: () -> Unit) {
        val port = java.net.URI(server.baseUrl).port
        server.stop()
        try { block() } finally { server.start(port) }
    }

    /** A new Facebook user's session token: their profile has no birthday, gender or mobile. */
    fun facebookSession(): String = http.newCall(Request.Builder().url(server.baseUrl + "v1-1/fb-login?auth_token=fb${System.nanoTime()}")
        .post(FormBody.Builder().build()).build()).execute().use { it.header("access_token")!! }

    /** Registers a patient with a complete profile; returns the session token. */
    fun register(email: String, password: String = "secret1", name: String = "Ana Cruz"): String {
        val form = mapOf("full_name" to name, "first_name" to name.substringBefore(' '), "last_name" to name.substringAfter(' '), "email" to email,
            "password" to password, "mobile_no" to "09${System.nanoTime() % 1000000000}", "birthday" to "05/03/1990", "gender" to "Female")
        val request = Request.Builder().url(server.baseUrl + "v1-1/register")
            .post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()).build()
        return http.newCall(request).execute().use { it.header("access_token")!! }
    }
}
