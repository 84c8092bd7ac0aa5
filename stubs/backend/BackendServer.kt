// Stand-in for the app's REST backend, which can't be had: a small HTTP server on the JDK's
// com.sun.net.httpserver that serves every call of service/ApiService.kt ("v1-1/<name>") from
// in-memory state (see Store.kt), plus a doctor's side under "doctor/" for runs and tests.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendServer {
    /** Asked by save-payment-nonce and settle-balance; refuses unless a test replaces it. */
    var paymentGateway: (nonce: String, amount: String) -> Boolean = { _, _ -> false }

    private val store = Store(
        BackendServer::class.java.getResourceAsStream("/backend/seed.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: error("backend/seed.json is not on the class path"))
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${(server ?: error("not started")).address.port}/"

    fun start(port: Int = 0): BackendServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val ex = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s; executor = ex
        return this
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    /** Called by the chat/call stand-ins once the consultation of queueToken has its channel. */
    fun linkChannel(queueToken: String, channelSid: String, genderPref: String, type: String) = synchronized(store) {
        require(type == "chat" || type == "call") { "type must be chat or call" }
        val t = store.tasks.firstOrNull { it.queueToken == queueToken } ?: throw IllegalArgumentException("unknown queue token")
        t.channelSid = channelSid; t.genderPref = genderPref; t.type = type
    }

    /** The FCM keys recorded for a user, by device id: where the backend would send pushes. */
    fun fcmKeys(email: String): Map<String, String> = synchronized(store) { store.account(email)?.fcmKeys?.toMap() ?: emptyMap() }

    // ---- HTTP plumbing ----

    private class Part(val filename: String?, val contentType: String?, val data: ByteArray)
    private class Req(val method: String, val path: String, val query: Map<String, String>,
                      val form: Map<String, String>, val parts: Map<String, Part>, val body: ByteArray, val token: String?) {
        fun q(k: String) = query[k]?.trim() ?: ""
        fun f(k: String) = form[k]?.trim() ?: ""
    }
    private class Reply(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())
    private class Raw(val type: String, val bytes: ByteArray)
    private class ApiError(val status: Int, val body: Any) : Exception()
    private class Route(val method: String, val auth: Boolean, val handle: (Req, Account?) -> Any?)

    private fun fail(status: Int, message: String): Nothing =
        throw ApiError(status, mapOf("error" to message, "message" to message))

    private fun handle(ex: HttpExchange) {
        try {
            val reply = try { dispatch(read(ex)) } catch (e: ApiError) { Reply(e.status, e.body) }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val body = reply.body
            val (type, bytes) = if (body is Raw) body.type to body.bytes
                else "application/json; charset=utf-8" to gson.toJson(body ?: emptyMap<String, Any>()).toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun read(ex: HttpExchange): Req {
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val auth = ex.requestHeaders.getFirst("Authorization")?.trim()?.replace(Regex("^(?i)bearer\\s+"), "")
        return Req(ex.requestMethod.uppercase(), ex.requestURI.rawPath.removePrefix("/"), parseForm(ex.requestURI.rawQuery ?: ""),
            if (type.startsWith("application/x-www-form-urlencoded", true)) parseForm(String(body, Charsets.UTF_8)) else emptyMap(),
            if (type.startsWith("multipart/form-data", true)) parseMultipart(body, type) else emptyMap(),
            body, auth?.ifBlank { null })
    }

    private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Splits on the boundary; ISO-8859-1 maps bytes 1:1 to chars, so file data survives intact. */
    private fun parseMultipart(body: ByteArray, contentType: String): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim().removeSurrounding("\"")
        if (boundary.isEmpty()) return emptyMap()
        val parts = LinkedHashMap<String, Part>()
        for (chunk in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val end = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = chunk.substring(0, end).trim().lines()
            val disposition = headers.firstOrNull { it.startsWith("content-disposition:", true) } ?: continue
            fun param(k: String) = Regex("(?:^|;)\\s*$k=\"([^\"]*)\"").find(disposition.substringAfter(':'))?.groupValues?.get(1)
            val name = param("name") ?: continue
            val type = headers.firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim()
            parts[name] = Part(param("filename"), type, chunk.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        return parts
    }

    private fun dispatch(r: Req): Reply {
        if (r.path.startsWith("uploads/") && r.method == "GET") synchronized(store) {
            val u = store.uploads[r.path.removePrefix("uploads/")] ?: fail(404, "No such file")
            return Reply(200, Raw(u.contentType, u.bytes))
        }
        val route = routes[r.path] ?: fail(404, "Not found: /${r.path}")
        if (route.method != r.method) fail(405, "Method not allowed: use ${route.method}")
        return synchronized(store) {
            val user = if (route.auth) r.token?.let { store.sessions[it] } ?: fail(401, "Unauthenticated.") else null
            val out = route.handle(r, user)
            out as? Reply ?: Reply(200, out)
        }
    }

    // ---- routes ----

    private val routes: Map<String, Route> = linkedMapOf(
        api("POST", "login", false) { r, _ -> login(r) },
        api("POST", "fb-login", false) { r, _ -> fbLogin(r) },
        api("POST", "register", false) { r, _ -> register(r) },
        api("POST", "logout") { r, u ->
            store.sessions.remove(r.token)
            u!!.fcmKeys.remove(r.f("device_id"))
            true
        },
        api("GET", "get-patient") { _, u -> store.userJson(u!!) },
        api("POST", "edit-user-profile") { r, u -> editProfile(r, u!!) },
        api("POST", "edit-profile-picture") { r, u ->
            u!!.picture = saveUpload(r.parts["file"]); u.updatedAt = now()
            store.userJson(u)
        },
        api("POST", "send-chat-image") { r, u ->
            val channel = r.parts["channel_sid"]?.let { String(it.data, Charsets.UTF_8).trim() } ?: ""
            if (channel.isEmpty()) fail(400, "The channel sid field is required.")
            mapOf("picture" to saveUpload(r.parts["file"]), "channel_sid" to channel, "email" to u!!.email)
        },
        api("GET", "get-subscription") { _, _ ->
            store.seed.plans.filter { BigDecimal(it.price).signum() > 0 }.map { store.planJson(it) }
        },
        api("GET", "get-remaining-message") { _, u ->
            val p = store.plan(u!!.plan)
            linkedMapOf("id" to (p?.id ?: 0), "type" to u.plan, "duration" to (p?.duration ?: ""),
                "no_of_chats" to u.chats.toString(), "no_of_calls" to u.minutes.toString(), "price" to (p?.price ?: "0"))
        },
        api("GET", "get-remaining-chats-and-calls") { r, u -> availability(u!!, r.q("gender")) },
        api("POST", "unsubscribe") { _, u ->
            u!!.plan = NO_PLAN; u.chats = minOf(u.chats, 0); u.minutes = minOf(u.minutes, 0)
            mapOf("message" to "You have been unsubscribed.", "get_subscription_type" to NO_PLAN)
        },
        api("POST", "use-voucher") { r, u -> useVoucher(r.f("v_code"), u!!) },
        api("GET", "generate-client-token") { _, _ ->
            val config = linkedMapOf("version" to 2, "configUrl" to baseUrl + "v1-1/braintree/configuration",
                "authorizationFingerprint" to hex(32))
            // Imitates the form of a Braintree client token, which is Base64 of a JSON object with
            // version, configUrl and authorizationFingerprint. Unlike a token from the Braintree
            // gateway, the fingerprint here is random hex from hex(32). The configUrl points back
            // at this server, and the routes map has no "v1-1/braintree/configuration" entry, so
            // the Braintree SDK gets a 404 there instead of a gateway configuration.
            mapOf("client_token" to Base64.getEncoder().encodeToString(gson.toJson(config).toByteArray()))
        },
        api("POST", "save-payment-nonce") { r, u -> buyPlan(r, u!!) },
        api("POST", "settle-balance") { r, u -> settle(r, u!!) },
        api("POST", "record-fcm-key") { r, u ->
            if (r.q("fcm_key").isEmpty() || r.q("device_id").isEmpty()) fail(400, "fcm_key and device_id are required.")
            u!!.fcmKeys[r.q("device_id")] = r.q("fcm_key")
            mapOf("message" to "FCM key recorded", "device_id" to r.q("device_id"))
        },
        api("GET", "latest-news") { _, _ -> store.seed.news.sortedByDescending { it.createdAt }.map { store.newsJson(it) } },
        api("GET", "get-news") { r, _ ->
            store.newsJson(store.seed.news.firstOrNull { it.id.toString() == r.q("id") } ?: fail(404, "News not found"))
        },
        api("GET", "home-feed") { _, u -> homeFeed(u!!) },
        api("GET", "generate-queue-token") { _, u ->
            val t = store.newTask(u!!)
            mapOf("queue_token" to t.queueToken, "task_sid" to t.sid)
        },
        api("GET", "get-queue-number", false) { r, _ ->
            chatQueue(store.tasks.firstOrNull { it.channelSid != null && it.channelSid == r.q("channel_sid") }, r.q("gender"))
        },
        api("GET", "get-task-position", false) { r, _ ->
            chatQueue(store.tasks.firstOrNull { it.sid == r.q("task_sid") }, "")
        },
        api("POST", "delete-task-by-channel") { r, u ->
            val t = store.tasks.firstOrNull { it.user === u && it.channelSid != null && it.channelSid == r.q("channel_sid") }
                ?: fail(404, "No consultation for this channel")
            if (t.status == "waiting" || t.status == "assigned") { t.status = "cancelled"; t.cancelledAt = now() }
            mapOf("message" to "Consultation ${t.status}", "task_sid" to t.sid)
        },
        api("GET", "get-prescription") { r, u ->
            store.prescriptionJson(store.tasks.firstOrNull { it.user === u && it.queueToken == r.q("queueToken") && it.rx != null }
                ?: fail(404, "No prescription yet for this queue token"))
        },
        api("GET", "get-all-prescription") { _, u ->
            store.tasks.filter { it.user === u && it.rx != null }.reversed().map { store.prescriptionJson(it) }
        },
        api("GET", "get-prescription-details") { r, u -> store.prescriptionJson(prescribedTask(r.q("task_id"), u!!)) },
        api("POST", "email-prescription") { r, u ->
            prescribedTask(r.q("task_id"), u!!).rx!!.apply { status = 1; emailed = true }
            mapOf("message" to "Email Sent!", "error" to "")
        },
        api("POST", "claim-prescription") { r, u ->
            prescribedTask(r.q("task_id"), u!!).rx!!.status = 1
            mapOf("message" to "Prescription claimed")
        },
        api("GET", "get-all-activity") { _, u ->
            store.tasks.filter { it.user === u && it.type != null && (it.status == "completed" || it.status == "cancelled") }
                .reversed().map { store.activityJson(it) }
        },
        api("GET", "get-activity-inner") { r, u -> store.activityJson(ownTask(r.q("id"), u!!)) },
        api("POST", "save-user-rating") { r, u ->
            val t = ownTask(r.q("task_id"), u!!)
            val rating = r.q("rating").toIntOrNull()?.takeIf { it in 1..5 } ?: fail(400, "The rating must be between 1 and 5.")
            if (t.status != "completed") fail(409, "Only a completed consultation can be rated.")
            t.rating = rating; t.comments = r.q("comments")
            mapOf("message" to "Thank you for your feedback.", "rating" to rating)
        },
        api("GET", "getToken") { r, u ->
            when {
                r.q("identity").isEmpty() -> mapOf("error" to "identity is required")
                !r.q("identity").equals(u!!.email, true) -> mapOf("error" to "You may only ask for a token for your own identity.")
                else -> mapOf("token" to jwt(linkedMapOf("identity" to u.email, "exp" to expiry())))
            }
        },
        api("GET", "clientoutgoingtoken") { r, _ ->
            if (r.q("client").isEmpty()) fail(400, "client is required.")
            val outgoing = r.q("allowOutgoing").ifEmpty { "true" }.equals("true", true)
            mapOf("token" to jwt(linkedMapOf("client" to r.q("client"), "outgoing" to outgoing, "exp" to expiry())))
        },
        // the doctor's side, for runs and tests
        Pair("doctor/take-task", Route("POST", false) { r, _ -> takeTask(doctor(r.q("username")), r.q("queue_token")) }),
        Pair("doctor/prescribe", Route("POST", false) { r, _ -> prescribe(r) }),
        Pair("doctor/token", Route("GET", false) { r, _ ->
            mapOf("token" to jwt(linkedMapOf("identity" to doctor(r.q("username")).username, "exp" to expiry())))
        }),
        Pair("doctor/availability", Route("POST", false) { r, _ ->
            val d = doctor(r.q("username"))
            fun flag(k: String, old: Boolean) = when (r.q(k)) {
                "" -> old; "true" -> true; "false" -> false
                else -> fail(400, "$k must be true or false")
            }
            d.availableForChat = flag("chat", d.availableForChat); d.availableForCall = flag("call", d.availableForCall)
            mapOf("username" to d.username, "available_for_chat" to d.availableForChat, "available_for_call" to d.availableForCall)
        }))

    private fun api(method: String, name: String, auth: Boolean = true, h: (Req, Account?) -> Any?) =
        Pair("v1-1/$name", Route(method, auth, h))

    // ---- accounts ----

    private fun signedIn(a: Account) = Reply(200, store.userJson(a), mapOf("access_token" to store.newSession(a)))

    private fun login(r: Req): Reply {
        val a = store.account(r.f("email"))
        if (a == null || !store.passwordMatches(a, r.form["password"] ?: "")) fail(400, "These credentials do not match our records.")
        return signedIn(a)
    }

    private fun fbLogin(r: Req): Reply {
        val fbToken = r.q("auth_token").ifEmpty { fail(400, "A Facebook access token is required.") }
        val email = "fb-${sha256(fbToken).take(16)}@facebook.local"
        val a = store.account(email) ?: store.createAccount(email, null, "facebook").apply {
            firstName = "Facebook"; lastName = "User"; fullName = "Facebook User"
        }
        return signedIn(a)
    }

    private val birthdayFormat = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)

    /** Laravel-style messages; the app shows the email, mobile_no and birthday lists. */
    private fun validate(r: Req, required: List<String>, self: Account?) {
        val errors = linkedMapOf<String, MutableList<String>>()
        fun add(k: String, m: String) = errors.getOrPut(k) { mutableListOf() }.add(m)
        for (k in required) if (r.f(k).isEmpty()) add(k, "The ${k.replace('_', ' ')} field is required.")
        val email = r.f("email")
        if (email.isNotEmpty() && !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) add("email", "The email must be a valid email address.")
        if (email.isNotEmpty() && store.account(email) != null) add("email", "The email has already been taken.")
        val mobile = r.f("mobile_no")
        if (mobile.isNotEmpty() && store.accounts.any { it !== self && it.mobileNo == mobile }) add("mobile_no", "The mobile no has already been taken.")
        val birthday = r.f("birthday")
        if (birthday.isNotEmpty()) {
            val date = try { LocalDate.parse(birthday, birthdayFormat) } catch (e: Exception) { null }
            if (date == null) add("birthday", "The birthday does not match the format dd/mm/yyyy.")
            else if (!date.isBefore(LocalDate.now())) add("birthday", "The birthday must be a date before today.")
        }
        if ("password" in required && r.f("password").isNotEmpty() && r.f("password").length < 6)
            add("password", "The password must be at least 6 characters.")
        if (errors.isNotEmpty()) throw ApiError(422, mapOf("errors" to errors))
    }

    private fun register(r: Req): Reply {
        validate(r, listOf("first_name", "last_name", "email", "password", "mobile_no", "birthday", "gender"), null)
        val a = store.createAccount(r.f("email"), r.form["password"]!!, "system")
        a.firstName = r.f("first_name"); a.lastName = r.f("last_name")
        a.fullName = r.f("full_name").ifEmpty { "${a.firstName} ${a.lastName}" }
        applyProfile(r, a)
        return signedIn(a)
    }

    private val profileFields = listOf("mobile_no", "address", "weight", "height", "special_condition", "birthday", "gender", "age")

    /** Only the fields the request carries (Retrofit leaves null fields out). */
    private fun applyProfile(r: Req, a: Account) {
        for (k in profileFields) if (r.form.containsKey(k)) {
            val v = r.f(k)
            when (k) {
                "mobile_no" -> a.mobileNo = v
                "address" -> a.address = v
                "weight" -> a.weight = v
                "height" -> a.height = v
                "special_condition" -> a.specialCondition = v
                "birthday" -> a.birthday = v
                "gender" -> a.gender = v
                "age" -> a.age = v
            }
        }
        try { a.age = java.time.Period.between(LocalDate.parse(a.birthday, birthdayFormat), LocalDate.now()).years.toString() } catch (e: Exception) {}
        a.updatedAt = now()
    }

    private fun editProfile(r: Req, a: Account): Any {
        validate(r, listOf("mobile_no", "birthday", "gender").filter { r.form.containsKey(it) }, a)
        applyProfile(r, a)
        return store.userJson(a)
    }

    private fun saveUpload(p: Part?): String {
        if (p == null || p.data.isEmpty()) fail(422, "The file field is required.")
        val ext = p.filename?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
        val name = hex(12) + (ext?.let { ".$it" } ?: "")
        val type = p.contentType?.takeIf { '*' !in it } ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        store.uploads[name] = Upload(type, p.data)
        return baseUrl + "uploads/" + name
    }

    // ---- plans, vouchers, payments ----

    private fun availability(a: Account, gender: String): Map<String, Any?> {
        val missing = listOf("birthday" to a.birthday, "gender" to a.gender, "mobile number" to a.mobileNo)
            .filter { it.second.isBlank() }.map { it.first }
        val (code, message) = when {
            missing.isNotEmpty() -> 1074 to "Please complete your profile before consulting a doctor. Missing: ${missing.joinToString(", ")}."
            a.plan == NO_PLAN -> 0 to "You have no active plan. Choose a plan or use a voucher to consult a doctor."
            else -> 0 to ""
        }
        val open = !store.owes(a)
        return linkedMapOf("can_call" to open, "can_chat" to open, "no_of_chats" to a.chats,
            "no_of_calls_in_minutes" to a.minutes, "available_doctor_on_chat" to store.availableDoctors(gender, "chat"),
            "available_doctor_on_call" to store.availableDoctors(gender, "call"), "get_subscription_type" to a.plan,
            "call_amount_balance" to money(a.callBalance), "chat_amount_balance" to money(a.chatBalance),
            "error_code" to code, "message" to message, "error_message" to message)
    }

    /** Always HTTP 200: the app shows error_message only from a successful reply. */
    private fun useVoucher(code: String, a: Account): Map<String, Any?> {
        val v = store.seed.vouchers.firstOrNull { it.code.equals(code, true) }
        val plan = v?.let { store.plan(it.plan) }
        val error = when {
            code.isEmpty() -> "Please enter a voucher code."
            v == null || plan == null -> "This voucher code is not valid."
            v.used -> "This voucher has already been used."
            else -> null
        }
        if (error != null) return mapOf("message" to "", "error_message" to error)
        v!!.used = true; v.usedBy = a.email
        store.setPlan(a, plan!!)
        return mapOf("message" to "Voucher accepted. You are now on the ${plan.type} plan with ${plan.noOfChats} chats " +
            "and ${plan.callMinutes} call minutes.", "error_message" to "", "get_subscription_type" to plan.type)
    }

    private fun buyPlan(r: Req, a: Account): Any {
        val plan = store.seed.plans.firstOrNull { it.id.toString() == r.q("subscription_id") && BigDecimal(it.price).signum() > 0 }
            ?: fail(400, "No such plan for sale.")
        if (r.q("amount").toBigDecimalOrNull()?.compareTo(BigDecimal(plan.price)) != 0) fail(400, "The amount does not match the plan's price.")
        if (r.q("payment_method_nonce").isEmpty()) fail(400, "A payment method nonce is required.")
        if (!paymentGateway(r.q("payment_method_nonce"), plan.price)) fail(402, "The payment was declined.")
        store.setPlan(a, plan)
        return mapOf("message" to "You are now on the ${plan.type} plan.", "get_subscription_type" to plan.type)
    }

    private fun settle(r: Req, a: Account): Any {
        val total = a.chatBalance + a.callBalance
        if (total.signum() <= 0) fail(400, "There is no balance to settle.")
        if (r.q("payment_method_nonce").isEmpty()) fail(400, "A payment method nonce is required.")
        if (!paymentGateway(r.q("payment_method_nonce"), money(total))) fail(402, "The payment was declined.")
        a.chatBalance = BigDecimal.ZERO; a.callBalance = BigDecimal.ZERO
        a.chats = maxOf(a.chats, 0); a.minutes = maxOf(a.minutes, 0)
        return mapOf("message" to "Balance settled.", "amount" to money(total))
    }

    // ---- consultations ----

    private fun homeFeed(a: Account): List<Map<String, Any?>> {
        val feed = ArrayList<Map<String, Any?>>()
        store.seed.news.filter { it.isFeatured }.sortedByDescending { it.createdAt }
            .forEach { feed.add(mapOf("type" to "news", "news" to store.newsJson(it))) }
        store.tasks.filter { it.user === a && it.status == "completed" }.reversed().forEach {
            if (it.rx != null) feed.add(mapOf("type" to "prescription", "medication" to store.medicationRespJson(it)))
            feed.add(mapOf("type" to "activity", "activity" to store.activityJson(it)))
        }
        return feed
    }

    /** Cancelled tasks have left the queue, so they answer 404 like unknown ones. */
    private fun chatQueue(t: Task?, gender: String): Map<String, Any?> {
        if (t == null || t.status == "cancelled") fail(404, "No such task in the queue")
        return linkedMapOf("doctor_is_available" to (store.availableDoctors(gender.ifEmpty { t.genderPref }, t.type) > 0),
            "queue_number" to store.queueNumber(t))
    }

    private fun ownTask(id: String, a: Account): Task =
        store.tasks.firstOrNull { it.user === a && it.id.toString() == id } ?: fail(404, "No such consultation")

    private fun prescribedTask(id: String, a: Account): Task =
        ownTask(id, a).takeIf { it.rx != null } ?: fail(404, "No prescription for this consultation")

    private fun doctor(username: String): Doctor =
        store.seed.doctors.firstOrNull { it.username == username } ?: fail(404, "No such doctor")

    /** The oldest waiting consultation for the doctor's gender, or the one of queueToken if given. */
    private fun takeTask(d: Doctor, queueToken: String): Any {
        val t = store.tasks.firstOrNull { it.status == "waiting" && (queueToken.isEmpty() || it.queueToken == queueToken) &&
            (it.genderPref.isNullOrEmpty() || it.genderPref == d.gender) }
            ?: fail(404, "No waiting consultation for this doctor")
        t.status = "assigned"; t.doctor = d
        return linkedMapOf("task_id" to t.id, "sid" to t.sid, "queue_token" to t.queueToken, "channel_sid" to t.channelSid,
            "type" to t.type, "gender_pref" to t.genderPref, "patient_email" to t.user.email,
            "patient_name" to t.user.fullName, "doctor" to store.agentJson(d))
    }

    private fun prescribe(r: Req): Any {
        val t = store.tasks.firstOrNull { it.queueToken == r.q("queue_token") } ?: fail(404, "No such queue token")
        if (t.status != "assigned") fail(409, "The consultation is ${t.status}, not assigned to a doctor.")
        val body = try { gson.fromJson(String(r.body, Charsets.UTF_8), JsonObject::class.java) } catch (e: Exception) { null }
            ?: fail(400, "A JSON body is required.")
        @Suppress("UNCHECKED_CAST")
        val json = gson.fromJson(body, Map::class.java) as Map<String, Any?>
        val type = t.type ?: "chat"
        val minutes = if (type == "call") (json["minutes"] as? Number)?.toInt()?.takeIf { it >= 0 }
            ?: fail(400, "minutes (the call's length) is required for a call.") else 0
        @Suppress("UNCHECKED_CAST")
        val diagnosis = json["diagnosis"] as? Map<String, Any?> ?: emptyMap()
        @Suppress("UNCHECKED_CAST")
        val meds = (json["medications"] as? List<*> ?: emptyList<Any>()).filterIsInstance<Map<String, Any?>>()
        t.rx = Rx(json["concern"]?.toString() ?: "", diagnosis["objective"]?.toString() ?: "",
            diagnosis["subjective"]?.toString() ?: "", diagnosis["assessment"]?.toString() ?: "",
            meds.map { store.medication(it, t.id) }, now())
        t.status = "completed"; t.completedAt = t.rx!!.createdAt; t.type = type
        store.charge(t.user, type, minutes)
        return store.prescriptionJson(t)
    }

    private fun expiry() = System.currentTimeMillis() / 1000 + 3600

    /**
     * Builds a token with the header {"alg":"none","typ":"JWT"}, the payload as URL-safe Base64
     * without padding, and an empty signature after the final dot. A Twilio access token is signed
     * with HS256 and carries grants, so this token holds only the given claims, such as identity
     * or client, plus exp, and is unsigned.
     */
    private fun jwt(payload: Map<String, Any?>): String {
        val e = Base64.getUrlEncoder().withoutPadding()
        return e.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".toByteArray()) + "." +
            e.encodeToString(gson.toJson(payload).toByteArray()) + "."
    }
}

fun main(args: Array<String>) {
    val server = BackendServer().start(args.getOrNull(0)?.toInt() ?: 8080)
    println(server.baseUrl)
}
