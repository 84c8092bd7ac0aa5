/*
 * Loads prescriptions from the server through Retrofit and RxJava, and reads and writes saved ones
 * in the local database, reporting each result to the attached PrescriptionMvpView. Every request
 * runs on the io scheduler and delivers its result on the main thread. Server and saved-list
 * subscriptions go into one CompositeDisposable, which detachView disposes, so their results stop
 * after detach. insertSavedPrescription subscribes on its own, outside that container. The two
 * single-prescription lookups share fetchPrescription, while fetchPrescriptions sorts the list
 * response into onError, onEmpty or onLoadPrescriptions.
 */
package com.caldevik.android.view.prescription

import android.content.Context
import android.util.Log

import com.belsara.caldevik_api.models.persistence.AppDatabase
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.Prescription
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver

import retrofit2.Response

class PrescriptionPresenter(context: Context) : BasePresenter<PrescriptionMvpView>() {
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * The app's one Room instance over the database file, shared by every presenter.
     */
    private val mDatabase: AppDatabase = AppDatabase.getInstance(context)!!

    companion object {
        private const val TAG = "PrescriptionPresenter"
    }

    /**
     * Shared by the queue-token and task-id lookups: the caller builds the request and this method
     * subscribes to it.
     */
    private fun fetchPrescription(request: Observable<Response<Prescription>>) {
        compositeDisposable.add(request
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<Prescription>>() {
                    override fun onComplete() {}

                    override fun onError(e: Throwable) {
                        // Thrown errors and unsuccessful responses both report failed_queue_token,
                        // for the task-id lookup as well.
                        mvpView?.onError(R.string.failed_queue_token)
                    }

                    override fun onNext(response: Response<Prescription>) {
                        if (!response.isSuccessful) {
                            mvpView?.onError(R.string.failed_queue_token)
                            return
                        }

                        // body() can be null even on success, and it is passed on unchanged to the
                        // nullable parameter of onLoadPrescription.
                        mvpView?.onLoadPrescription(response.body())
                    }
                }))
    }

    override fun detachView() {
        super.detachView()
        // A disposed CompositeDisposable disposes anything added to it later, so this presenter
        // can't run new requests after detach. PrescriptionFragment builds a new presenter in each
        // onCreateView.
        compositeDisposable.dispose()
    }

    fun fetchPrescriptionByQueueToken(queueToken: String) {
        val prescriptionServices = ServiceGenerator.createService(ApiService::class.java)
        // The auth token is read from the application instance at call time.
        val prescriptionResult = prescriptionServices.getPrescriptionByQueue(
                queueToken, CaldeVikApplication.instance.authToken)

        fetchPrescription(prescriptionResult)
    }

    fun fetchPrescriptionByTaskId(taskId: String) {
        val prescriptionServices = ServiceGenerator.createService(ApiService::class.java)
        val prescriptionResult = prescriptionServices.getPrescriptionDetails(
                taskId, CaldeVikApplication.instance.authToken)

        fetchPrescription(prescriptionResult)
    }

    fun fetchPrescriptions() {
        Log.e(TAG, "with token")
        val prescriptionServices = ServiceGenerator.createService(ApiService::class.java)
        val prescriptionResult = prescriptionServices.getAllPrescription(
                CaldeVikApplication.instance.authToken)

        compositeDisposable.add(prescriptionResult
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<List<Prescription>>>() {
                    override fun onComplete() {}

                    // Thrown errors land here; HTTP error codes come through onNext. Both report
                    // error_fetching_prescription.
                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.error_fetching_prescription)
                    }

                    override fun onNext(response: Response<List<Prescription>>) {
                        if (!response.isSuccessful) {
                            mvpView?.onError(R.string.error_fetching_prescription)
                            return
                        }

                        val prescriptions = response.body()
                        // A successful response with a null body sends no callback to the view.
                        if (prescriptions != null) {
                            // An empty list gives onEmpty, while a list of three passes all three
                            // on; the medication filter is applied later in the view.
                            if (prescriptions.isEmpty()) {
                                mvpView?.onEmpty()
                            } else {
                                mvpView?.onLoadPrescriptions(prescriptions)
                            }
                        }
                    }
                }))
    }

    fun fetchSavedPrescription() {
        compositeDisposable.add(mDatabase
                .savedPrescriptionDao()
                .getAllPrescriptions()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe { prescriptions ->
                    if (prescriptions != null && prescriptions.isNotEmpty()) {
                        // An empty list goes to onEmpty.
                        mvpView?.onLoadSavedPrescription(prescriptions)
                    } else {
                        // A null result from the DAO is handled the same way as an empty list.
                        mvpView?.onEmpty()
                    }
                })
    }

    fun insertSavedPrescription(prescription: Prescription) {
        // Observable.just wraps the database so that the insert inside map runs on the io
        // scheduler. The value the DAO returns is converted with toInt and stored in
        // prescription.id before the view is told, so a returned 42 sets id to 42.
        io.reactivex.Observable.just(mDatabase)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map { database ->
                    database
                            .savedPrescriptionDao()
                            .insertPrescription(prescription)
                            .toInt()
                }
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ id ->
                    prescription.id = id

                    // The view hears of the save, or of its failure, on the main thread.
                    mvpView?.onSavePrescription(prescription)
                }, { mvpView?.onError(R.string.error_request) })
    }
}
