/*
 * Builds an alert dialog from the ChatAndCallAvailability that newInstance stores in the
 * fragment's arguments, so the dialog can be rebuilt from them when the fragment is recreated.
 */
package com.caldevik.android.view.widget

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.view.settlement.SettlementActivity

/**
 * Tells the user what is owed and offers to settle it in SettlementActivity.
 */
class SettlementDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without arguments the availability is null, and the dialog then has no message while the
        // Settle button still passes null to SettlementActivity.
        val availability = arguments?.getParcelable<ChatAndCallAvailability>(EXTRA_CHAT_AND_CALL)
        // The message joins settlementStatement and totalPriceStatement directly, and Later only
        // dismisses the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle("Settle your balance")
            .setMessage(availability?.let { it.settlementStatement + it.totalPriceStatement })
            .setPositiveButton("Settle") { _, _ -> startActivity(SettlementActivity.newIntent(context, availability)) }
            .setNegativeButton("Later", null)
            .create()
    }

    companion object {
        private const val EXTRA_CHAT_AND_CALL = "extra_chat_and_call"

        fun newInstance(chatAndCallAvailability: ChatAndCallAvailability): SettlementDialog =
            SettlementDialog().apply {
                arguments = Bundle().apply { putParcelable(EXTRA_CHAT_AND_CALL, chatAndCallAvailability) }
            }
    }
}
