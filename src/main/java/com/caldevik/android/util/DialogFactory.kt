package com.caldevik.android.util

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.caldevik.android.R

object DialogFactory {

    interface OnGenderPickedListener {
        fun onGenderPicked(gender: String?)
    }

    /**
     * Offers the genders that registration offers.
     */
    class GenderPickerFragment : DialogFragment() {
        private var listener: OnGenderPickedListener? = null

        fun setOnGenderPickedListener(l: OnGenderPickedListener) {
            listener = l
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val genders = resources.getStringArray(R.array.genders)
            return AlertDialog.Builder(requireContext())
                .setTitle("Gender")
                .setItems(genders) { _, which -> listener?.onGenderPicked(genders[which]) }
                .create()
        }
    }
}
