/*
 * Abstract base for fragments that fills in banner titles and empty-list views, stacks child
 * fragments and forwards dialog, payment and page requests to the host. onAttach requires the host
 * context to implement both OnBannerSelectedListener and FragmentInteractionListener and throws
 * ClassCastException otherwise. Banner back clicks reach the host's onBannerBackButtonPressed
 * through onClick. The user is stored as JSON under "key_user" in the default preferences, the key
 * BaseActivity uses, and both user helpers do nothing while detached.
 */
package com.caldevik.android.view.base

import android.content.Context
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.caldevik.android.R
import com.caldevik.android.communicator.OnBannerSelectedListener
import com.caldevik.android.model.User
import com.caldevik.android.util.Constants
import com.caldevik.android.view.mainview.FragmentInteractionListener

abstract class BaseFragment : Fragment(),
    View.OnClickListener {

    /**
     * Set in onAttach; each forwarding helper below does nothing while it is null.
     */
    var mCallbackInterAction : FragmentInteractionListener ?=null
    private var mCallback: OnBannerSelectedListener? = null
    var gson = Gson()
    val adapter = BaseAdapter()
    val mLayoutManager = LinearLayoutManager(activity)

    abstract fun onRequestRefresh()
    fun closeVisibleFragment()
    {
        mCallback?.onBannerBackButtonPressed()

    }
    /**
     * Adds rather than replaces, so earlier children stay in the container under the new one; the
     * back stack entry is what BaseActivity's Back handling pops.
     */
    fun addChildFragment(fragment: Fragment)
    {
        val ft = childFragmentManager.beginTransaction()
        ft.addToBackStack(null)
        ft.add(R.id.child_fragments_container, fragment)
        ft.commit()


    }
    /**
     * The tag lets this child be found later with findFragmentByTag.
     */
    fun addChildFragment(fragment: Fragment, tag:String)
    {
        val ft = childFragmentManager.beginTransaction()
        ft.addToBackStack(null)
        ft.add(R.id.child_fragments_container, fragment,tag)
        ft.commit()

    }
    /**
     * Returns null when detached or when nothing, or only whitespace, is stored.
     */
    fun getUser(): User? {
        var user_str : String ? = null
        activity?.let {
            val settings = PreferenceManager.getDefaultSharedPreferences(it)
            user_str = settings.getString("key_user", null)
        }

        if (!user_str.isNullOrBlank()) {
            return gson.fromJson(user_str, User::class.java)
        }
        return null
    }
    /**
     * When detached the user is not saved.
     */
    fun saveUser(user: User) {
        val myJSON = Gson().toJson(user)

        activity?.let {
            val settings = PreferenceManager.getDefaultSharedPreferences(it)
            settings?.edit()?.putString("key_user", myJSON.toString())?.apply()
        }
    }

    fun dismissDialog() {
        mCallbackInterAction?.dismissDialog()
    }
    fun showDialog() {
        mCallbackInterAction?.showDialog()
    }
    fun showPayment(amount: String, subscriptionId: String) {
        mCallbackInterAction?.showPayment(amount,subscriptionId)
    }
    fun showPage(page: Int) {
        mCallbackInterAction?.showPage(page)
    }

    /**
     * The host switches to the user page first, then is asked for edit mode.
     */
    fun showProfilePageAsEditable() {
        mCallbackInterAction?.showPage(Constants.USER_PAGER_PAGE)
        mCallbackInterAction?.showProfilePageAsEditable()
    }



    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast is to a nullable type, so a null context passes here; a context lacking the
            // listener is rethrown with a clearer message.
            mCallback = context as OnBannerSelectedListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$context must implement OnBannerSelectedListener")
        }
        try {
            // A non-null cast, so a null context also ends up in ClassCastException here.
            mCallbackInterAction = context as FragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$context must implement FragmentInteractionListener")
        }
    }
    fun hideEmptyView(view: View?) {
        val empty_list_view = view?.findViewById<View>(R.id.empty_list_view)
        empty_list_view?.visibility = View.GONE
    }
    /**
     * Sets the text from details and loads iconSrc with Glide using the empty view's context;
     * nothing happens if the view has no empty_list_view.
     */
    fun showEmptyView(view : View?, iconSrc:Int, details:Int) {
        val empty_list_view = view?.findViewById<View>(R.id.empty_list_view)
        empty_list_view?.visibility = View.VISIBLE
        val txt_empty_list_view = empty_list_view?.findViewById<TextView>(R.id.txt_empty_list_view)
        txt_empty_list_view?.setText(details)
        val img_empty_list_view = empty_list_view?.findViewById<ImageView>(R.id.img_empty_list_view)
        val context = empty_list_view?.context
        if (context!=null){
            img_empty_list_view?.let { Glide.with(context).load(iconSrc).into(it) }
        }
    }
    /**
     * Sets only the header; the details line keeps its text and visibility.
     */
    fun setBannerTitle(view : View?, txtHeaderSrc:Int) {
        val banner_view = view?.findViewById<View>(R.id.banner_view)
        val txtHeader = banner_view?.findViewById<TextView>(R.id.txt_header)
        txtHeader?.setText(txtHeaderSrc)
    }
    fun setBannerTitle(view : View?, txtHeaderSrc:Int,txtDetails:Int) {
        val banner_view = view?.findViewById<View>(R.id.banner_view)
        val txtHeader = banner_view?.findViewById<TextView>(R.id.txt_header)
        txtHeader?.setText(txtHeaderSrc)
        val detailsView = banner_view?.findViewById<TextView>(R.id.txt_details)
        detailsView?.setText(txtDetails)
        detailsView?.visibility = View.VISIBLE
    }
    fun initBackButton(view: View?) {
        val banner_view = view?.findViewById<View>(R.id.banner_view)
        val back_button = banner_view?.findViewById<ImageButton>(R.id.btn_back)
        back_button?.setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // A null view returns at once; only btn_back is handled here.
        if( v?.id ?: return ==  R.id.btn_back)
        {
            mCallback?.onBannerBackButtonPressed()
        }

    }
}
