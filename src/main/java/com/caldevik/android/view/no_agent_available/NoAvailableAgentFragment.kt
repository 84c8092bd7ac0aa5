/*
 * Shows the no-available-agent message with a retry button labelled from the type argument and a
 * cancel button. A retry tap is forwarded to the host through AvailabilityFragmentInterAction,
 * which is captured in onAttach. Cancel finishes the host activity directly.
 */
package com.caldevik.android.view.no_agent_available

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caldevik.android.R

class NoAvailableAgentFragment : Fragment() {

    var availabilityFragmentInterAction: AvailabilityFragmentInterAction? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement the interface leaves this null, and retry taps then do
        // nothing.
        availabilityFragmentInterAction = context as? AvailabilityFragmentInterAction
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_no_available_doctor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val type = arguments?.getString("type")
        // The label is the type upper-cased followed by AGAIN, so "call" gives "CALL AGAIN".
        this.view!!.findViewById<AppCompatTextView>(R.id.txt_call_again).text = "${type?.toUpperCase()} AGAIN"
        this.view!!.findViewById<AppCompatTextView>(R.id.txt_call_again).setOnClickListener {
            // Any type other than chat is retried as a call
            when (type) {
                // Without a type, the tap is ignored.
                null -> {
                }
                "chat" -> {
                    availabilityFragmentInterAction?.onClickRetry(false)
                }
                else -> {
                    availabilityFragmentInterAction?.onClickRetry(true)
                }
            }
        }
        this.view!!.findViewById<AppCompatTextView>(R.id.txt_cancel).setOnClickListener {
            activity?.finish()
        }
    }

    /**
     * The host activity implements this to receive retry taps. fromCall is false only for the chat
     * type.
     */
    interface AvailabilityFragmentInterAction {
        fun onClickRetry(fromCall: Boolean)
    }

    companion object {

        fun newInstance(type: String): NoAvailableAgentFragment = NoAvailableAgentFragment().apply {
            arguments = Bundle().apply { putString("type", type) }
        }
    }
}
