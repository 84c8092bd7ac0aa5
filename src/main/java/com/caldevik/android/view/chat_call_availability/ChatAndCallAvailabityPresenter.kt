/*
 * Fetches how many chats and calls are available and passes the result to the attached
 * ChatAndCallAvailabilityView. getNumOfCallsAndChat sends the app auth token and the fixed "fm"
 * argument. It subscribes on the IO scheduler and observes on the main thread, so view callbacks
 * run on the UI thread. It does not check for an attached view, and the null-safe mvpView calls
 * drop results when none is attached. Subscriptions are collected and disposed in detachView.
 */
package com.caldevik.android.view.chat_call_availability

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

open class ChatAndCallAvailabityPresenter :  BasePresenter<ChatAndCallAvailabilityView>()  {

    companion object {
        private const val TAG = "ChatAndCallAvailabityPresenter"
    }
    private val compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        // Cancels in-flight requests; once disposed, the container disposes later subscriptions at
        // once, so this instance cannot fetch again after detaching.
        compositeDisposable.dispose()
    }
    /**
     * called this to get the number of call and chat available
     */
    fun getNumOfCallsAndChat() {
        val apiService = ServiceGenerator.createService(ApiService::class.java)
        val authToken = CaldeVikApplication.getInstance().authToken

        val observable = apiService.getChatAndCallAvailability(authToken,"fm")

        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ChatAndCallAvailability>>() {
                    override fun onComplete() {

                    }

                    // Transport failures report error_user_response too.
                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.error_user_response)
                    }

                    override fun onNext(t: Response<ChatAndCallAvailability>) {

                        // Every non-2xx status maps to the same error resource as a transport
                        // failure, and the return skips reading the body.
                        if (!t.isSuccessful){
                            mvpView?.onError(R.string.error_user_response)
                            return
                        }


                        val chatAndCallAvailability = t.body()
                        // A successful response with a null body produces no callback at all.
                        if (chatAndCallAvailability !=null){
                            mvpView?.onChatAndCallAvailability(chatAndCallAvailability)
                        }
                    }
                })
        )

    }
}
