/*
 * Runs the account logout and unsubscribe network calls for an attached UnsubscribeMvpView. Each
 * call builds an ApiService, runs the request on the IO scheduler and handles the result on the
 * main thread. It then calls a success method on the view, or sends it R.string.error_request.
 * Both subscriptions go into one CompositeDisposable, and detachView disposes it so that no
 * callbacks reach the view after it is detached.
 */
package com.caldevik.android.view.account_settings

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response

class AccountSettingPresenter : BasePresenter<UnsubscribeMvpView>() {

    /**
     * Holds both request subscriptions. Once it is disposed, anything added later is disposed at
     * once, so requests made after detachView never deliver.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun detachView() {
        super.detachView()
        // Disposing after super.detachView cancels requests still in flight, so none of them call
        // back into the detached view.
        compositeDisposable.dispose()
    }

    fun logout(deviceId: String) {
        val apiService = ServiceGenerator.createService(ApiService::class.java)

        // Logout sends getAuthTokenOnly, while unSubcribe sends getAuthToken.
        val logout = apiService.logout(deviceId, CaldeVikApplication.instance.getAuthTokenOnly())

        // On success this is matched by onRequestFinished in onComplete. On failure, onError is
        // called on the view instead.
        mvpView?.onRequestStarted()

        compositeDisposable.add(
                logout
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<Response<Boolean>>() {
                            override fun onComplete() {
                                mvpView?.onRequestFinished()
                            }

                            // Covers failures with no HTTP response, such as a lost connection,
                            // and shows the same message as a bad status code.
                            override fun onError(e: Throwable) {
                                mvpView?.onError(R.string.error_request)
                            }

                            override fun onNext(response: Response<Boolean>) {
                                // An HTTP status outside 200..299 still arrives in onNext rather
                                // than onError, so it is checked here. The Boolean body is never
                                // read.
                                if (!response.isSuccessful){
                                    mvpView?.onError(R.string.error_request)
                                    return
                                }
                                mvpView?.onDeviceIdDeleted()
                            }

                        })
        )

    }


    /**
     * The view learns of success only through onUnsubscribe in onNext and of failure only through
     * onError.
     */
    fun unSubcribe(){
        val apiService = ServiceGenerator.createService(ApiService::class.java)
        val unSubCall = apiService.unsubscribe(CaldeVikApplication.instance.getAuthToken())

        compositeDisposable.add(
                unSubCall
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                            override fun onComplete() {

                            }

                            override fun onError(e: Throwable) {
                                mvpView?.onError(R.string.error_request)
                            }

                            override fun onNext(responseBody: Response<ResponseBody>) {
                                if (!responseBody.isSuccessful){
                                    mvpView?.onError(R.string.error_request)
                                    return
                                }

                                mvpView?.onUnsubscribe()
                            }

                        })
        )

    }

    companion object {

        private val TAG = "AccountSettingPresenter"
    }
}
