/*
 * Hosts the main screen, a five-page ViewPager driven by a custom bottom tab bar, and links its
 * page fragments to several presenters. Fragments call back through interface methods to switch
 * pages, open the profile for editing, refresh prescriptions or start a payment, which is handed
 * to the PayPal presenter. A queue token carried by a launching or new intent goes to the
 * prescription presenter, and a loaded prescription opens the summary screen. Presenters are
 * attached in onCreate (the prescription one lazily on first use) and detached in onDestroy. A
 * preference listener sends the user to login when the auth token is cleared, and a connectivity
 * subscription alive only between onResume and onPause shows or hides a status banner.
 */
package com.caldevik.android.view.mainview

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.NetworkInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View

import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.exceptions.ErrorWithResponse
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PaymentMethodNonce
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.firebase.iid.FirebaseInstanceId
import com.caldevik.android.R
import com.caldevik.android.communicator.OnBannerSelectedListener
import com.caldevik.android.communicator.RecordFcmMvpView
import com.caldevik.android.communicator.RecordFcmPresenter
import com.caldevik.android.model.BraintreeClientToken
import com.caldevik.android.model.FcmKey
import com.caldevik.android.model.Prescription
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.util.Constants
import com.caldevik.android.view.base.BaseActivity
import com.caldevik.android.view.base.BaseFragment
import com.caldevik.android.view.consult.ConsultDoctorGenderPref
import com.caldevik.android.view.consult.ConsultFormFragment
import com.caldevik.android.view.consult.ConsultFragment
import com.caldevik.android.view.login.LoginActivity
import com.caldevik.android.view.paypal_payment.PaypalPaymentMvpView
import com.caldevik.android.view.paypal_payment.PaypalPaymentPresenter
import com.caldevik.android.view.prescription.PrescriptionMvpView
import com.caldevik.android.view.prescription.PrescriptionPresenter
import com.caldevik.android.view.prescription_details.ProfileMvpView
import com.caldevik.android.view.registration_medication_history.RegistrationMedicalHistory
import com.caldevik.android.view.summary.SummaryFeedback
import com.caldevik.android.view.widget.BottomTabItem
import com.caldevik.android.view.widget.BottomTabLayout
import com.sembozdemir.permissionskt.handlePermissionsResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_mainview.*

