/*
 * Base activity the screens extend for progress dialog, alerts, fragment navigation and
 * stored-user helpers. Fragments go into child_fragments_container, and Back first tries to pop
 * the child back stack of the visible fragment before the default handling runs. The signed-in
 * user is kept as JSON under "key_user" in the default shared preferences, the same key
 * BaseFragment uses. While resumed, the activity listens on the application bus and, on the Int
 * 401, opens LoginActivity and finishes; onResume installs that listener and onDestroy disposes
 * it.
 */
package com.caldevik.android.view.base

import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.google.gson.Gson
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.User
import com.caldevik.android.util.UtilsHelper
import com.caldevik.android.view.login.LoginActivity
import com.caldevik.android.view.widget.ProgressDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.alert

open class BaseActivity : AppCompatActivity() {

    private lateinit var appListener: DisposableObserver<Any>
    private var compositeDisposable =
        CompositeDisposable()
    /**
     * One instance is reused by showProgressDialog and dismissProgressDialog; if it is set to
     * null, both calls do nothing.
     */
    var mProgressDialog: ProgressDialog? = ProgressDialog()

    private var TAG: String = BaseActivity::class.java.simpleName
    private val gson = Gson()

    /**
     * The dialog is shown through the support fragment manager under the tag "dialog".
     */
    fun showProgressDialog() {
        mProgressDialog?.show(supportFragmentManager, "dialog")
    }

    fun dismissProgressDialog() {
        // Any exception thrown by dismiss is caught and ignored, so it does not reach the caller.
        try {
            mProgressDialog?.dismiss()
        } catch (ex: Exception) {
        }


    }
    /**
     * Adds a back stack entry, so Back restores the previous fragment; replaceFragmentMain does
     * the same swap without that entry.
     */
    fun addFragment(fragment: Fragment)
    {
        val ft = supportFragmentManager.beginTransaction()
        ft.addToBackStack(null)
        ft.replace(R.id.child_fragments_container, fragment)
        ft.commit()
    }
    fun replaceFragmentMain(fragment: Fragment)
    {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.child_fragments_container, fragment)
        ft.commit()
    }
    /**
     * Finds the first fragment whose userVisibleHint is true and whose child manager has back
     * stack entries, pops once and stops. For example, a tab that added two children with
     * BaseFragment.addChildFragment has two entries, and one call leaves one. If nothing is
     * popped, only the soft keyboard is hidden.
     */
    fun closeVisibleFragment()
    {
        var results = supportFragmentManager.fragments

        for (fragment:Fragment in results)
        {
            if(fragment !=null)
            {
                if(fragment.userVisibleHint)
                {
                    val childFragmentManager = fragment.childFragmentManager
                    if (childFragmentManager.backStackEntryCount > 0) {
                        val childFragments = childFragmentManager.getFragments()
                        for (childFragment: Fragment? in childFragments) {
                            if(childFragment!=null)
                            {
                                // A nested fragment's fragmentManager is its parent's
                                // childFragmentManager, so this pops the parent's top child entry.
                                val child_fragmentManager =childFragment?.fragmentManager
                                if(childFragment?.isVisible?:false)
                                {
                                    child_fragmentManager?.popBackStack()
                                    return
                                }
                            }
                        }
                    }

                }
            }

        }
        UtilsHelper.hideSoftKeyboard(this)

    }
    /**
     * Serialized with Gson; apply updates the in-memory preferences at once, so a following read
     * sees the new user.
     */
    fun saveUser(user: User) {
        val myJSON = gson.toJson(user)
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        settings.edit().putString("key_user", myJSON.toString()).apply()
    }

    // A property, as the screens read it; its getter is renamed because Context has a getUser().
    val user: User?
        @JvmName("getStoredUser") get() {
        // Returns null when nothing, or only whitespace, is stored; otherwise parses the JSON
        // written by either saveUser.
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val user_str = settings.getString("key_user", null)
        if (!user_str.isNullOrBlank()) {
            return gson.fromJson(user_str, User::class.java)
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        // Each resume replaces the previous listener; the last one goes at destroy.
        if (::appListener.isInitialized) compositeDisposable.remove(appListener)
        // Subscribed on the io scheduler but delivered on the main thread, so onNext can start
        // activities directly.
        appListener = CaldeVikApplication.instance.bus()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Any>() {
                    override fun onComplete() {

                    }

                    override fun onNext(event: Any) {
                        if (event is Int) {
                            if (event == 401) {
                                // Removing it from the composite also disposes it, so no further
                                // events reach it.
                                compositeDisposable.remove(this)
                                startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
                                finish()
                            }
                        }
                    }

                    // After an error this observer gets nothing more until the next onResume
                    // subscribes again.
                    override fun onError(e: Throwable) {

                    }
                })
        compositeDisposable.add(appListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every held subscription, including the latest bus listener.
        compositeDisposable.clear()
    }

    fun showAlert(resourceTitle: Int,resourceMessage: Int) {

      val msg =  getString(resourceMessage)
        this.alert(msg, getString(resourceTitle)) {
            positiveButton("OK") {  }

        }.show()

    }
    /**
     * A null message shows no alert.
     */
    fun showAlert(resourceTitle: Int,message: String?) {

        if(message !=null) {

            alert(message, getString(resourceTitle)) {
                positiveButton("OK") {  }

            }.show()



        }

    }
    /**
     * Same child lookup as closeVisibleFragment; only if nothing is popped does it hide the
     * keyboard and run the default Back handling.
     */
    override fun onBackPressed() {

        var results = supportFragmentManager.fragments

        for (fragment:Fragment in results)
        {
            if(fragment !=null)
            {
                if(fragment.userVisibleHint)
                {
                    val childFragmentManager = fragment.childFragmentManager
                    if (childFragmentManager.backStackEntryCount > 0) {
                        val childFragments = childFragmentManager.getFragments()
                        for (childFragment: Fragment? in childFragments) {
                            if(childFragment!=null)
                            {
                                val child_fragmentManager =childFragment?.fragmentManager
                                if(childFragment?.isVisible?:false)
                                {
                                    child_fragmentManager?.popBackStack()
                                    return
                                }
                            }
                        }
                    }

                }
            }

        }
        UtilsHelper.hideSoftKeyboard(this)
        super.onBackPressed()

    }
}
