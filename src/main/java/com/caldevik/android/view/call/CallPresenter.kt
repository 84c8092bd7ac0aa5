/*
 * Fetches an outgoing-call token for a user and hands it to the attached CallMvpView.
 * generateCallToken first requires an attached view. It then sends the user's name with whitespace
 * removed along with the app auth token, runs on the IO scheduler and delivers on the main thread.
 * Each subscription goes into a CompositeDisposable that detachView disposes.
 */
package com.caldevik.android.view.call

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.CallToken
import com.caldevik.android.model.User
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

open class CallPresenter : BasePresenter<CallMvpView>(){

    companion object {
        private const val TAG = "CallPresenter"
    }
        private val compositeDisposable = CompositeDisposable()

        override fun detachView() {
            super.detachView()
            // A disposed CompositeDisposable immediately disposes anything added later, so
            // requests made after detaching from this same instance never deliver.
            compositeDisposable.dispose()
        }
    fun generateCallToken(user:User?){
        // Throws MvpViewNotAttachedException before any network work if no view is attached.
        checkViewAttached()
        // Every whitespace character is removed, e.g. "Ann Lee" becomes "AnnLee"; a null user or
        // name yields null.
        val nameWithoutSpace = user?.full_name?.replace("\\s".toRegex(), "")

        val apiService = ServiceGenerator.createService(ApiService::class.java)
        val authToken = CaldeVikApplication.getInstance().authToken
        // The third parameter is left at its default value
        val observable = apiService.generateClientOutgoingToken(authToken,nameWithoutSpace,auth_token = user?.auth_token,account_sid = user?.account_sid)

        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<CallToken>>() {
                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                        // Transport failures report the same string resource as unsuccessful HTTP
                        // responses.
                        mvpView?.onError(R.string.failed_to_fetch_token)
                    }

                    override fun onNext(t: Response<CallToken>) {

                        // A non-2xx response is reported only while a view is attached, and the
                        // return keeps the body from being read.
                        if (!t.isSuccessful){
                            if (checkifViewAttached()){
                                mvpView?.onError(R.string.failed_to_fetch_token)
                            }
                            return
                        }
                        val token = t.body()
                        // A successful response with a null body is dropped, so the view gets
                        // neither a token nor an error.
                        if (token !=null) {
                            mvpView?.onCreateToken(token)
                        }
                    }
                })
        )
    }


}
