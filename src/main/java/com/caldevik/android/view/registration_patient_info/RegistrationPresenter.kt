/*
 * Validates the registration form in a fixed order and stops at the first failure, which it
 * reports to the view as a string resource through onError. If all checks pass, it sends the
 * register request on the IO scheduler and delivers the result on the main thread. Subscriptions
 * are kept in a CompositeDisposable that detachView disposes. A reply whose JSON has an "errors"
 * key goes to onResponseError. Any other reply goes to onRegistrationSuccessful with the
 * access_token header and the body parsed as a User.
 */
package com.caldevik.android.view.registration_patient_info

import android.util.Log
import com.google.gson.JsonObject
import com.caldevik.android.R
import com.caldevik.android.model.APIError
import com.caldevik.android.model.User
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.util.CommonUtils
import com.caldevik.android.view.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

open class RegistrationPresenter: BasePresenter<RegistrationMvpView>() {

    /**
     * Once detachView has disposed this container, RxJava disposes anything added to it later
     * straight away.
     */
    private var compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }

    fun registerUser(first_name:String, last_name:String, email:String, password:String, passwordConfirm: String, mobileNo:String,
                     birthday: String,
                     gender:String){
        checkViewAttached()

        // This check runs first, so "abc1" against "abc2" reports a mismatch even when other
        // fields are empty. Two empty passwords pass here and are caught as incomplete fields
        // below.
        if(passwordConfirm != password){
            mvpView?.onError(R.string.password_does_not_match)
            return
        }

        // Any text containing d, m or y in either case is rejected. A date formatted by the
        // activity holds only digits and slashes, so it passes.
        if (birthday.contains("d", true) || birthday.contains("m", true)|| birthday.contains("y", true) || birthday.isEmpty()) {
            mvpView?.onError(R.string.invalid_date_format)
            return
        }

        // isBlank also rejects fields that hold only whitespace, such as a birthday of " ", which
        // the emptiness check above lets through.
        if (first_name.isBlank() || last_name.isBlank() || email.isBlank() || password.isBlank() || mobileNo.isBlank()
            || gender.isBlank() || birthday.isBlank()) {
            mvpView?.onError(R.string.incomplete_fields)
            return
        }

        if (!CommonUtils.isPasswordValid(password)) {
            mvpView?.onError(R.string.registration_invalid_pass)
            return
        }

        if (!CommonUtils.isValidEmail(email)) {
            mvpView?.onError(R.string.invalid_email)
            return
        }


        val apiService = ServiceGenerator.createService(ApiService::class.java)

        // Arguments are positional. The first is the full name joined with one space, so "Ana" and
        // "Li" give "Ana Li", and the four empty strings fill the parameters between mobileNo and
        // birthday.
        val request = apiService.register(
            "$first_name $last_name",
            first_name,
            last_name,
            email,
            password,
            mobileNo,
                "", "", "", "",
            birthday,
            gender
        )

        compositeDisposable.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<Response<JsonObject>>(){
                override fun onComplete() {
                    Log.e(TAG, "onComplete")
                }

                // A transport or parsing failure of the request only ever reaches the view as the
                // generic error_request message.
                override fun onError(e: Throwable) {
                    Log.e(TAG, "onError ${e.message}")
                    mvpView?.onError(R.string.error_request)
                }

                override fun onNext(response: Response<JsonObject>) {
                    Log.e(TAG, response.body().toString())

                    // A refused registration comes with an error status and its "errors" in the
                    // error body.
                    val body = response.body()
                        ?: runCatching { gson.fromJson(response.errorBody()?.string(), JsonObject::class.java) }.getOrNull()
                    // The body is null when neither the success body nor the error body parses as
                    // a JSON object, for example an empty or non-JSON error body.
                    if (body == null) {
                        mvpView?.onError(R.string.error_request)
                        return
                    }

                    if (body.has("errors")) {
                        val error: APIError = gson.fromJson(body.toString(), APIError::class.java)
                        mvpView?.onResponseError(error.errors.toString())
                    } else {
                        // The token comes from a response header, not from the JSON body, and is
                        // null when that header is absent.
                        val authToken = response.headers().get("access_token")
                        val patient: User = gson.fromJson(body.toString(), User::class.java)

                        mvpView?.onRegistrationSuccessful(authToken, patient)
                    }

                }
            }))

    }

    companion object {
        private const val TAG = "RegistrationPresenter"
    }
}
