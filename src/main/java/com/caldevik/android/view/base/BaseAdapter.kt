/*
 * Backs a RecyclerView with one mixed list of model objects (users, prescriptions, activities,
 * news, medications, home feed entries and text headers) and picks a row layout for each item from
 * its class and, for several classes, its type string. getItemViewType maps each item to an
 * integer code, onCreateViewHolder inflates the layout for that code, and onBindViewHolder casts
 * the holder back and fills it, so all three must agree on every code. An optional header lives at
 * index 0 of mData, and addHeader, clear and updateHeader all rely on that. Taps and switch
 * changes go out through one optional listener, and the saved medications list decides which
 * medication switches start checked.
 */
package com.caldevik.android.view.base

import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.kyleduo.switchbutton.SwitchButton
import com.caldevik.android.R
import com.caldevik.android.model.HomeFeed
import com.caldevik.android.model.Medications
import com.caldevik.android.model.News
import com.caldevik.android.model.Prescription
import com.caldevik.android.model.User
import com.caldevik.android.model.UserActivities
import com.caldevik.android.model.formattedTitle
import com.caldevik.android.model.getTitleColor
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.util.RecyclerUtil

@Suppress("NestedLambdaShadowedImplicitParameter")
class BaseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = BaseAdapter::class.java.simpleName
    /**
     * View type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; they
     * only need to be distinct, and -1 is left for items of an unmatched class.
     */
    private val HEADER_TYPE_SMALL: Int = 0
    private val HEADER_DEFAULT: Int = 1;
    private val HEADER_TYPE_MEDICATION: Int = 2;
    private val HEADER_USER_VIEW: Int = 3;
    private val FEATURED_NEWS: Int = 4;
    private val NEWS: Int = 5;
    private val COMPLETED_ACTIVITY: Int = 6;
    private val PRESCRIPTION_ISSUED: Int = 7;
    private val PRESCRIPTIONS: Int = 8;
    private val PRESC_MEDICINES: Int = 9;

    /**
     * Positions in the list are adapter positions, and each element's class decides its row. None
     * of the mutators below call a notify method except setSavedMedication, so callers must notify
     * the adapter after changing the data.
     */
    val mData = ArrayList<Any>()

    /**
     * Medications the user has alarms for; rows bound after it is set start with their switch
     * checked when a matching medicine id is present.
     */
    private var saveMedications: List<Medications> = emptyList()

    /**
     * Stays null until setOnItemTagClickListener is called; every callback uses a safe call, so
     * taps before then are dropped.
     */
    private var itemTagClickListener: RecyclerUtil.ObjectClickListener? = null

    /**
     * Linear scan by cms_medicine_id alone, so two different Medications objects with the same id
     * both count as having an alarm; an empty saved list gives false.
     */
    private fun isPrescriptionHasAlarm(medications: Medications): Boolean {
        for (saving: Medications in saveMedications) {
            if (medications.cms_medicine_id == saving.cms_medicine_id) {
                return true
            }
        }
        return false
    }


    fun addData(data: Any) {
        mData.add(data)
    }

    fun addAll(data: Collection<Any>) {
        mData.addAll(data)
    }

    /**
     * The header is added only when the list is empty, so it must come before any data to land at
     * index 0; a later call, or a call while items are present, does nothing.
     */
    fun addHeader(
        textTile : String? = "",
        textDetails : String? = "",
        headerType : String
    ) {
        if (mData.size == 0) {
            mData.add(
                HeaderType(
                    textTile,
                    textDetails,
                    headerType
                )
            )
        }
    }

    /**
     * Keeps a header at index 0 and drops everything after it; with no header at the front the
     * whole list is emptied.
     */
    fun clear() {
        if (mData.isNotEmpty() && mData[0] is HeaderType) {
            mData.subList(1, mData.size).clear()
        } else {
            mData.clear()
        }
    }

    fun getItemByPosition(position: Int) = mData[position]

    override fun getItemCount() = mData.size

    /**
     * The item's class is checked first, then its type string. For example, a HomeFeed of type
     * "activity" gives COMPLETED_ACTIVITY, and a UserActivities of type "refill" gives
     * PRESCRIPTION_ISSUED because only "call" and "chat" are singled out.
     */
    override fun getItemViewType(position: Int): Int {

        val item = getItemByPosition(position)

        when (item) {
            is User -> return HEADER_USER_VIEW
            is Prescription -> return PRESCRIPTIONS

            is UserActivities -> {
                return when (item.type) {
                    "call", "chat" -> COMPLETED_ACTIVITY
                    else -> PRESCRIPTION_ISSUED
                }
            }
            is HeaderType -> {
                // Any type other than the two exact strings, including HeaderType's own default
                // "small", maps to the medication header.
                return when (item.type) {
                    "header_small" -> HEADER_TYPE_SMALL
                    "header_default" -> HEADER_DEFAULT
                    else -> HEADER_TYPE_MEDICATION
                }
            }
            is News -> return when (item.type) {
                "news_featured" -> FEATURED_NEWS
                else -> NEWS
            }
            is Medications -> return PRESC_MEDICINES
            is HomeFeed -> {
                return when (item.type) {
                    "news" -> FEATURED_NEWS
                    "activity" -> COMPLETED_ACTIVITY
                    else -> {
                        PRESCRIPTION_ISSUED
                    }
                }
            }
            else -> {
                // The -1 code makes onCreateViewHolder fall back to the featured news layout, and
                // onBindViewHolder matches no branch for it, so such a row is left as inflated.
                return -1
            }
        }

    }

    /**
     * Each branch casts the holder to the class that onCreateViewHolder created for the same code;
     * a holder and code that do not match would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        var item = getItemByPosition(position)
        // The type is computed again from the item rather than taken from the holder, so the data
        // must not change between creating and binding a row.
        val type = getItemViewType(position)

        if (type == HEADER_USER_VIEW) {
            holder as ViewHolderUserHeader

            val user = getItemByPosition(position) as User

            holder.txtUserName.text = "${user.first_name} ${user.last_name}"




            // Premium users get the call and chat counters hidden; everyone else sees them.
            if(user.isPremium){

                holder.llLoad.visibility = View.GONE
            }else{
                holder.llLoad.visibility = View.VISIBLE

                // The counts are strings parsed with toFloat, so a value such as "-1" shows "no
                // calls left" and "0" shows "0 minutes call left"; null or empty leaves the text
                // untouched, and a non-numeric string makes toFloat throw NumberFormatException.
                val  numCalls = user.numOfCalls
                if(numCalls!= null && numCalls.isNotEmpty()){
                    if (numCalls.toFloat()<0){
                        holder.txtNumCalls.text = "no calls left"
                    }
                    else{
                        holder.txtNumCalls.text = "$numCalls minutes call left"
                    }

                }

                val  numChat = user.numOfChat
                if(numChat!= null && numChat.isNotEmpty()){
                    if (numChat.toFloat()<0){
                        holder.txtNumChat.text = "no chats left"
                    }
                    else{
                        holder.txtNumChat.text = "$numChat chats left"
                    }

                }

            }

            // Glide shows the placeholder while loading and then the picture cropped to a circle;
            // loading into the same ImageView replaces any earlier request for this recycled view.
            Glide.with(holder.itemView)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.rounded_white)
                )
                .load(user.picture)
                .into(holder.imageHomeUser)


            // Each bind replaces the listener, so the callback always receives the User bound most
            // recently.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    itemTagClickListener?.onItemClick(user, holder.itemView)
                }
            })

        } else if (type == HEADER_TYPE_MEDICATION) {

            holder as ViewHolderHeaderMedications

            // Returns without binding if the item is not a HeaderType, leaving the holder as it
            // was.
            if (item !is HeaderType)
                return

            holder.txtTitle.text = item.title
            holder.txtDesc.text = item.details


        } else if (type == FEATURED_NEWS) {

            holder as ViewHolderFeaturedNews

            // FEATURED_NEWS is returned for HomeFeed items of type "news" and for News items of
            // type "news_featured".
            val news = (if (item is HomeFeed) item.news else item as? News) ?: return

            holder.txtFeaturedNewsDesc.text = news.short_description

            holder.txtSeeAll.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    itemTagClickListener?.onTapSeeAll()
                }
            })

            // The callback receives the original item, which is the HomeFeed itself when the row
            // came from the home feed, not the News taken out of it.
            holder.newsItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    itemTagClickListener?.onItemClick(item, holder.newsItem)
                }
            })

            // An article without images loads nothing, so the placeholder shows.
            val imageUrl = news.article_image.firstOrNull()?.path

            Glide.with(holder.itemView)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.rect_grey_bg)
                )
                .load(imageUrl).into(holder.imageFeaturedNews)


        } else if (type == COMPLETED_ACTIVITY) {

            holder as ViewHolderCompletedActivity

            // A HomeFeed row is unwrapped to its activity before binding, and the unwrapped
            // activity is what the click callback receives.
            val activity: UserActivities = if (item is HomeFeed) {
                item.activity as UserActivities
            } else {
                item as UserActivities
            }

            holder.txtTitle.text = activity.formattedTitle()
            holder.txtTitle.setTextColor(
                ContextCompat.getColor(holder.itemView.context, activity.getTitleColor())
            )
            holder.txtDoctorName.text = activity.agent?.fullName


            Log.e(TAG, activity.toString())

            // The date is reset first so an activity with neither date shows blank; a non-empty
            // date_completed, shown as stored, wins over the formatted created_at because it is
            // written last.
            holder.txtDate.text = ""
            if (activity.created_at != null && activity.created_at!!.isNotEmpty()) {
                holder.txtDate.text = CommonUtils.formatDate(activity.created_at!!)
            }

            if (activity.date_completed != null && activity.date_completed!!.isNotEmpty()) {
                holder.txtDate.text = activity.date_completed
            }

            Glide.with(holder.itemView)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.rounded_white)
                )
                .load(activity.agent?.profile_pic).into(holder.imgDoctor)


            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    itemTagClickListener?.onItemClick(activity, holder.itemView)
                }
            })

        } else if (type == PRESCRIPTION_ISSUED) {
            holder as ViewHolderPrescIssued

            // PRESCRIPTION_ISSUED is also reached by UserActivities of any type other than
            // call/chat and by HomeFeed of any type other than news/activity. Each shows the concern
            // of its own medication; every item gets the click listener.
            if (item is HomeFeed) {

                val medication = item.medication

                holder.txtPrescIssuedConcern.text = medication.concernFormatted
            } else {
                holder.txtPrescIssuedConcern.text = (item as? UserActivities)?.medication?.concernFormatted
            }

            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    itemTagClickListener?.onItemClick(item, holder.itemView)

                }
            })

        } else if (type == PRESCRIPTIONS) {

            // Both this branch and the user header fetch the item again instead of using item; the
            // result is the same object.
            val prescription = getItemByPosition(position) as Prescription

            holder as ViewHolderPrescription

            holder.txtConcern.text = prescription.concern
            holder.txtPrescDate.text =
                CommonUtils.formatDateWithTime(prescription.created_at)
            holder.txtDocName.text = prescription.agent?.fullName
            holder.txtDocSpec.text = prescription.agent?.specializationFormatted

            Glide.with(holder.itemView)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .circleCrop()
                        .placeholder(R.drawable.rounded_white)
                )
                .load(prescription.agent?.profile_pic).into(holder.imgDoctor)

                // Status 0 hides the claim indicator; any other status value shows it.
                if (prescription.status == 0) {
                        holder.rl_claim_indicator.visibility = View.GONE
                    }
                    else {
                        holder.rl_claim_indicator.visibility = View.VISIBLE
                    }


        } else if (type == HEADER_DEFAULT) {

            // HEADER_DEFAULT and HEADER_TYPE_SMALL rows only show the title; details are ignored.
            val item = getItemByPosition(position) as HeaderType
            holder as ViewHolderDefaultHeader
            holder.textCompatText.text = item.title

        } else if (type == HEADER_TYPE_SMALL) {

            val item = getItemByPosition(position) as HeaderType
            holder as ViewHolderSmallHeader
            holder.textCompatText.text = item.title

        } else if (type == NEWS) {

            // Reached only by News whose type is not "news_featured"; the date is shown as stored.
            val news = getItemByPosition(position) as News

            holder as ViewHolderHistory

            holder.txtHeader.text = news.title
            holder.txtSubHeader.text = news.date
            holder.txtBody.text = news.short_description

        }else if (type == PRESC_MEDICINES) {

            // item is a var, so reassigning it with the cast lets the listener below capture it as
            // Medications.
            item = item as Medications

            holder as ViewHolderPrescMedicines

            holder.txtMedicationTitle.text = item.toTitle()

            holder.txtMedicationDesc.text = item.toDetails()

            // A recycled row still has its previous medication's state and listener: the listener
            // goes first, so that setting this one's state reaches nobody.
            holder.switchButton.setOnCheckedChangeListener(null)
            // The switch is set without animation, so a scrolled-in row shows its state at once.
            holder.switchButton.setCheckedImmediately(isPrescriptionHasAlarm(item))


            holder.switchButton.setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {

                    // The new checked state is passed on with the bound Medications.
                    itemTagClickListener?.onCheckChanged(item, isChecked)


                }
            })


        }
    }

    /**
     * Every layout is inflated with attachToRoot false, as RecyclerView requires, because it
     * attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == HEADER_USER_VIEW) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_patient_header, parent, false)
            return ViewHolderUserHeader(v)

        } else if (viewType == FEATURED_NEWS) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_featured_news, parent, false)
            return ViewHolderFeaturedNews(v)

        } else if (viewType == COMPLETED_ACTIVITY) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_completed_activity, parent, false)
            return ViewHolderCompletedActivity(v)

        } else if (viewType == PRESCRIPTION_ISSUED) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_prescription_issued, parent, false)
            return ViewHolderPrescIssued(v)

        } else if (viewType == PRESCRIPTIONS) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_prescription_doctor, parent, false)
            return ViewHolderPrescription(v)

        } else if (viewType == PRESC_MEDICINES) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_prescripted_medicine, parent, false)
            return ViewHolderPrescMedicines(v)

        } else if (viewType == HEADER_TYPE_MEDICATION) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_header_presc_medicines, parent, false)
            return ViewHolderHeaderMedications(v)

        } else if (viewType == HEADER_DEFAULT) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_header_text, parent, false)
            return ViewHolderDefaultHeader(v)

        } else if (viewType == HEADER_TYPE_SMALL) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_header_text_sm, parent, false)
            return ViewHolderSmallHeader(v)

        } else if (viewType == NEWS) {

            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_default_card, parent, false)
            return ViewHolderHistory(v)

        }

        // Any code not listed above, including -1, gets the featured news layout.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_featured_news, parent, false)
        return ViewHolderFeaturedNews(v)
    }

    /**
     * Replaces one element in place; putting an object of another class here changes that row's
     * view type on its next bind.
     */
    fun setData(position: Int, data: Any) {
        mData[position] = data
    }

    fun setOnItemTagClickListener(itemTagClickListener: RecyclerUtil.ObjectClickListener) {
        this.itemTagClickListener = itemTagClickListener
    }

    /**
     * Replacing the saved list rebinds every row, which is how medication switches pick up a new
     * alarm state.
     */
    fun setSavedMedication(savedMedications: List<Medications>) {
        this.saveMedications = savedMedications
        notifyDataSetChanged()
    }

    /**
     * Overwrites index 0 whatever it holds, so the list must be non-empty or an
     * IndexOutOfBoundsException is thrown.
     */
    fun updateHeader(
        textTile : String? = "",
        textDetails : String? = "",
        headerType : String
    ) {
        mData[0] = HeaderType(
            textTile,
            textDetails,
            headerType
        )
    }

    /**
     * The type string picks the header layout in getItemViewType: "header_small",
     * "header_default", or anything else for the medication header with title and details.
     */
    data class HeaderType(
        var title: String? = "",
        var details: String? = "",
        var type: String = "small"

    )

    /**
     * Holds the featured news card views; the see-all link and the news area get separate click
     * listeners in onBindViewHolder.
     */
    private class ViewHolderFeaturedNews(v: View) : RecyclerView.ViewHolder(v) {

        val txtSeeAll: AppCompatTextView = v.findViewById(R.id.txt_see_all)
        val newsItem: View = v.findViewById(R.id.news_item)
        val txtFeaturedNewsDesc: TextView = v.findViewById(R.id.txt_featured_news_desc)
        val imageFeaturedNews: ImageView = v.findViewById(R.id.img_featured_news)

    }

    /**
     * Views for a call or chat activity row: doctor image, coloured title, date and doctor name.
     */
    private class ViewHolderCompletedActivity(v: View) : RecyclerView.ViewHolder(v) {
        val imgDoctor: ImageView =
            v.findViewById(R.id.img_completed_activity_agent)
        val txtTitle: TextView = v.findViewById(R.id.txt_completed_activity_header)
        val txtDate: TextView = v.findViewById(R.id.txt_completed_activity_date)
        val txtDoctorName: TextView = v.findViewById(R.id.txt_completed_activity_agent_name)

    }

    /**
     * Views for a prescription issued row; only the concern text and the item click are bound in
     * onBindViewHolder.
     */
    private class ViewHolderPrescIssued(v: View) : RecyclerView.ViewHolder(v) {

        val imgDoctor: AppCompatImageView = v.findViewById(R.id.img_prescription_issued_doctor)
        val txtPrescIssuedConcern : AppCompatTextView = v.findViewById(R.id.txt_prescription_issued_concern)
        val txtPrescIssuedTitle : AppCompatTextView = v.findViewById(R.id.txt_prescription_issued_concern)

    }

    /**
     * Holds the medication title, details and alarm switch; the switch label is looked up but not
     * bound in onBindViewHolder.
     */
    private class ViewHolderPrescMedicines(v: View) : RecyclerView.ViewHolder(v) {

        val txtMedicationTitle: TextView = v.findViewById(R.id.txt_medication_title)
        val txtMedicationDesc: TextView = v.findViewById(R.id.txt_medication_details)
        val switchButton: SwitchButton = v.findViewById(R.id.switch_medication_alarm)
        val txtSwitchLabel: TextView = v.findViewById(R.id.txt_medication_alarm_label)

    }

    private class ViewHolderHeaderMedications(v: View) : RecyclerView.ViewHolder(v) {

        val txtTitle: AppCompatTextView = v.findViewById(R.id.txt_header_tittle)
        val txtDesc: AppCompatTextView = v.findViewById(R.id.txt_header_desc)

    }

    /**
     * The inflated root must itself be an AppCompatTextView, or the cast throws when the holder is
     * created.
     */
    private class ViewHolderDefaultHeader(v: View) : RecyclerView.ViewHolder(v) {

        val textCompatText: AppCompatTextView = v as AppCompatTextView

    }

    /**
     * Same rule as the default header: the small header layout's root is cast straight to a text
     * view.
     */
    private class ViewHolderSmallHeader(v: View) : RecyclerView.ViewHolder(v) {

        val textCompatText: AppCompatTextView = v as AppCompatTextView

    }

    /**
     * Views for a plain news card: headline, date line and short description.
     */
    class ViewHolderHistory(v: View) : RecyclerView.ViewHolder(v) {

        val txtHeader: TextView = v.findViewById(R.id.txt_headline)
        val txtSubHeader: TextView = v.findViewById(R.id.txt_sub_head)
        val txtBody: TextView = v.findViewById(R.id.txt_body)

    }

    /**
     * llLoad wraps the call and chat counters so both can be hidden together for premium users.
     */
    private class ViewHolderUserHeader(v: View) : RecyclerView.ViewHolder(v) {

        val imageHomeUser: AppCompatImageView = v.findViewById(R.id.image_home_user)
        val txtUserName: AppCompatTextView = v.findViewById(R.id.txt_home_username)
        val txtNumCalls: AppCompatTextView = v.findViewById(R.id.txt_num_calls)
        val txtNumChat: AppCompatTextView = v.findViewById(R.id.txt_num_chats)
        val llLoad: LinearLayout = v.findViewById(R.id.ll_load)

    }

    /**
     * rl_claim_indicator is shown or hidden from the prescription's status on every bind.
     */
    private class ViewHolderPrescription(v: View) : RecyclerView.ViewHolder(v) {

        val txtConcern: TextView = v.findViewById(R.id.txt_presc_concern)
        val txtDocName: TextView = v.findViewById(R.id.txt_presc_doctor)
        val imgDoctor: ImageView = v.findViewById(R.id.img_doctor)
        val txtPrescDate: TextView = v.findViewById(R.id.txt_presc_date)
        val txtDocSpec: TextView = v.findViewById(R.id.txt_presc_doc_spec)
        val rl_claim_indicator: RelativeLayout = v.findViewById(R.id.rl_claim_indicator)

    }
}
