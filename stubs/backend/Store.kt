// Stand-in for the app's REST backend, which can't be had: the in-memory state behind
// BackendServer (accounts, sessions, consultations, prescriptions, uploads), seeded from
// seed.json on the class path, and the JSON shapes the app's models read.
package backend

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// ---- seed.json (read with snake_case keys; every field has a default) ----

class Plan(var id: Int = 0, var type: String = "", var duration: String = "", var noOfChats: Int = 0,
           var callMinutes: Int = 0, var price: String = "0", var isDefault: Boolean = false,
           var createdAt: String = "", var updatedAt: String = "")

class Doctor(var name: String = "", var username: String = "", var middleName: String = "",
             var lastName: String = "", var specialization: String = "", var gender: String = "",
             var licenseNo: String = "", var sid: String = "", var profilePic: String = "",
             var agentCreatedAt: String = "", var availableForChat: Boolean = false,
             var availableForCall: Boolean = false)

class NewsItem(var id: Int = 0, var title: String = "", var author: String = "",
               var shortDescription: String = "", var content: String = "", var isFeatured: Boolean = false,
               var createdAt: String = "", var updatedAt: String = "", var articleImage: String = "")

class SeedVoucher(var code: String = "", var plan: String = "", var used: Boolean = false, var usedBy: String = "")

class Rates(var chat: String = "0", var callMinute: String = "0")

class Seed(var plans: List<Plan> = emptyList(), var rates: Rates = Rates(), var news: List<NewsItem> = emptyList(),
           var vouchers: List<SeedVoucher> = emptyList(), var doctors: List<Doctor> = emptyList())

// ---- runtime state ----

class Account(val id: Int, val email: String, val passwordHash: String?, val loginType: String, val createdAt: String) {
    var firstName = ""; var lastName = ""; var fullName = ""; var mobileNo = ""; var address = ""
    var age = ""; var gender = ""; var height = ""; var weight = ""; var birthday = ""; var birthplace = ""
    var specialCondition = ""; var picture = ""; var updatedAt = createdAt
    var plan = NO_PLAN; var chats = 0; var minutes = 0
    var chatBalance: BigDecimal = BigDecimal.ZERO; var callBalance: BigDecimal = BigDecimal.ZERO
    val fcmKeys = LinkedHashMap<String, String>() // device id -> FCM key
}

/** A consultation: waiting -> assigned (a doctor took it) -> completed, or cancelled. */
class Task(val id: Int, val sid: String, val queueToken: String, val user: Account, val createdAt: String) {
    var channelSid: String? = null; var genderPref: String? = null; var type: String? = null
    var status = "waiting"; var doctor: Doctor? = null; var completedAt = ""; var cancelledAt = ""
    var rx: Rx? = null; var rating: Int? = null; var comments = ""
}

/** A prescription; its id is its task's id. status 1 = claimed (claimed or emailed). */
class Rx(val concern: String, val objective: String, val subjective: String, val assessment: String,
         val medications: List<Map<String, Any?>>, val createdAt: String) {
    var status = 0; var emailed = false
}

class Upload(val contentType: String, val bytes: ByteArray)

const val NO_PLAN = "None"

