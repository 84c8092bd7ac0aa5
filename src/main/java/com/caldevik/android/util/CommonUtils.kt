/*
 * Stateless helpers for date formatting, age, input checks and connectivity, plus one cached,
 * persisted install ID. Date helpers never throw: any parse failure returns an empty string.
 */
package com.caldevik.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Patterns
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

object CommonUtils {

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy", e.g. "2020-03-01 14:05:00" becomes "01 Mar
     * 2020" in an English locale; a null or malformed input makes parse throw and returns "".
     */
    fun formatDate(dateStr: String?): String? {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = sdf.parse(dateStr)
            val outSDF = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
            return outSDF.format(date.time)
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * Same input format as formatDate, but keeps hours and minutes: "2020-03-01 14:05:00" becomes
     * "01 Mar 2020 14:05".
     */
    fun formatDateWithTime(dateStr: String?): String? {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = sdf.parse(dateStr)
            val outSDF = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
            return outSDF.format(date.time)
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * Strips the brackets from List.toString, so ["Email", "mobile no"] becomes "Email, Mobile
     * Number"; brackets inside an element are removed too.
     */
    fun formatListToReadableString(list : List<String>) : String {
        return list.toString().replace("[", "").replace("]", "").replace("mobile no", "Mobile Number")
    }

    /**
     * Empty until genId first runs; after that it holds the ID for the life of the process.
     */
    private var uniqueID = ""
    private const val PREF_UNIQUE_ID = "PREF_UNIQUE_ID"
    /**
     * Synchronized so that two first calls cannot each make and store a different UUID. The lookup
     * order is the in-memory field, then shared preferences, then a fresh UUID.
     */
    @Synchronized
    fun genId(context: Context): String {
        if (uniqueID.isEmpty()) {
            val sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE
            )
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, "")
            if (uniqueID.isEmpty()) {
                uniqueID = UUID.randomUUID().toString()
                val editor = sharedPrefs.edit()
                editor.putString(PREF_UNIQUE_ID, uniqueID)
                // apply writes asynchronously, but the field already holds the value, so later
                // calls in this process see it.
                editor.apply()
            }
        }
        return uniqueID
    }

    /**
     * Expects "dd/MM/yyyy"; null, empty or unparseable input returns "".
     */
    fun getAge(date: String?): String {
        return try {
            if (date == null || date.isEmpty()) return ""
            val today = Calendar.getInstance()
            val dob = Calendar.getInstance()
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            val birthDate = sdf.parse(date)
            dob.timeInMillis = birthDate.time
            var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
            // Takes one year off if this year's birthday hasn't come yet, by month and day (the day
            // of the year shifts in leap years). Born 10/06/2000 and checked on 01/03/2020 gives 19.
            if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) <
                dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH)) age--
            "$age"
        } catch (e: Exception) {
            ""
        }
    }

    fun isEmailValid(email: String): Boolean {
        val expression =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
        val pattern = Pattern.compile(expression)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetworkInfo is null when there is no default network, which counts as not
        // connected.
        val ni = cm.activeNetworkInfo
        return ni != null && ni.isConnected
    }

    /**
     * True only for six or more characters.
     */
    fun isPasswordValid(password: String): Boolean {
        return !(password.isEmpty() || password.length <= 5)
    }

    /**
     * Uses the platform EMAIL_ADDRESS pattern, which can accept addresses that isEmailValid
     * rejects.
     */
    fun isValidEmail(target: CharSequence?): Boolean {
        return if (target == null) false else android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

}
