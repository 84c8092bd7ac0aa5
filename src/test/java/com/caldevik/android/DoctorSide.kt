package com.caldevik.android

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatService
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Message
import com.twilio.chat.StatusListener
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * A doctor at work, through the backend stand-in's doctor calls and a second chat client of
 * their own: takes a waiting consultation, joins its channel, writes in it, ends it.
 */
class DoctorSide(val username: String = "dr.marquez") {
    lateinit var task: JsonObject
    lateinit var client: ChatClient
    lateinit var channel: Channel

    /**
     * Registers a listener that records success or error, then polls through AppRunner.waitFor,
     * which fails after its ten seconds; an error becomes an AssertionError naming what was
     * awaited and the ErrorInfo.
     */
    private fun <T> await(what: String, call: (CallbackListener<T>) -> Unit): T {
        var result: T? = null
        var error: ErrorInfo? = null
        call(object : CallbackListener<T>() {
            override fun onSuccess(value: T) { result = value }
            override fun onError(errorInfo: ErrorInfo) { error = errorInfo }
        })
        AppRunner.waitFor(what) { result != null || error != null }
        return result ?: throw AssertionError("$what failed: $error")
    }

    private fun awaitStatus(what: String, call: (StatusListener) -> Unit) {
        // Wraps the StatusListener-based calls so they reuse await, mapping success to Unit.
        await<Unit>(what) { l -> call(object : StatusListener() {
            override fun onSuccess() = l.onSuccess(Unit)
            override fun onError(errorInfo: ErrorInfo) = l.onError(errorInfo)
        }) }
    }

    /** Takes the consultation of this queue token. */
    fun take(queueToken: String): JsonObject {
        val (status, body) = TestBackend.post("doctor/take-task?username=$username&queue_token=$queueToken")
        // Any status other than 200 throws IllegalStateException carrying the response body.
        check(status == 200) { body }
        task = JsonParser().parse(body).asJsonObject
        return task
    }

    /** Joins the consultation's chat channel and names themself in its attributes. */
    fun joinChat() {
        // The token request sends an empty bearer token, and the doctor is identified by the
        // username parameter.
        val token = JsonParser().parse(TestBackend.get("doctor/token?username=$username", "").second).asJsonObject["token"].asString
        client = await("the doctor's chat client") { ChatClient.create(RuntimeEnvironment.getApplication(), token, ChatClient.Properties.Builder().createProperties(), it) }
        ChatService.addMember(task["channel_sid"].asString, username)
        channel = await("the consultation's channel") { client.channels.getChannel(task["channel_sid"].asString, it) }
        // Adds channelInfo, holding the task's sid and doctor object, to the channel's existing
        // attributes before writing them back.
        val attributes = channel.attributes.put("channelInfo", JSONObject().put("sid", task["sid"].asString)
            .put("doctor", JSONObject(task["doctor"].toString())))
        awaitStatus("the doctor's name on the channel") { channel.setAttributes(attributes, it) }
    }

    /** An ordinary text message: no media type among its attributes. */
    fun send(text: String): Message =
        await("the doctor's message") { channel.messages.sendMessage(Message.options().withBody(text), it) }

    fun messages(): List<Message> = await("the messages") { channel.messages.getLastMessages(50, it) }

    /** Writes the prescription, then closes the channel. */
    fun endChat() {
        // The prescription is posted while the channel still exists, before it is destroyed.
        prescribe()
        awaitStatus("the channel's end") { channel.destroy(it) }
    }

    /**
     * Posts against the taken task's queue token, so take must have run; with medications false
     * the array is sent empty, and minutes defaults to 0.
     */
    fun prescribe(minutes: Int = 0, medications: Boolean = true) {
        val medication = """{"brand_name":"Biogesic","generic_name":"Paracetamol","dosage":"500mg","form":"Tablet","quantity":"10",
            "instruction":"One tablet every 6 hours","purpose":"Fever","cms_medicine_id":7},{"brand_name":"Neozep","generic_name":
            "Phenylephrine","dosage":"10mg","form":"Tablet","quantity":"6","instruction":"One tablet after meals","cms_medicine_id":8}"""
        val body = """{"concern":"Fever","minutes":$minutes,"diagnosis":{"objective":"38.5 C","subjective":"Fever for two days",
            "assessment":"Viral infection"},"medications":[${if (medications) medication else ""}]}"""
        val (status, reply) = TestBackend.post("doctor/prescribe?queue_token=${task["queue_token"].asString}", json = body)
        check(status == 200) { reply }
    }
}