private val random = SecureRandom()
fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun sha256(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
fun money(b: BigDecimal): String = b.setScale(2, RoundingMode.HALF_UP).toPlainString()

class Store(seedJson: String) {
    val seed: Seed = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        .fromJson(seedJson, Seed::class.java)
    val accounts = ArrayList<Account>()
    val sessions = HashMap<String, Account>()
    val tasks = ArrayList<Task>()
    val uploads = HashMap<String, Upload>()
    private var medicationIds = 0

    init {
        require(seed.plans.isNotEmpty()) { "seed.json has no plans" }
    }

    // ---- accounts ----

    fun account(email: String): Account? = accounts.firstOrNull { it.email.equals(email.trim(), true) }

    fun createAccount(email: String, password: String?, loginType: String): Account {
        val hash = password?.let { val salt = hex(8); salt + ":" + sha256(salt + it) }
        val a = Account(accounts.size + 1, email.trim().lowercase(), hash, loginType, now())
        setPlan(a, seed.plans.firstOrNull { it.isDefault } ?: seed.plans.first())
        accounts.add(a)
        return a
    }

    fun passwordMatches(a: Account, password: String): Boolean {
        val hash = a.passwordHash ?: return false
        return sha256(hash.substringBefore(':') + password) == hash.substringAfter(':')
    }

    fun newSession(a: Account): String = hex(20).also { sessions[it] = a }

    // ---- plans and charges ----

    fun plan(type: String): Plan? = seed.plans.firstOrNull { it.type.equals(type, true) }

    fun setPlan(a: Account, p: Plan) { a.plan = p.type; a.chats = p.noOfChats; a.minutes = p.callMinutes }

    /** Counts go below zero past the plan; each unit past zero adds the seed's rate to the balance. */
    fun charge(a: Account, type: String, minutes: Int) {
        if (type == "call") {
            a.callBalance += BigDecimal(seed.rates.callMinute) * BigDecimal(overage(a.minutes, minutes))
            a.minutes -= minutes
        } else {
            a.chatBalance += BigDecimal(seed.rates.chat) * BigDecimal(overage(a.chats, 1))
            a.chats -= 1
        }
    }

    private fun overage(left: Int, used: Int) = maxOf(0, used - maxOf(left, 0))

    fun owes(a: Account) = a.chatBalance.signum() > 0 || a.callBalance.signum() > 0

    /** Doctors of that gender (any when blank) available for that type (either when unknown). */
    fun availableDoctors(gender: String?, type: String?): Int = seed.doctors.count {
        (gender.isNullOrBlank() || it.gender == gender) && when (type) {
            "chat" -> it.availableForChat
            "call" -> it.availableForCall
            else -> it.availableForChat || it.availableForCall
        }
    }

    // ---- consultations ----

    fun newTask(a: Account): Task = Task(tasks.size + 1, "WT" + hex(16), hex(16), a, now()).also { tasks.add(it) }

    fun queueNumber(t: Task): Int =
        if (t.status != "waiting") 0 else tasks.filter { it.status == "waiting" }.indexOf(t) + 1

    fun medication(m: Map<String, Any?>, prescriptionId: Int): Map<String, Any?> =
        linkedMapOf<String, Any?>("id" to ++medicationIds, "prescription_id" to prescriptionId).apply {
            for (k in listOf("brand_name", "generic_name", "dosage", "form", "quantity", "instruction",
                "purpose", "description", "container")) put(k, m[k]?.toString() ?: "")
            put("cms_medicine_id", (m["cms_medicine_id"] as? Number)?.toInt() ?: m["cms_medicine_id"]?.toString()?.toIntOrNull() ?: 0)
            put("alarm_time", ""); put("created_at", now())
        }

    // ---- JSON shapes of the app's models ----

    fun userJson(a: Account): Map<String, Any?> = linkedMapOf(
        "id" to a.id, "full_name" to a.fullName, "first_name" to a.firstName, "last_name" to a.lastName,
        "email" to a.email, "mobile_no" to a.mobileNo, "address" to a.address, "age" to a.age,
        "gender" to a.gender, "height" to a.height, "weight" to a.weight, "birthday" to a.birthday,
        "birthplace" to a.birthplace, "special_condition" to a.specialCondition, "picture" to a.picture,
        "login_type" to a.loginType, "account_sid" to "", "auth_token" to "", "created_at" to a.createdAt,
        "updated_at" to a.updatedAt, "num_of_calls" to a.minutes.toString(), "num_of_chat" to a.chats.toString(),
        "get_subscription_type" to a.plan)

    fun planJson(p: Plan): Map<String, Any?> = linkedMapOf(
        "id" to p.id, "type" to p.type, "duration" to p.duration, "no_of_calls" to p.callMinutes.toString(),
        "no_of_chats" to p.noOfChats.toString(), "price" to p.price, "agent_created_at" to p.createdAt,
        "updated_at" to p.updatedAt)

    fun agentJson(d: Doctor?): Map<String, Any?>? = d?.let {
        linkedMapOf("name" to it.name, "username" to it.username, "profile_pic" to it.profilePic,
            "specialization" to it.specialization, "agent_created_at" to it.agentCreatedAt, "sid" to it.sid,
            "license_no" to it.licenseNo, "middle_name" to it.middleName, "last_name" to it.lastName,
            "gender" to it.gender)
    }

    fun newsJson(n: NewsItem): Map<String, Any?> = linkedMapOf(
        "id" to n.id, "title" to n.title, "date" to displayDate(n.createdAt), "author" to n.author,
        "content" to n.content, "short_description" to n.shortDescription,
        "is_featured" to if (n.isFeatured) "1" else "0", "created_at" to n.createdAt, "updated_at" to n.updatedAt,
        // always one image: the home feed's card reads article_image.first()
        "article_image" to listOf(mapOf("path" to n.articleImage.ifBlank { null })), "type" to "news_default")

    private fun displayDate(s: String): String = try {
        LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .format(DateTimeFormatter.ofPattern("MMMM d, yyyy", java.util.Locale.ENGLISH))
    } catch (e: Exception) { s }

    fun prescriptionJson(t: Task): Map<String, Any?> {
        val rx = t.rx!!
        return linkedMapOf("id" to t.id, "agent_id" to (t.doctor?.username ?: ""),
            "prescription_created_at" to rx.createdAt, "created_at" to rx.createdAt, "concern" to rx.concern,
            "status" to rx.status, "emailed" to rx.emailed, "agent" to agentJson(t.doctor), "is_finished" to true,
            "diagnosis" to diagnosisJson(t), "medication" to rx.medications, "queue_token" to t.queueToken)
    }

    private fun diagnosisJson(t: Task): Map<String, Any?>? = t.rx?.let {
        linkedMapOf("task_id" to t.id.toString(), "objective" to it.objective, "subjective" to it.subjective,
            "assessment" to it.assessment)
    }

    fun medicationRespJson(t: Task): Map<String, Any?> =
        linkedMapOf("id" to (if (t.rx != null) t.id else 0), "concern" to (t.rx?.concern ?: ""),
            "date_issued" to (t.rx?.createdAt ?: ""))

    fun activityJson(t: Task): Map<String, Any?> {
        val done = if (t.status == "completed") 1 else 0
        val reason = when (t.status) {
            "completed" -> "Completed"
            "cancelled" -> "Cancelled by the patient"
            else -> "In progress"
        }
        return linkedMapOf("id" to t.id, "type" to t.type, "created_at" to t.createdAt,
            "date_completed" to t.completedAt, "is_completed" to done, "diagnosis" to diagnosisJson(t),
            "medication" to medicationRespJson(t), "task_status" to mapOf("is_completed" to done, "reason" to reason),
            "agent" to agentJson(t.doctor), "rating" to t.rating, "comments" to t.comments)
    }
}
