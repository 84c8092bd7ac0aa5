/*
 * Claims a voucher code over the API and routes the result to the attached view. The request runs
 * on an IO thread and delivers on the main thread, and its subscription sits in a composite that
 * detachView disposes. A failed HTTP response or a stream error yields onError with a resource id.
 * A body with a non-empty error_message yields onError with that text, and any other body yields
 * onVoucherAccepted.
 */
package com.caldevik.android.view.voucher

import android.util.Log

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.Voucher
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

open class VoucherPresenter : BasePresenter<VoucherMvpView>()
{
    //region Publics

    override fun detachView ()
    {
        super.detachView()
        // Cancels pending claims so that no callback runs after the view is gone.
        compositeDisposable.dispose()
    }

    fun verifyVoucher (voucherCode : String)
    {
        // A service is built for each claim and carries the application's auth token.
        val observable = ServiceGenerator.createService(ApiService::class.java).claimVoucher(voucherCode, CaldeVikApplication.instance.authToken)

        compositeDisposable.add(observable
                               .subscribeOn(Schedulers.io())
                               .observeOn(AndroidSchedulers.mainThread())
                               .subscribeWith(object : DisposableObserver<Response<Voucher>>() {

                               override fun onNext (response : Response<Voucher>)
                               {
                                   // A non-2xx status, such as 404, is logged and reported without
                                   // reading the body.
                                   if (! response.isSuccessful)
                                   {
                                       Log.e(TAG, "onNext Failed " + response)
                                       mvpView?.onError(R.string.error_failed_update_user)
                                       return
                                   }

                                   val voucher = response.body()

                                   // A null body reaches neither view callback.
                                   if (voucher != null)
                                   {
                                       // An empty error_message means the claim went through; any
                                       // other text is shown to the user.
                                       if (voucher.error_message.isNotEmpty())
                                       {
                                           mvpView?.onError(voucher.error_message)
                                           return
                                       }

                                       mvpView?.onVoucherAccepted(voucher)
                                   }
                               }

                               // Network or parsing failures arrive here instead of in onNext.
                               override fun onError (e : Throwable)
                               {
                                   Log.e(TAG, "onError Failed " + e)
                                   mvpView?.onError(R.string.error_failed_update_user)
                               }

                               override fun onComplete ()
                               {

                               }
            }))
    }

    //endregion

    companion object
    {
        private val TAG = "VoucherPresenter"
    }

    //region Private Fields

    private var compositeDisposable : CompositeDisposable = CompositeDisposable()

    //endregion
}
