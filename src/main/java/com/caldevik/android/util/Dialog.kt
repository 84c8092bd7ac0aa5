package com.caldevik.android.util

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

object Dialog {

    /**
     * Asks whether to take an incoming call; it cannot be dismissed without a choice.
     */
    fun createIncomingCallDialog(accept: DialogInterface.OnClickListener?, reject: DialogInterface.OnClickListener?,
                                 context: Context): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle("Incoming call")
            .setMessage("A doctor is calling you")
            .setPositiveButton("Accept", accept)
            .setNegativeButton("Reject", reject)
            .setCancelable(false)
            .create()
}
