/*
 * Holds a Parcelable, Gson-mapped snapshot of call and chat availability and derives
 * payment-reminder text from the two balance strings. The balances stay strings and are parsed
 * with toFloat on every getter read, so a non-numeric balance throws NumberFormatException.
 */
package com.caldevik.android.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ChatAndCallAvailability(
    @SerializedName("can_call")
    var canCall: Boolean = false,

    @SerializedName("can_chat")
    var canChat: Boolean = false,

    @SerializedName("no_of_chats")
    var noOfChats: Int = 0,

    @SerializedName("available_doctor_on_chat")
    var availableDoctorOnChat: Int = 0,

    @SerializedName("available_doctor_on_call")
    var availableDoctorOnCall: Int = 0,

    @SerializedName("no_of_calls_in_minutes")
    var noOfCallsInMinutes: Int = 0,

    @SerializedName("get_subscription_type")
    var getSubscriptionType: String = "",

    @SerializedName("call_amount_balance")
    var callAmountBalance: String = "0",

    @SerializedName("chat_amount_balance")
    var chatAmountBalance: String = "0",

    @SerializedName("error_message")
    var errorMessage: String = "",

    @SerializedName("message")
    var message: String = "",

    @SerializedName("error_code")
    var error_code: Int? = 0,

    var isCall: Boolean = false
) : Parcelable {

    val settlementStatement: String
        get() {
            // A section appears only when its balance parses above zero, and the count is shown as
            // its absolute value, so -30 prints as 30 minutes.
            val callStatement = if (callAmountBalance.toFloat() > 0) {
                "You have exceeded ${Math.abs(noOfCallsInMinutes)} minutes of calls\n" +
                        "which amounts ₱${callAmountBalance.toFloat()}\n\n"
            } else {
                ""
            }
            val chatStatement = if (chatAmountBalance.toFloat() > 0) {
                "You have exceeded ${Math.abs(noOfChats)} number of chats\n" +
                        "which amounts ₱${chatAmountBalance.toFloat()}\n\n"
            } else {
                ""
            }
            return callStatement+chatStatement
        }

    /**
     * Sum of both parsed balances; with the defaults "0" and "0" this is 0.0.
     */
    val totalPrice: Float
        get() {
            return callAmountBalance.toFloat() + chatAmountBalance.toFloat()
        }

    /**
     * toInt drops the fraction before abs is applied, so a total of 170.9 shows as ₱170 and -5.5
     * shows as ₱5.
     */
    val totalPriceStatement: String
        get() {
            return "Please settle the amount of " +
                    "₱${Math.abs(totalPrice.toInt())}\n" +
                    "to continue our services."
        }

}
