/*
 * Loads and edits the signed-in user's profile and uploads the user's photo. Each is one Retrofit
 * call that runs on an IO thread, and its result comes back on the main thread to the attached
 * ProfileMvpView. Every call reads the auth token from the application instance at the moment it
 * is made. Every subscription goes into one shared CompositeDisposable, and detaching disposes it.
 * A non-2xx reply arrives in onNext as an unsuccessful Response, and onError only carries
 * transport or parsing failures, so each call reports errors from both paths.
 */
package com.caldevik.android.view.profile

import android.net.Uri
import android.util.Log

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.APIError
import com.caldevik.android.model.User
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.view.base.BasePresenter
import com.caldevik.android.view.prescription_details.ProfileMvpView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response

open class ProfilePresenter : BasePresenter<ProfileMvpView>() {

    /**
     * Holds every in-flight request. Once it is disposed in detachView, RxJava disposes anything
     * added later straight away, so this presenter cannot serve requests after it has been
     * detached.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }

    fun getUserInfo() {
        // Only this request signals start and finish to the view. The update and upload methods
        // report only a result or an error.
        mvpView?.onRequestStarted()

        val call = ServiceGenerator.createService(ApiService::class.java)
                .getPatientInfo(CaldeVikApplication.instance.authToken);

        compositeDisposable.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : DisposableObserver<Response<User>>() {
            override fun onComplete() {
                mvpView?.onRequestFinished()
            }

            override fun onError(e: Throwable) {
                Log.e(TAG, "onError Failed $e")
                mvpView?.onError(R.string.error_failed_update_user)
            }

            override fun onNext(userResponse: Response<User>) {
                // An HTTP error status such as 401 or 500 still arrives here as a Response, so
                // success is checked before the body is used.
                if (!userResponse.isSuccessful) {
                    Log.e(TAG, "onNext Failed $userResponse")
                    mvpView?.onError(R.string.error_failed_update_user)
                    return
                }
                mvpView?.onUserLoaded(userResponse.body())
            }

        }))
    }

    /**
     * Saves the profile with the medication history folded into the specialCondition field as one
     * readable string. The other fields come from the given user, so a null user makes them all
     * null and validation fails on the mobile number first.
     */
    fun updateUserInfo(user: User?, medicationHistory: List<String>) {
        updateUserInfo(user?.height, user?.weight, user?.mobile_no, user?.birthday, user?.age, user?.gender, CommonUtils.formatListToReadableString(medicationHistory))
    }

    /**
     * Checks mobile number, birthday and gender in that order, and stops at the first one that is
     * null or empty. It shows that field's error and sends nothing. Height, weight, age and
     * specialCondition may be null.
     */
    fun updateUserInfo(height: String?, weight: String?, mobileNumber: String?, birthday: String?, age: String?, gender: String?, specialCondition: String?) {
        if (mobileNumber.isNullOrEmpty()) {
            mvpView?.onError(R.string.error_mobile_required)
            return
        }
        if (birthday.isNullOrEmpty()) {
            mvpView?.onError(R.string.error_birthday_required)
            return
        }
        if (gender.isNullOrEmpty()) {
            mvpView?.onError(R.string.error_gender_required)
            return
        }
        // Arguments follow editProfile's order, which differs from this method's order:
        // mobileNumber goes after gender.
        val call = ServiceGenerator.createService(ApiService::class.java).editProfile(height, weight, birthday, age, gender, mobileNumber, specialCondition, CaldeVikApplication.instance.authToken);

        compositeDisposable.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : DisposableObserver<Response<User>>() {
            override fun onComplete() {

            }

            override fun onError(e: Throwable) {
                Log.e(TAG, "onError Failed $e")
                mvpView?.onError(R.string.error_failed_update_user)
            }

            override fun onNext(userResponse: Response<User>) {
                if (!userResponse.isSuccessful) {
                    // The error body is parsed as APIError JSON, and its errors field is shown to
                    // the user as text. An empty or unreadable body shows the generic error.
                    val error = runCatching { gson.fromJson(userResponse.errorBody()?.charStream(), APIError::class.java) }.getOrNull()
                    if (error == null) {
                        mvpView?.onError(R.string.error_failed_update_user)
                        return
                    }
                    mvpView?.onError(error.errors.toString())
                    return
                }
                mvpView?.onUserEdited(userResponse.body())
            }
        }))
    }

    fun uploadPhoto(uri: Uri?) {
        val file = File(uri?.path)
        Log.e(TAG, "file with length" + file.length())

        val photoRequestBody = RequestBody.create(MediaType.parse("image/*"), file)
        val photoPart = MultipartBody.Part.createFormData("file", file.name, photoRequestBody)

        val call = ServiceGenerator.createService(ApiService::class.java).uploadImage(CaldeVikApplication.instance.authToken, photoPart);

        compositeDisposable.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : DisposableObserver<Response<User>>() {
            override fun onComplete() {

            }

            override fun onError(e: Throwable) {
                Log.e(TAG, "onError Failed $e")
                mvpView?.onError(R.string.error_failed_update_user)
            }

            override fun onNext(userResponse: Response<User>) {
                if (!userResponse.isSuccessful) {
                    Log.e(TAG, "onNext Failed $userResponse")
                    mvpView?.onError(R.string.error_failed_update_user)
                    return
                }
                mvpView?.onUserEdited(userResponse.body())
            }
        }))
    }

    companion object {
        private const val TAG = "ProfilePresenter"
    }
}
