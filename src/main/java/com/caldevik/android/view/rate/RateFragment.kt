/*
 * Shows the doctor from a prescription and lets the user rate the consultation with stars and a
 * comment, or leave with no thanks. Two presenters use this fragment as their view. RatePresenter
 * sends the rating, and the chat-and-call presenter looks up outstanding chat and call balances
 * when the view is created. A positive balance opens a settlement dialog over the screen. The
 * activity finishes when the user declines or once the rating has been accepted.
 */
package com.caldevik.android.view.rate

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.Prescription
import com.caldevik.android.util.requireView
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabilityView
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabityPresenter
import com.caldevik.android.view.widget.SettlementDialog

import android.support.v7.widget.AppCompatTextView

class RateFragment : BaseFragment(), ChatAndCallAvailabilityView, RateMvpView {

    /**
     * Read from the arguments in onCreateView. It is null if the fragment was made without
     * newInstance, and then the doctor's name is left empty.
     */
    private var prescription: Prescription? = null


    private val ratePresenter: RatePresenter = RatePresenter()
    /**
     * Created and attached on first use, which is the balance request in onCreateView, so it is
     * attached before that request starts.
     */
    private val chatAndCallAvailabityPresenter: ChatAndCallAvailabityPresenter by lazy {
        val presenter = ChatAndCallAvailabityPresenter()
        presenter.attachView(this)
        presenter
    }

    override fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability) {
        try {
            // Either balance above zero is enough: a chat balance of 0 and a call balance of 12.5
            // still shows the dialog. A balance that fails to convert, or a dialog that cannot be
            // shown, is only logged.
            if (chatAndCallAvailability.chatAmountBalance.toFloat() > 0 || chatAndCallAvailability.callAmountBalance.toFloat() > 0) {
                SettlementDialog.newInstance(chatAndCallAvailability).show(childFragmentManager, "settlement")
            }
        } catch (e: Exception) {
            Log.e("RateFragment", "Something went wrong")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        prescription = arguments?.getParcelable("extra_prescription")
        // The presenters are attached here rather than in onViewCreated, so the balance request
        // starts before the layout is inflated.
        ratePresenter.attachView(this)
        chatAndCallAvailabityPresenter.getNumOfCallsAndChat()
        return inflater.inflate(R.layout.fragment_summary_rate, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both presenters are detached only when the fragment itself is destroyed, not when its
        // view is.
        ratePresenter.detachView()
        chatAndCallAvailabityPresenter.detachView()
    }

    override fun onError(errorStringResource: Int) {
        Toast.makeText(activity, getString(errorStringResource), Toast.LENGTH_SHORT).show()
    }

    override fun onRequestRefresh() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.txt_no_thanks).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.finish()
            }
        })
        Glide.with(this).applyDefaultRequestOptions(RequestOptions().circleCrop().placeholder(R.drawable.rounded_white)).load(prescription?.agent?.profile_pic).into(requireView().findViewById<ImageView>(R.id.image_doctor))
        requireView().findViewById<AppCompatTextView>(R.id.txt_doctor_name).text = prescription?.agent?.name
        requireView().findViewById<AppCompatTextView>(R.id.txt_rate).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ratings are truncated to whole stars. A half-star rating of 0.5 becomes 0 and is
                // treated as blank, while 3.5 is sent as 3.
                if(requireView().findViewById<RatingBar>(R.id.ratingbar_user).rating.toInt() > 0) {
                    ratePresenter.rateConsultation(prescription?.id.toString(), requireView().findViewById<RatingBar>(R.id.ratingbar_user).rating.toInt(), requireView().findViewById<EditText>(R.id.edt_comment).text.toString())
                } else {
                    Toast.makeText(activity, "This rating appears to be blank.", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // The done action only appears when the input type is single-line text, so it is set
        // together with that type.
        requireView().findViewById<EditText>(R.id.edt_comment).imeOptions = EditorInfo.IME_ACTION_DONE
        requireView().findViewById<EditText>(R.id.edt_comment).setRawInputType(InputType.TYPE_CLASS_TEXT)
    }

    /**
     * Called by RatePresenter once the rating is accepted. It thanks the user and closes the
     * screen.
     */
    override fun onRateCompleted() {
        Toast.makeText(activity, getString(R.string.thank_you_feedback), Toast.LENGTH_SHORT).show()
        activity?.finish()
    }

    companion object {
        /**
         * Stores the prescription under the key that onCreateView reads, so the two keys must stay
         * the same.
         */
        fun newInstance(prescription : Prescription) : RateFragment {
            val rateFragment = RateFragment()
            val bundle = Bundle()
            bundle.putParcelable("extra_prescription", prescription)
            rateFragment.arguments = bundle
            return rateFragment
        }
    }
}
