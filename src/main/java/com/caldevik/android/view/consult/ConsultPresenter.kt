/*
 * Starts a consultation by calling the backend through Retrofit observables run on the IO
 * scheduler and delivered on the main thread, then reports each outcome to the attached view.
 * createToken requests a queue token and writes it into the form. For a call, it hands the form to
 * the view. For a chat, it lists the user's Twilio channels and either offers existing private
 * ones for restoring or creates a new private channel and joins it. Every Rx subscription goes
 * into one CompositeDisposable that detachView disposes.
 */
package com.caldevik.android.view.consult

import android.util.Log

import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.ChatAndCallAvailability
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.model.QueueToken
import com.caldevik.android.model.User
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelDescriptor
import com.twilio.chat.Channels
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Paginator
import com.twilio.chat.StatusListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

/**
 * user supplies the channel names, and the chat path in createToken runs only while it is
 * non-null.
 */
class ConsultPresenter(var user: User? = null): BasePresenter<ConsultMvpView>() {
    companion object {
        private val TAG = "ConsultPresenter"
    }

    enum class CONSULT_TYPE {
        CALL,
        CHAT
    }

    /**
     * After detachView disposes this container, RxJava disposes anything added to it at once, so
     * later requests from this presenter never deliver results.
     */
    private val compositeDisposable = CompositeDisposable()

    private fun createChannelAndJoin( channelsObject: Channels?, consultationForm: ConsultationForm?) {
        // The form is stored as channel attributes, so the queue token written in createToken
        // travels with the channel.
        val obj = JSONObject(gson.toJson(consultationForm))

        channelsObject?.run {
            channelBuilder()?.run {
                // The friendly name is the first and last name with a space between them. The
                // unique name appends the current epoch milliseconds so repeated consultations get
                // distinct names, for example "Ann Lee" plus 1234. A null user or name renders as
                // the text null.
                withFriendlyName("" + user?.first_name + " " + user?.last_name)
                        ?.withType(Channel.ChannelType.PRIVATE)
                        ?.withUniqueName("" + user?.first_name + " " + user?.last_name  + System.currentTimeMillis())
                        ?.withAttributes(obj)
                        ?.build(object : CallbackListener<Channel>() {
                            override fun onError(errorInfo: ErrorInfo) {
                                mvpView?.onError(R.string.error_create_channel)
                            }
                            override fun onSuccess(channel: Channel) {
                                // The view is told about the channel only after the join succeeds,
                                // in joinChannel.
                                joinChannel(channel)

                            }
                        })
            }

        }
    }

    private fun createOrJoinChannel(consultationForm: ConsultationForm?) {
        Log.e(TAG, "creating channel started")
        // If there is no chat client or channel list, the call chain stops silently and the view
        // receives no callback.
        val channels = CaldeVikApplication.instance.basicClient.chatClient?.channels

        channels?.getUserChannelsList(object : CallbackListener<Paginator<ChannelDescriptor>>() {
            override fun onSuccess(channelPaginator: Paginator<ChannelDescriptor>) {
                // Any existing membership takes the restore path, even if none of those channels
                // turns out to be private.
                if(channelPaginator.items.size > 0) {
                    getChannelFromChannelDescriptorAndJoin(channelPaginator.items, consultationForm)
                } else {
                    createChannelAndJoin(channels, consultationForm)
                }
            }

            override fun onError(info: ErrorInfo?) {
                mvpView?.onError(R.string.error_create_channel)
            }

        })

    }

    private fun getChannelFromChannelDescriptorAndJoin(channelDescriptor: MutableList<ChannelDescriptor>, consultationForm: ConsultationForm?) {
        // Each descriptor is fetched on its own, so each private channel triggers a separate
        // onRestorePreviousChannel. Each failed fetch reports its own error.
        for (ch in channelDescriptor) {
            ch.getChannel(object : CallbackListener<Channel>() {
                override fun onError(info: ErrorInfo?) {
                    super.onError(info)
                    mvpView?.onError(R.string.error_create_channel)
                }

                override fun onSuccess(channel: Channel?) {
                    channel?.let {
                        // Non-private channels are skipped without notifying the view.
                        if(it.type == Channel.ChannelType.PRIVATE) {
                            mvpView?.onRestorePreviousChannel(channel, consultationForm)
                        }
                    }
                }
            })
        }
    }


