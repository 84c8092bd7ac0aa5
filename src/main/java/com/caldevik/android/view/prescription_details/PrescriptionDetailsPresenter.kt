/*
 * Drives the prescription details screen: it fetches, claims and emails a prescription through the
 * remote API, and saves, deletes and reads medications in the local database. Each call runs its
 * work on an io scheduler and delivers results on the main thread to mvpView, which may be null,
 * so every callback goes through a safe call. Network replies are checked for a successful status
 * before their body is used, and transport failures arrive separately in onError. Results are only
 * shown while a view is attached.
 */
package com.caldevik.android.view.prescription_details

import android.content.Context
import android.util.Log

import com.belsara.caldevik_api.models.persistence.AppDatabase
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.DefaultResponse
import com.caldevik.android.model.Medications
import com.caldevik.android.model.Prescription
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Network and saved-medication subscriptions go into compositeDisposable so detachView can stop
 * them; every presenter uses the app's one Room database instance.
 */
class PrescriptionDetailsPresenter(context: Context) : BasePresenter<PrescriptionDetailsMvpView>() {
    private var compositeDisposable = CompositeDisposable()
    /**
     * The !! makes construction fail with a NullPointerException when no database instance is
     * returned, so later methods use it without checks.
     */
    private val mDatabase = AppDatabase.getInstance(context)!!

    companion object {
        private val TAG = "PrescriptionDetailsPresenter"
    }
    /**
     * Deletes the row with this id on an io thread and emits once when the DAO call returns; the
     * outcome is only logged, so the view gets no callback either way.
     */
    fun deleteMedication(medicationId: Int) {
        Observable
                .create(ObservableOnSubscribe<Any?> { emitter ->
                    mDatabase.medicationsDao().deleteMedication(medicationId)
                        emitter.onNext(Unit)
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Any?> {
                    override fun onComplete() {
                        Log.e(TAG,  "complete on delete")
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(obj: Any) {
                        Log.e(TAG, "success on delete")
                    }

                    // An exception thrown by the DAO inside create is delivered here rather than
                    // crashing the io thread.
                    override fun onError(e: Throwable) {
                        Log.e(TAG,  "error on delete")
                    }
                })
    }

    fun insertMedications(medications: Medications) {
        Log.e(TAG,  "inserting medications " + medications.toString())
        // Observable.just only moves the database onto an io thread, because Room rejects
        // main-thread queries; the view hears of the save, or of its failure, on the main thread.
        Observable.just(mDatabase)
                .subscribeOn(Schedulers.io())
                .map { database -> database.medicationsDao().insertMedication(medications) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe (Consumer{
                    // The view gets back the same object that was passed in, not anything the
                    // insert returns.
                    mvpView?.onSaveMedications(medications)
                    Log.e(TAG,  "insertMedications: Success! " + medications.toString())
                }, Consumer { mvpView?.onError(R.string.error_request) })
    }

    /**
     * After dispose() the composite stays disposed, and any disposable added to it later is
     * disposed at once, so requests started after detaching deliver nothing.
     */
    override fun detachView() {
        super.detachView()
        compositeDisposable.dispose()
    }

    /**
     * Claims the task using the application's auth token; only a 2xx reply calls
     * onPrescriptionClaimed, while a non-2xx reply and a transport failure report different error
     * strings.
     */
    fun claimPrescription(taskid: String) {
        val observable: Observable<Response<ResponseBody>> = ServiceGenerator.createService(ApiService::class.java).claimPrescription(taskid, CaldeVikApplication.getInstance().authToken)
        compositeDisposable.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                    override fun onNext(response: Response<ResponseBody>) {
                        if (!response.isSuccessful) {
                            mvpView?.onError(R.string.error_fetching_prescription)
                            return
                        }
                        mvpView?.onPrescriptionClaimed()
                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_queue_token)
                    }

                    override fun onComplete() {

                    }

                }))
    }

    fun fetchPrescriptionDetails(taskid: String?) {
        val observable: Observable<Response<Prescription>> =
        ServiceGenerator.createService(ApiService::class.java)
                .getPrescriptionDetails(taskid,
                    CaldeVikApplication.getInstance().authToken)


        // Added to the composite so detachView stops the request and no callback reaches a view
        // that has gone.
        compositeDisposable.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<Prescription>>() {
                    override fun onNext(response: Response<Prescription>) {
                        if (!response.isSuccessful) {
                            mvpView?.onError(R.string.error_fetching_prescription)
                            Log.e(TAG, "onNext: failed")
                            return
                        }
                        // The view is called in this order: prescription, then agent, then
                        // medication list; the !! operators treat a 2xx reply with no body, agent
                        // or medication list as impossible.
                        mvpView?.onLoadPrescription(response.body()!!)
                        mvpView?.onLoadAgent(response.body()?.agent!!)
                        mvpView?.onLoadMedication(response.body()?.medication!!)
                        Log.e(TAG, "onNext: onLoadMedication " + response.body()?.agent!!)
                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_queue_token)
                        Log.e(TAG, "onError: failed " + taskid)
                    }

                    override fun onComplete() {
                    }
                }))
    }

    /**
     * Emails the prescription for the task; onRequestStarted fires before the request is
     * subscribed, and onRequestFinished comes from onComplete, which runs after onNext for a
     * finished response.
     */
    fun sendEmail(taskid: String) {
        val observable: Observable<Response<DefaultResponse>> =
                ServiceGenerator.createService(ApiService::class.java)
                        .emailPrescription(
                            taskid,
                                CaldeVikApplication.getInstance().authToken)

        mvpView?.onRequestStarted()
        compositeDisposable.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<DefaultResponse>>() {
                    override fun onNext(response: Response<DefaultResponse>) {
                        if (!response.isSuccessful) {
                            mvpView?.onError(R.string.error_fetching_prescription)
                            return
                        }

                        // A 2xx reply is not enough on its own: the message must equal "Email
                        // Sent!" exactly, so a message like "Email sent" reports
                        // failed_to_send_email, and a null body reports neither success nor error.
                        val emailResponse =  response.body()
                        if(emailResponse!=null)
                            if(emailResponse.message == "Email Sent!") {
                                mvpView?.onEmailSent(emailResponse.message)
                            }
                            else
                                mvpView?.onError(R.string.failed_to_send_email)

                    }

                    // Transport failures land here, and onComplete does not follow, so
                    // onRequestFinished is not called on this path.
                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_to_send_email)
                    }

                    override fun onComplete() {
                        mvpView?.onRequestFinished()
                    }
                }))
    }

    /**
     * Subscribes to the DAO query for this prescription id and forwards each list it emits to the
     * view; if the query keeps emitting, each change reaches the view until detachView disposes
     * it.
     */
    fun fetchSavedMedications(prescriptionId: Int?) {
        compositeDisposable.add(mDatabase.medicationsDao().getMedicationsByPrescriptionId(prescriptionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe (Consumer{ medications ->
                   Log.e(TAG, "accept: success! " + medications)
                    mvpView?.onLoadSavedMedications(medications)
                }))
    }

}
