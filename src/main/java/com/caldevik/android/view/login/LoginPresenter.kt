/*
 * Runs two login requests, by name and password or by Facebook token, through ApiService on an IO
 * thread and delivers results to the attached LoginMvpView on the main thread. Every subscription
 * goes into one CompositeDisposable, which detachView disposes. The form path reports errors as
 * string resource ids through onError, while the Facebook path reports a fixed text through
 * onLoginFailed.
 */
package com.caldevik.android.view.login

import android.util.Log
import com.caldevik.android.R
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

open class LoginPresenter : BasePresenter<LoginMvpView>() {

    private val compositeDisposable = CompositeDisposable()

    fun loginUser(name: String, password: String) {
        checkViewAttached()
        // Validation fails fast: an empty name or a password rejected by CommonUtils reports an
        // error and sends no request.
        if (name.isEmpty()) {
            mvpView?.onError(R.string.empty_email)
            return
        }
        if (!CommonUtils.isPasswordValid(password)) {
            mvpView?.onError(R.string.invalid_password)
            return
        }
        val apiService = ServiceGenerator.createService(ApiService::class.java)
        val observable = apiService.login(name, password)
        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<User>>() {
                    override fun onComplete() {
                        mvpView?.onCompleteLogin()
                    }

                    override fun onNext(t: Response<User>) {
                        Log.e(TAG, t.body().toString())
                        // A non-2xx status, for example 401, reaches onNext rather than onError
                        // and is reported as error_login; on success the access_token header, null
                        // if absent, and the body go to the view.
                        if (!t.isSuccessful) {
                            mvpView?.onError(R.string.error_login)
                        } else {
                            mvpView?.onLoginSuccessful(t.headers()?.get("access_token"), t.body())
                        }

                    }

                    // Transport failures such as no connection end here instead of in onNext.
                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.error_login)
                    }


                }))
    }

    fun loginWithFacebookToken(token: String?) {
        val apiService = ServiceGenerator.createService(ApiService::class.java)
        val observable = apiService.loginWithFacebookToken(token)
        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<User>>() {
                    override fun onComplete() {

                    }

                    override fun onNext(t: Response<User>) {
                        Log.e(TAG, t.body().toString())
                        if (!t.isSuccessful) {
                            mvpView?.onLoginFailed("Failed to login")
                        } else {
                            mvpView?.onLoginSuccessful(t.headers()?.get("access_token"), t.body())
                        }

                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onLoginFailed("Failed to login")
                    }


                }))
    }

    override fun detachView() {
        super.detachView()
        // Cancels pending requests; a disposed CompositeDisposable also disposes anything added
        // afterwards, so this presenter cannot start new requests once detached.
        compositeDisposable.dispose()
    }

    companion object {
        private val TAG = LoginPresenter::class.java.simpleName
    }
}