    /**
     * The token request must succeed before any call screen or chat channel is set up, so both
     * paths depend on this method.
     */
    fun createToken(consultType: CONSULT_TYPE, consultationForm: ConsultationForm?) {
        val mService = ServiceGenerator.createService(ApiService::class.java)

        val observable = mService.generateQueueToken(CaldeVikApplication.instance.authToken)

        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<QueueToken>>() {
                    override fun onNext(t: Response<QueueToken>) {
                        // A non-2xx response stops here, before the view or form sees any token.
                        if (!t.isSuccessful) {
                            mvpView?.onError(R.string.failed_queue_token)
                            return
                        }
                        Log.e(TAG, "queue token created")
                        // The body can be null on a successful response, and the view receives it
                        // before the form is updated.
                        mvpView?.onQueueTokenCreated(t?.body())
                        consultationForm?.apply {
                            // The form is mutated in place, so the caller's form object now
                            // carries the token.
                            queueToken = t?.body()?.queue_token
                        }
                        when (consultType) {
                            CONSULT_TYPE.CALL -> mvpView?.showCallActivity(consultationForm)
                            // With a null user the chat branch does nothing, and the view is not
                            // told.
                            CONSULT_TYPE.CHAT -> user?.let { createOrJoinChannel(consultationForm) }
                            else -> {
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_queue_token)
                    }

                    override fun onComplete() {

                    }
                }))
    }

    /**
     * HTTP failures and transport errors both end in onErrorDeleteChannel, so the view cannot tell
     * them apart.
     */
    fun deleteChannel(channel_id: String) {
        val mService = ServiceGenerator.createService(ApiService::class.java)

        val observable =
                mService.deleteChannel(CaldeVikApplication.instance.authToken, channel_id)

        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                    override fun onNext(t: Response<ResponseBody>) {
                        if (!t.isSuccessful) {
                            mvpView?.onErrorDeleteChannel()
                            return
                        }
                        mvpView?.onChannelDeleted()
                    }

                    override fun onError(e: Throwable) {

                        mvpView?.onErrorDeleteChannel()
                    }

                    override fun onComplete() {

                    }
                }))
    }

    override fun detachView() {
        super.detachView()
        // Disposing cancels in-flight requests, so their callbacks do not reach the view after it
        // detaches.
        compositeDisposable.dispose()
    }

    /**
     * fromCall is only passed back to the view unchanged, so it can tell which action requested
     * availability. Failures reuse the queue-token error message.
     */
    fun getChatAndCallAvailability(fromCall: Boolean, genderPref: String) {
        val mService = ServiceGenerator.createService(ApiService::class.java)

        val observable =
                mService.getChatAndCallAvailability(CaldeVikApplication.instance.authToken, genderPref)

        compositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Response<ChatAndCallAvailability>>() {
                    override fun onNext(t: Response<ChatAndCallAvailability>) {
                        if (!t.isSuccessful) {
                            mvpView?.onError(R.string.failed_queue_token)
                            return
                        }
                        mvpView?.onChatAndCallAvailability(t.body(), fromCall)
                    }

                    override fun onError(e: Throwable) {
                        mvpView?.onError(R.string.failed_queue_token)
                    }

                    override fun onComplete() {

                    }
                }))
    }

    /**
     * Used after a new channel is created. Success and failure each produce exactly one view
     * callback.
     */
    fun joinChannel(channel: Channel) {
        channel.join(object : StatusListener() {
            override fun onSuccess() {
                Log.e(TAG, "joining channel success")
                mvpView?.onChannelCreatedAndJoined(channel)
            }
            override fun onError(errorInfo: ErrorInfo?) {
                mvpView?.onError(R.string.error_join_channel)
            }
        })
    }



}