class MainActivity : BaseActivity(),ViewPager.OnPageChangeListener, BraintreeCancelListener,BraintreeErrorListener, PaymentMethodNonceCreatedListener ,OnBannerSelectedListener,RecordFcmMvpView,FragmentInteractionListener,
    PaypalPaymentMvpView,PrescriptionMvpView {


    // Disposes only a live subscription, so a null or already-disposed value is ignored and
    // onPause can call this even if onResume never subscribed.
    private fun safelyDispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    override fun dismissDialog() {
        dismissProgressDialog()
    }

    override fun showDialog() {
        showProgressDialog()
    }

    private lateinit var adapterViewPager: BottomNavigationAdapter
    // Set on each onResume and released on each onPause.
    private var connectivityDisposable: Disposable? = null

    // The qualified super calls in these overrides choose which interface's default body runs.
    override fun onBraintreeFetched(braintreeClientToken: BraintreeClientToken, amount: String?) {
        super<FragmentInteractionListener>.onBraintreeFetched(braintreeClientToken, amount)
    }
    override fun onRequestStarted() {
        super<PaypalPaymentMvpView>.onRequestStarted()
    }

    override fun onRequestFinished() {
        super<PaypalPaymentMvpView>.onRequestFinished()
    }

    override fun onPaymentSuccess() {
        super<PaypalPaymentMvpView>.onPaymentSuccess()
    }

    override fun onError(errorString: String) {
        super<PaypalPaymentMvpView>.onError(errorString)
    }

    override fun onCancel(requestCode: Int) {

    }
    private  var mBraintreeFragment: BraintreeFragment?=null
    private var subscriptionId:String?=null

    // Only the subscription id is kept here; the token and amount are not used by this override.
    override fun onClientTokenCreated(braintreeClientToken: BraintreeClientToken, amount: String?, subscriptionId: String) {
        this.subscriptionId=subscriptionId
    }
    override fun onError(errorStringResource: Int) {

    }

    // Only ErrorWithResponse errors are inspected, and only an expiration month error under the
    // creditCard field is logged; any other error passes through without action.
    override fun onError(error: Exception?) {
        if (error is ErrorWithResponse) {
            val cardErrors = error.errorFor("creditCard")
            if (cardErrors != null) {
                val expirationMonthError = cardErrors.errorFor("expirationMonth")
                if (expirationMonthError != null) {
                    // There is an issue with the credit card's expiration month
                    Log.e(TAG,"onError"+expirationMonthError.message)
                }
            }
        }
    }




    override fun showProfilePageAsEditable() {
        // The profile fragment is edited only if it implements ProfileMvpView; otherwise the call
        // does nothing.
        val currentFragment = adapterViewPager.getRegisteredFragment(Constants.USER_PAGER_PAGE)
        if(currentFragment is ProfileMvpView){
            currentFragment.showEditProfile()
        }
    }

    override fun showPage(page: Int) {
        viewpager_main.setCurrentItem(page)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    // Each page change asks the fragment at the current item to refresh, but only when it is a
    // BaseFragment.
    override fun onPageSelected(position: Int) {
         val currentFragment = adapterViewPager.getRegisteredFragment(viewpager_main.currentItem)
        if(currentFragment is BaseFragment){
            currentFragment.onRequestRefresh()
        }
    }

    override fun onBannerBackButtonPressed() {
        closeVisibleFragment()
    }
    // Used as the log tag throughout this activity.
    var TAG=MainActivity::class.java.simpleName
    override fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce) {
        Log.e(TAG,"onPaymentMethodNonceCreated:"+paymentMethodNonce)
    }
    // Payment starts by asking the PayPal presenter for a client token for this amount and
    // subscription.
    override fun showPayment(amount:String,subscriptionId:String)
    {
        paypalPresenter.fetchClientToken(amount, subscriptionId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView touches viewpager_main and bottom_tab_layout.
        setContentView(R.layout.activity_mainview)
        initView()
        paypalPresenter.attachView(this)
        var sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        // The flag defaults to false, so a missing key skips registration; when true the medical
        // history screen opens once and the flag is cleared so later launches skip it.
        if(sharedPreferences.getBoolean("FIRST_TIME",false)){
            startActivity(Intent(this, RegistrationMedicalHistory::class.java))
            sharedPreferences.edit().putBoolean("FIRST_TIME",false).apply()
        }
        viewpager_main.addOnPageChangeListener(this)
        // A notification that starts the app brings its queue token here rather than to onNewIntent.
        intent?.getStringExtra("extra_queue_token")?.let { prescriptionPresenter.fetchPrescriptionByQueueToken(it) }
        recordMvpPresenter.attachView(this)
        // The token can be null before Firebase has generated one, in which case nothing is
        // recorded.
        FirebaseInstanceId.getInstance().token?.apply {

            // Inside apply, this is the token string, so the activity must be named explicitly as
            // the context for the device id.
            recordMvpPresenter.recordFcmKey(FcmKey(key =this , deviceId = CommonUtils.genId(this@MainActivity) ))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
         var sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The listener is a field, so the instance registered in onCreate is the one removed; the
        // field also keeps a strong reference, which matters because SharedPreferences holds
        // registered listeners only weakly.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        paypalPresenter.detachView()
        recordMvpPresenter.detachView()
        // Because the presenter is lazy, reading it here creates and attaches it if it was never
        // used, just before detaching it.
        prescriptionPresenter.detachView()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent current, so later reads see these new
        // extras.
        setIntent(intent)
        intent?.apply {
            Log.e(TAG, extras?.size().toString() + " omg ")
            // A notification may carry the queue token of a finished consultation
            if (hasExtra("extra_queue_token")) {
                val queueToken = getStringExtra("extra_queue_token")
                prescriptionPresenter.fetchPrescriptionByQueueToken(queueToken)
            }
        }
    }


    // Builds five tabs from two parallel arrays read at indexes 0 through 4; the order home,
    // profile, consult, history, prescriptions must match the adapter's pages, since other methods
    // use page 2 as consult and page 4 as prescriptions.
    fun initView(){
        adapterViewPager = BottomNavigationAdapter(supportFragmentManager)
        viewpager_main.adapter = adapterViewPager
        // A limit of 4 keeps all four other pages alive beside the current one, so all five
        // fragments stay created while switching tabs.
        viewpager_main.offscreenPageLimit=4
        val stringsId= arrayOf(R.string.home,R.string.profile,R.string.consult,R.string.history,R.string.presc)
        val iconsId = arrayOf(R.drawable.ic_home, R.drawable.ic_profile, R.drawable.ic_consult, R.drawable.ic_history,R.drawable.ic_medicine)
        for(i in 0..4){
            // The consult tab is chosen by its icon id and gets a larger image size and the cutoff
            // background.
            var bottomTabItem = if(iconsId[i]== R.drawable.ic_consult){

                BottomTabItem(this,R.dimen.imageview_params_large).apply {
                    setBackgroundResource(R.drawable.cutoff)
                }
            }else{
                BottomTabItem(this)
            }
            bottomTabItem.setText(stringsId[i])
            bottomTabItem.setImageView(iconsId[i])
            bottom_tab_layout.addTab(bottomTabItem)
        }
        bottom_tab_layout.setUpWithViewPager(viewpager_main)
        // Selects the first tab, home, at startup.
        bottom_tab_layout.setTabToSelect(0)


    }

    override fun onEmpty() {
        super<PrescriptionMvpView>.onEmpty()
    }

    override fun onLoadPrescriptions(prescriptions: List<Prescription>) {
        super<PrescriptionMvpView>.onLoadPrescriptions(prescriptions)

    }

    override fun onSavePrescription(prescription: Prescription) {
        super<PrescriptionMvpView>.onSavePrescription(prescription)
    }

    // A null prescription is ignored; otherwise the summary screen opens with the prescription id
    // as a string.
    override fun onLoadPrescription( prescription: Prescription ?) {
        prescription?.let {
            startActivity(SummaryFeedback.createIntent(this,prescription.id.toString()))
        }
    }

    override fun onLoadSavedPrescription(prescriptions: List<Prescription>) {
        super<PrescriptionMvpView>.onLoadSavedPrescription(prescriptions)
    }

    override fun requestRefreshPresc() {
        // Page 4 is the prescriptions tab, following the tab order in initView.
        val currentFragment = adapterViewPager.getRegisteredFragment(4) as BaseFragment
        currentFragment.onRequestRefresh()
    }

    fun replaceFragment(fragment: Fragment){
        val currentFragment = adapterViewPager.getRegisteredFragment(viewpager_main.currentItem)
        currentFragment
    }


    private val paypalPresenter=PaypalPaymentPresenter()
    private val recordMvpPresenter=RecordFcmPresenter()


    override fun onSaveFcmKey() {

    }

    // Created and attached to this activity on first access, such as when an intent carries a
    // queue token.
    private val prescriptionPresenter by lazy {
        PrescriptionPresenter(context = this).apply {
            attachView(this@MainActivity)
        }
    }
    // Reacts only to the auth token key; any other key change is ignored.
    private val onSharedPreferenceChangeListener= object :SharedPreferences.OnSharedPreferenceChangeListener{
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // A missing or blank auth token means the user was logged out
            if(key=="key_auth_token"){
                if(sharedPreferences.getString(key,null).isNullOrBlank())
                {
                    startActivity(Intent(this@MainActivity,LoginActivity::class.java).apply {
                        // NEW_TASK with CLEAR_TASK empties the back stack so login becomes the
                        // only screen, and finish ends this activity.
                        flags=Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    })
                    finish()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Permission results are handed to the permissionskt helper, which dispatches them for
        // this activity.
        handlePermissionsResult(
            this,
            requestCode = requestCode,
            permissions = permissions,
            grantResults = grantResults
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 12 with RESULT_OK is the only result handled here.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK ) {
            // Walks nested fragments: page 2 as ConsultFormFragment, its child tagged genderpref
            // as ConsultDoctorGenderPref, then that child's fragment tagged consult as
            // ConsultFragment; each as? cast yields null if a step is missing, and then neither
            // call below runs.
            val currentFragment = (((adapterViewPager.getRegisteredFragment(2) as? ConsultFormFragment)?.childFragmentManager?.findFragmentByTag("genderpref") as? ConsultDoctorGenderPref)?.childFragmentManager?.findFragmentByTag("consult") as? ConsultFragment)
            // Null only when data is null; if data lacks the extra, the default false leads to
            // chatWithDialog.
            val shouldUpdateSubscription=data?.getBooleanExtra("result",false)
            if(shouldUpdateSubscription!=null)
            {
                if(shouldUpdateSubscription)
                {

                    currentFragment?.call()
                }else{
                    currentFragment?.chatWithDialog()
                }
            }


        }
    }

    override fun onResume() {
        super.onResume()
        // Connectivity is observed on the io scheduler and delivered on the main thread so the
        // banner view can be changed.
        connectivityDisposable = ReactiveNetwork.observeNetworkConnectivity(applicationContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Connectivity> {
                @Throws(Exception::class)
                override fun accept(connectivity: Connectivity) {
              // CONNECTED hides the banner with empty text; CONNECTING, DISCONNECTED and
              // DISCONNECTING show it with a label, so DISCONNECTED gives a visible Disconnected;
              // a null or other state sets empty text and leaves visibility unchanged.
              var status =""
              val state =connectivity.state()
              when{
                  state!=null->
                  {
                      when(state){
                          NetworkInfo.State.CONNECTED->{
                              status=""
                              textview_status.visibility=View.GONE
                          }
                          NetworkInfo.State.CONNECTING->{
                              status="Reconnecting"
                              textview_status.visibility=View.VISIBLE
                          }
                          NetworkInfo.State.DISCONNECTED->{
                              status="Disconnected"
                              textview_status.visibility=View.VISIBLE
                          }


                          NetworkInfo.State.DISCONNECTING->{
                              status="Disconnecting"
                              textview_status.visibility=View.VISIBLE
                          }


                      }
                  }
              }
                    textview_status.setText(status)

                }
            })
    }

    override fun onPause() {
        super.onPause()
        // Stops banner updates while paused; onResume subscribes again.
        safelyDispose(connectivityDisposable)
    }
}
