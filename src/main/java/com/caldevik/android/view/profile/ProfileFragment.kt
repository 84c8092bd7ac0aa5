/*
 * Shows the stored user's profile and lets the user edit it in place. onViewCreated fills the
 * three spinners, disables the fields, draws the user from getUser() and attaches both presenters.
 * The first press of the edit button unlocks the fields; the second reads them and sends them to
 * profilePresenter, and onUserEdited then stores the result as JSON under "key_user" and returns
 * to view mode. A preference listener, live from onActivityCreated to onDestroyView, redraws the
 * views whenever "key_user" changes. Cropped photos and medical history choices come back through
 * onActivityResult.
 */
package com.caldevik.android.view.profile

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.User
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.util.DialogFactory
import com.caldevik.android.view.account_settings.AccountSettingsFragment
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabilityView
import com.caldevik.android.view.chat_call_availability.ChatAndCallAvailabityPresenter
import com.caldevik.android.view.prescription_details.ProfileMvpView
import com.caldevik.android.view.registration_medication_history.RegistrationMedicalHistory
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_profile.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

class ProfileFragment : BaseFragment(), DialogFactory.OnGenderPickedListener, ChatAndCallAvailabilityView,
    ProfileMvpView, DatePickerDialog.OnDateSetListener {

    /**
     * Both presenters are attached at the end of onViewCreated, and their results come back
     * through the ProfileMvpView and ChatAndCallAvailabilityView callbacks below.
     */
    private val profilePresenter = ProfilePresenter()
    /**
     * Built in initView with this fragment as its listener, so a pick lands in onGenderPicked.
     */
    private var genderDialogFragment: DialogFactory.GenderPickerFragment? = null

    private val chatAndCallAvailabilityPresenter = ChatAndCallAvailabityPresenter()

    /**
     * Holds the most recently cropped image, which is set in onActivityResult just before it is
     * uploaded.
     */
    var mUri: Uri? = null

    private val TAG = ProfileFragment::class.java.simpleName

    /**
     * Holds 27 entries, one per inch, from 5'0 to 7'2. A stored height is matched by exact text in
     * updateUser(user), so indexOf returns -1 for any value outside this list.
     */
    val heights by lazy {
        val heightArray = arrayListOf<String>()
        heightArray.add(5.toString() + "'" + "0")
        heightArray.add(5.toString() + "'" + 1)
        heightArray.add(5.toString() + "'" + 2)
        heightArray.add(5.toString() + "'" + 3)
        heightArray.add(5.toString() + "'" + 4)
        heightArray.add(5.toString() + "'" + 5)
        heightArray.add(5.toString() + "'" + 6)
        heightArray.add(5.toString() + "'" + 7)
        heightArray.add(5.toString() + "'" + 8)
        heightArray.add(5.toString() + "'" + 9)
        heightArray.add(5.toString() + "'" + 10)
        heightArray.add(5.toString() + "'" + 11)
        heightArray.add(6.toString() + "'" + 0)
        heightArray.add(6.toString() + "'" + 1)
        heightArray.add(6.toString() + "'" + 2)
        heightArray.add(6.toString() + "'" + 3)
        heightArray.add(6.toString() + "'" + 4)
        heightArray.add(6.toString() + "'" + 5)
        heightArray.add(6.toString() + "'" + 6)
        heightArray.add(6.toString() + "'" + 7)
        heightArray.add(6.toString() + "'" + 8)
        heightArray.add(6.toString() + "'" + 9)
        heightArray.add(6.toString() + "'" + 10)
        heightArray.add(6.toString() + "'" + 11)
        heightArray.add(7.toString() + "'" + 0)
        heightArray.add(7.toString() + "'" + 1)
        heightArray.add(7.toString() + "'" + 2)
        heightArray
    }
    /**
     * The loop 0..167 is inclusive, so it runs 168 times and yields the strings "28" through "195"
     * (28 + 167). A weight's spinner position is therefore its value minus 28, for example "70" is
     * at 42.
     */
    val weights by lazy {
        val weightArray = arrayListOf<String>()
        var weightCounter = 28
        for (i in 0..167) {
            weightArray.add(weightCounter++.toString())
        }
        weightArray
    }
    /**
     * The order sets the spinner positions: "kg" is at 0 and "lbs" at 1. The saved weight uses the
     * form "<number> <unit>", such as "70 kg".
     */
    val weightUnits = listOf("kg", "lbs")

    /**
     * Reacts only to the "key_user" key. It parses the stored JSON back into a User with gson and
     * redraws every profile view from it.
     */
    var onSharedPreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            when (key) {
                "key_user" -> {
                    if (key?.isNotBlank() == true) {
                        sharedPreferences?.getString(key, "").let { jsonUser ->
                            val user = gson.fromJson(jsonUser, User::class.java)
                            updateUser(user)
                        }
                    }
                }
            }
        }

    }

    /**
     * Switches every child of view_edit_fields and the three spinners together. It is called with
     * false at start-up and after a save, and with true on entering edit mode.
     */
    private fun enableEdts(enableEdt: Boolean) {
        for(i in 0.. view_edit_fields.childCount - 1) {
            view_edit_fields.getChildAt(i).isEnabled = enableEdt
        }
        spinner_profile_height.isEnabled = enableEdt
        spinner_weight.isEnabled = enableEdt
        spinner_weight_title.isEnabled = enableEdt
    }

    private fun initView(view: View) {
        genderDialogFragment = DialogFactory.GenderPickerFragment().apply {
            setOnGenderPickedListener(this@ProfileFragment)
        }

        initBackButton(view)
    }



    override fun showEditProfile() {
        toggleEditView()
    }

    /**
     * Undoes the else branch of toggleEditView: the edit label returns, settings is shown again
     * and the photo button is hidden.
     */
    private fun setOnViewMode() {
        btn_edit_profile?.text = getString(R.string.edit_profile)
        btn_account_settings.visibility = View.VISIBLE
        btn_edit.visibility = View.INVISIBLE
    }

    private fun setUpViewAsPremium(premium : Boolean) {
        txt_premium.visibility = if(premium) View.VISIBLE else View.GONE
        img_premium.visibility = if(premium) View.VISIBLE else View.GONE
    }

    /**
     * The picker opens preset to today, and because the callback is this fragment, the chosen date
     * arrives in onDateSet.
     */
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        SpinnerDatePickerDialogBuilder()
            .context(activity)
            .callback(this)
            .defaultDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            .build().show()
    }


    /**
     * The mode is read from the button's current label. Only the exact text "SAVE" counts as edit
     * mode, so R.string.save must resolve to that text for a second press to submit. Submitting
     * does not leave edit mode here; that happens in onUserEdited once the presenter reports
     * success.
     */
    private fun toggleEditView() {
        if (btn_edit_profile.text == "SAVE") {
            updateUser()
            edt_mobile_no.hint = "eg. 09123456789"
        } else {
            edt_mobile_no.hint = ""
            enableEdts(true)
            btn_edit_profile?.text = getString(R.string.save)
            btn_account_settings.visibility = View.GONE
            btn_edit.visibility = View.VISIBLE
        }

    }

    /**
     * Joins weight as "<value> <unit>", for example "70" and "kg" give "70 kg", which is the form
     * updateUser(user) splits on a space. The fifth argument is always passed as an empty string.
     */
    private fun updateUser() {
        val height = spinner_profile_height.selectedItem.toString()
        val weightHolder = spinner_weight.selectedItem.toString()
        val weightTitle = spinner_weight_title.selectedItem.toString()
        val weight = "$weightHolder $weightTitle"

        val mobileNo = edt_mobile_no.text.toString()
        val birthDay = txt_profile_date.text.toString()
        val gender = edt_profile_gender.text.toString()
        val specialCon = edt_profile_special_con.text.toString()

        profilePresenter.updateUserInfo(height, weight, mobileNo, birthDay, "", gender, specialCon)

    }

    /**
     * Views outside the let block are still set when user is null; they then receive null values
     * and Glide loads a null model.
     */
    private fun updateUser(user: User?) {
        user?.let {
            txt_profile_name.text = "${user.first_name} ${user.last_name}"
            if(it.isPremium) {
                setUpViewAsPremium(true)
            } else {
                setUpViewAsPremium(false)
            }
            // Example: "70 kg" splits into ["70","kg"], which selects weight 42 and unit 0. A
            // weight with no space makes index [1] throw; the exception is swallowed, so the unit
            // and height selections after it are skipped.
            try {
                val userWeightArray = user.weight.split(" ")
                spinner_weight.setSelection(weights.indexOf(userWeightArray[0]))
                spinner_weight_title.setSelection(weightUnits.indexOf(userWeightArray[1]))
                spinner_profile_height.setSelection(heights.indexOf(user.height))
            } catch (e: Exception) {
            }
        }


        edt_mobile_no.setText(user?.mobile_no)
        txt_profile_date.text = user?.birthday
        // The age is derived from the birthday only here, so a date picked in onDateSet does not
        // change it until the user is redrawn.
        edt_profile_age.setText(CommonUtils.getAge(user?.birthday))
        edt_profile_gender.text = user?.gender
        edt_profile_special_con.text = user?.special_condition
        Glide.with(this)
            .applyDefaultRequestOptions(RequestOptions().circleCrop().placeholder(R.drawable.rounded_white))
            .load(user?.picture)
            .into(img_user)
    }

    /**
     * Handles two requests. On a successful crop the image is uploaded and shown at once, without
     * waiting for the upload. Request 10002 is the medical history screen started from the touch
     * listener in onViewCreated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                mUri = result.uri
                profilePresenter.uploadPhoto(mUri)

                Glide.with(this)
                    .load(result.uri)
                    .apply(RequestOptions.circleCropTransform())
                    .into(img_user)


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Log.e(TAG, "ok " + error.toString())
            }
        } else if(requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            var healthSpecList : ArrayList<String>? = null
            if (data != null) {
                healthSpecList = data.getStringArrayListExtra("extra_medication_histories")
            }
            // joinToString uses ", ", which matches the split on "," plus trim used when the
            // screen is opened, so the list survives a round trip. If data is null the field is
            // set to null.
            edt_profile_special_con.text = healthSpecList?.joinToString()
        }
    }

    override fun onGenderPicked(gender: String?) {
        edt_profile_gender.text = gender
    }

    /**
     * Copies the call and chat counts and the subscription type into the stored user, saves it,
     * then redraws. Nothing happens when getUser() returns null.
     */
    override fun onChatAndCallAvailability(chatAndCallAvailability: ChatAndCallAvailability) {
        getUser()?.let {
            it.numOfCalls = "${chatAndCallAvailability.noOfCallsInMinutes}"
            it.numOfChat = "${chatAndCallAvailability.noOfChats}"
            it.get_subscription_type = chatAndCallAvailability.getSubscriptionType
            saveUser(it)
            updateUser(it)
        }
    }

    /**
     * Reloads both the profile and the call and chat counts from their presenters.
     */
    override fun onRequestRefresh() {
        profilePresenter.getUserInfo()
        chatAndCallAvailabilityPresenter.getNumOfCallsAndChat()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // Registered here and removed in onDestroyView, so both calls use the same listener
            // instance and it runs only while the views it fills exist.
            PreferenceManager.getDefaultSharedPreferences(it)?.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let {
            PreferenceManager.getDefaultSharedPreferences(it)?.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        }
    }

    /**
     * Writing "key_user" here also fires the preference listener while it is registered, so the
     * views are drawn from the parsed JSON as well as by the updateUser call below.
     */
    override fun onUserEdited(user: User?) {
        val userJson = gson.toJson(user)
        activity?.let {
            PreferenceManager.getDefaultSharedPreferences(it)?.edit()?.putString("key_user", userJson)?.apply()
        }
        enableEdts(false)
        setOnViewMode()
        updateUser(user)
    }

    /**
     * Both overloads show the same alert with the "oops" title; this one takes text and the next
     * takes a string resource id.
     */
    override fun onError(errorString: String) {
        activity?.alert(errorString, getString(R.string.oops)) { okButton { } }?.show()
    }

    override fun onError(errorStringResource: Int) {
        activity?.alert(getString(errorStringResource), getString(R.string.oops)) { okButton { } }?.show()
    }

    /**
     * A null result is ignored, so the views keep what they already show.
     */
    override fun onUserLoaded(user: User?) {
        user?.let {
            updateUser(user)
            saveUser(user)
        }
    }

    /**
     * initView works only through the passed root view, because the synthetic view properties used
     * elsewhere resolve through the fragment's view, which is not set until this method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false).apply {
            initView(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        btn_edit.setOnClickListener {
            context?.let {
                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(it, this)
            }

        }

        // On ACTION_DOWN it opens the history screen with the current entries. It returns true for
        // every event, so the view's own touch handling never runs.
        edt_profile_special_con.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val intent = Intent(activity, RegistrationMedicalHistory::class.java)
                            .putExtra("extra_from_reg", false)
                        // Example: "Asthma, Diabetes" becomes ["Asthma","Diabetes"]. An empty
                        // field becomes a one-item list holding an empty string.
                        val mediHistoryValueList =
                            ArrayList(edt_profile_special_con.text.toString().split(",")
                                .map { it.trim() })
                        intent.putStringArrayListExtra("extra_medication_histories", mediHistoryValueList)
                        startActivityForResult(intent, 10002)
                        return true
                    }
                }
                return true
            }
        })

        edt_profile_gender.setOnClickListener {
            genderDialogFragment?.show(fragmentManager, "Gender Dialog")
        }


        // Account settings opens as a child fragment of this one.
        btn_account_settings.setOnClickListener {
            addChildFragment(AccountSettingsFragment.newInstance())
        }

        // The adapters must be set before updateUser(getUser()) runs below, because setSelection
        // indexes into these lists.
        spinner_weight.adapter = StringListAdapter(
            activity,
            R.layout.custom_dropdown_item_profile,
            R.id.txt_title_profile,
            weights
        )
        spinner_profile_height.adapter = StringListAdapter(
            activity,
            R.layout.custom_dropdown_item_profile,
            R.id.txt_title_profile,
            heights
        )
        spinner_weight_title.adapter = StringListAdapter(
            activity,
            R.layout.custom_dropdown_item_profile,
            R.id.txt_title_profile,
            weightUnits
        )

        btn_edit_profile.setOnClickListener {
            toggleEditView()
        }

       txt_profile_date.setOnClickListener {
            showDatePicker()
       }

        // Start-up order: lock the fields, draw the stored user, then attach the presenters so
        // that their callbacks find views that are already filled.
        enableEdts(false)
       updateUser(getUser())
        profilePresenter.attachView(this)
        chatAndCallAvailabilityPresenter.attachView(this)

    }

    /**
     * monthOfYear is zero-based like Calendar's, so 0 is written as "01" in the MM field. Only the
     * date text changes; the age field is left as it was.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        cal.set(year, monthOfYear, dayOfMonth)
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy")
        val date = dateFormatter.format(cal.time)
        txt_profile_date.text = date
    }
}
