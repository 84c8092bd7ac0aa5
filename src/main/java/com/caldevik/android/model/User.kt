package com.caldevik.android.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * The patient, as the backend sends it and as the users table keeps it.
 */
@Entity(tableName = "users")
data class User(
    var full_name: String = "",
    var email: String = "",
    var account_sid: String = "",
    var password: String = "",
    var mobile_no: String = "",
    @PrimaryKey
    var address: String = "",
    var age: String = "",
    var gender: String = "",
    var height: String = "",
    var weight: String = "",
    var birthday: String = "",
    var birthplace: String = "",
    var special_condition: String = "",
    var picture: String = "",
    @ColumnInfo(name = "agent_created_at")
    var created_at: String = "",
    var auth_token: String = "",
    var updated_at: String = "",
    var first_name: String = "",
    var last_name: String = "",
    var login_type: String = "",
    var numOfCalls: String? = null,
    var numOfChat: String? = null,
    var get_subscription_type: String = ""
) {
    /**
     * Computed from the plan's type, so it is neither a column nor a JSON field.
     */
    val isPremium: Boolean
        get() = get_subscription_type.equals("Premium", ignoreCase = true)
}
