/*
 * Connects one Twilio chat channel, the consultation form it belongs to and the app's REST queue
 * and upload endpoints to a MessagesMvpView. On construction it registers a client-wide listener:
 * when a channel is deleted or updated, it tells the view and fetches the queue position again
 * through ApiService. listenToChannel must succeed before the message methods run, because it
 * fills the lateinit channel field they read directly. Sending first asks the server how many
 * chats remain, then posts to Twilio. A photo upload ends by sending an image message with the
 * returned path. Rx work is collected in one CompositeDisposable, which detachView disposes after
 * removing the Twilio listeners.
 */
package com.caldevik.android.view.messages

import android.net.Uri
import android.util.Log

import com.belsara.caldevik_api.models.ChatQueue
import com.caldevik.android.CaldeVikApplication
import com.caldevik.android.R
import com.caldevik.android.model.ChannelInfo
import com.caldevik.android.model.ChannelUpdate
import com.caldevik.android.model.ConsultationForm
import com.caldevik.android.model.MessageItem
import com.caldevik.android.model.Subscription
import com.caldevik.android.service.ApiService
import com.caldevik.android.service.ProgressRequestBody
import com.caldevik.android.service.ServiceGenerator
import com.caldevik.android.view.base.BasePresenter
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.Channels
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import com.twilio.chat.StatusListener
import com.twilio.chat.User

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MultipartBody

import org.json.JSONObject

import retrofit2.Response

/**
 * The constructor arguments are copied into the mutable properties in init, before the client
 * listener is registered.
 */
class MessagesPresenter(chatClient: ChatClient?, consultationForm: ConsultationForm) : BasePresenter<MessagesMvpView>() {

  companion object {
    private val TAG = "MessagesPresenter"
  }

  /**
   * When null, no client listener is registered and listenToChannel does nothing.
   */
  var chatClient: ChatClient? = null
  var consultationForm: ConsultationForm

  /**
   * Disposed in detachView; an RxJava CompositeDisposable that is already disposed disposes
   * anything added later, so requests made after detaching never deliver results.
   */
  private var compositeDisposable: CompositeDisposable = CompositeDisposable()
  /**
   * Assigned only in listenToChannel's success callback. loadAndShowMessages,
   * removeMessageFromTwillio and sendMessageToTwillio read it without a check, so calling them
   * earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var channel: Channel

  init {
    this.chatClient = chatClient
    this.consultationForm = consultationForm

    // listen for client-wide channel events such as deletion or updates
    if (chatClient != null) {

      // Only onChannelDeleted and onChannelUpdated do anything; every other callback is left
      // empty.
      var mClientListener = object : ChatClientListener {
        override fun onUserUnsubscribed(p0: User?) {
        }

        override fun onChannelSynchronizationChange(p0: Channel?) {
        }

        override fun onChannelInvited(p0: Channel?) {
        }

        override fun onConnectionStateChange(p0: ChatClient.ConnectionState?) {
        }

        override fun onError(p0: ErrorInfo?) {
        }

        override fun onUserSubscribed(p0: User?) {
        }

        override fun onChannelJoined(p0: Channel?) {
        }

        override fun onClientSynchronization(p0: ChatClient.SynchronizationStatus?) {
        }

        override fun onNotificationFailed(p0: ErrorInfo?) {
        }

        override fun onUserUpdated(p0: User?, p1: User.UpdateReason?) {
        }


        override fun onChannelDeleted(channel: Channel?) {
          // another channel was deleted: refresh the queue position; otherwise report that our channel is gone
          if (!channel?.sid.equals(this@MessagesPresenter.consultationForm.channelSid)) {
            mvpView?.onOtherChannelDeleted(channel)

            try {
              // read the queue sid from the deleted channel's attributes
              val channelUpdate = gson.fromJson(channel?.attributes.toString(), ChannelUpdate::class.java)
              val channelInfo: ChannelInfo? = channelUpdate?.channelInfo
              val sid = channelInfo?.sid

              getUserQueueNumber(sid)

            } catch (e: Exception) {
              Log.e(TAG, "failed to sid to get task position api")
            }
          } else {
            mvpView?.onChannelDeleted(channel)
          }

        }

        override fun onChannelAdded(p0: Channel?) {
        }

        override fun onChannelUpdated(channel: Channel?, p1: Channel.UpdateReason?) {

          Log.e(TAG, " onChannelUpdated" + channel?.attributes.toString())
          try {
            // The view hears about the doctor only for our own channel, but the queue position is
            // refreshed after any channel update, always with the form's channelSid and
            // genderPref.
            val channelUpdate = gson.fromJson(channel?.attributes.toString(), ChannelUpdate::class.java)


            if (channel?.sid.equals(this@MessagesPresenter.consultationForm.channelSid)) {
              Log.e(TAG, "passing to doctor")
              mvpView?.onDoctorRecieved(channelUpdate)
            }

            // A null genderPref makes getUserQueueNumberInit throw on its !! assertion; the catch
            // below absorbs it and logs the parse message.
            getUserQueueNumberInit(this@MessagesPresenter.consultationForm.channelSid, this@MessagesPresenter.consultationForm.genderPref)

          } catch (e: Exception) {
            Log.e(TAG, "cant parse doctor")
          }


        }

        override fun onNotificationSubscribed() {
        }

        override fun onNotification(p0: String?, p1: String?) {
        }
      }

      // Removed again in detachView through removeListener.
      chatClient?.setListener(mClientListener)


    }
  }

  /**
   * Wraps each Twilio message in a MessageItem, keeping the original order.
   */
  private fun toListMessageItem(messagesList: List<Message>): List<MessageItem> {
    val list = ArrayList<MessageItem>()
    for (message in messagesList) {
      list.add(MessageItem(message))
    }

    return list
  }

  /**
   * Listeners are removed before disposing so that no Twilio callback reaches the view during or
   * after teardown.
   */
  override fun detachView() {
    chatClient?.removeListener()
    if (::channel.isInitialized) {
      channel.removeAllListeners()
    }
    compositeDisposable.dispose()
    super.detachView()
  }

  /**
   * Null sid returns without any view callback, while an empty sid is reported as an error. The
   * network call runs on the io scheduler and the result arrives on the main thread.
   */
  fun getUserQueueNumber(sid: String?) {
    checkViewAttached()
    if (sid == null) return
    if (sid.length == 0) {
      mvpView?.onError(R.string.empty_task_id)
      return
    }
    val getQueueNumber = ServiceGenerator.createService(ApiService::class.java).getQueueNumber(sid)

    compositeDisposable.add(getQueueNumber
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : DisposableObserver<ChatQueue>() {
          override fun onComplete() {
          }

          override fun onError(e: Throwable) {
            mvpView?.onError(R.string.failed_queue_response)
          }

          override fun onNext(response: ChatQueue) {
            mvpView?.onQueueNumberRecieved(response)
          }


        })
    )
  }


  /**
   * Unlike getUserQueueNumber, it returns quietly when no view is attached, because it is also
   * called from client listener callbacks. It queries by channel sid plus gender preference rather
   * than by task sid.
   */
  fun getUserQueueNumberInit(channelSid: String?, genderPref: String?) {

    if (!isViewAttached) return

    if (channelSid == null) return
    if (channelSid.length == 0) {
      mvpView?.onError(R.string.empty_task_id)
      return
    }
    val apiService = ServiceGenerator.createService(ApiService::class.java)
    val getQueueNumber = apiService.getQueueFromSid(channelSid, genderPref!!)

    compositeDisposable.add(getQueueNumber
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : DisposableObserver<ChatQueue>() {
          override fun onComplete() {
          }

          override fun onError(e: Throwable) {
            mvpView?.onError(R.string.failed_queue_response)
          }

          override fun onNext(response: ChatQueue) {
            mvpView?.onQueueNumberRecieved(response)
          }


        })
    )
  }


  /**
   * Does nothing if there is no client or its channels object is null; a failed lookup reports
   * error_create_channel.
   */
  fun listenToChannel() {
    Log.e(TAG, "got channel id " + consultationForm.channelSid)
    val twillioChannels: Channels? = chatClient?.channels
    if (twillioChannels != null) {
      twillioChannels.getChannel(consultationForm.channelSid, object : CallbackListener<Channel>() {
        override fun onSuccess(channelCreated: Channel) {

          channel = channelCreated
          channel.addListener(object : ChannelListener {
            override fun onMessageUpdated(message: Message?, p1: Message.UpdateReason?) {
              if (message != null) {
                Log.e(TAG, "message updated " + message.attributes.toString())

                mvpView?.messageStatusUpdated(message)
              }

            }

            override fun onMemberAdded(p0: Member?) {
            }

            override fun onMessageDeleted(message: Message?) {
              if (message != null) {
                mvpView?.onMessageDeleted(message)
              }
            }

            override fun onTypingEnded(member: Member) {
              mvpView?.onTypingEnded(member)
            }

            override fun onSynchronizationChanged(p0: Channel?) {
            }

            override fun onMemberUpdated(p0: Member?, p1: Member.UpdateReason?) {

            }

            override fun onMessageAdded(message: Message) {

              mvpView?.onMessageAdded(message)
            }

            override fun onTypingStarted(member: Member) {
              mvpView?.onTypingStarted(member)
            }

            override fun onMemberDeleted(p0: Member?) {
            }

          })


          // For a new consultation, the whole form is serialized and stored as the channel's
          // attributes. A restored session keeps the attributes already on the channel. The null
          // listener means the result of the write is not observed.
          if (!consultationForm.fromRestore) {
            val json = JSONObject(gson.toJson(consultationForm))
            channel.setAttributes(json, null)

          }

          // Called after the listener is attached and the attribute write has been requested, so
          // messages arriving from then on reach the view.
          mvpView?.onChannelSubscribed(channelCreated)


        }

        override fun onError(p0: ErrorInfo?) {
          mvpView?.onError(R.string.error_create_channel)
        }


      })


    }
  }


  /**
   * Fetches the newest count messages, 50 by default. If channel.messages is null, no callback at
   * all reaches the view.
   */
  fun loadAndShowMessages(count: Int = 50) {
    val messages = channel.messages
    messages?.getLastMessages(count, object : CallbackListener<List<Message>>() {
      override fun onSuccess(messagesList: List<Message>) {

        mvpView?.onMessagesAdded(toListMessageItem(messagesList))
      }

      override fun onError(p0: ErrorInfo?) {
        mvpView?.onError(R.string.error_cant_fetch_message)
      }

    })
  }


  /**
   * Success and failure both just end the progress indicator. Removing the item from the list is
   * left to the channel listener's onMessageDeleted.
   */
  fun removeMessageFromTwillio(messageItem: MessageItem) {

    mvpView?.onRequestStarted()

    val messages = channel.messages
    messages?.removeMessage(messageItem.message, object : StatusListener() {
      override fun onSuccess() {
        mvpView?.onRequestFinished()
      }

      override fun onError(p0: ErrorInfo?) {
        mvpView?.onRequestFinished()
      }

    })
  }

  /**
   * Both arguments empty means nothing is sent. Otherwise the remaining-chat count is fetched with
   * the stored auth token, and the Twilio send happens in onNext. onComplete or onError closes the
   * progress indicator.
   */
  fun sendMessage(input: String = "", image_url: String = "") {
    if (input.length == 0 && image_url.length == 0) {
      return
    }

    val service = ServiceGenerator.createService(ApiService::class.java)
    val remainingMessages = service.getRemainingChat(CaldeVikApplication.instance.authToken)

    mvpView?.onRequestStarted()
    compositeDisposable.add(remainingMessages
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : DisposableObserver<Response<Subscription>>() {
          override fun onComplete() {
            mvpView?.onRequestFinished()
          }

          override fun onError(e: Throwable) {
            mvpView?.onRequestFinished()
            mvpView?.onError(R.string.error_sending_message)
          }

          override fun onNext(response: Response<Subscription>) {
            try {
              // response.body() is null for a non-2xx response. That null is passed on, and
              // sendMessageToTwillio then treats the chat count as unknown.
              sendMessageToTwillio(input, image_url, response.body())
            } catch (e: Exception) {
              Log.e(TAG, "error parsing int")
              mvpView?.onError(R.string.error_sending_message)
            }
          }


        })
    )

  }

  /**
   * Every message carries a media_type attribute: "text" normally, or "image" plus a "path" entry
   * when image_url is non-empty.
   */
  fun sendMessageToTwillio(input: String?, image_url: String = "", body: Subscription?) {
    val message = Message.options().withBody(input)

    val attributes = JSONObject()
    var mediaType = "text"
    if (image_url.length != 0) {
      mediaType = "image"
      attributes.put("path", image_url)
    }


    attributes.put("media_type", mediaType)
    message.withAttributes(attributes)

    val messages = channel.messages
    messages?.sendMessage(message, object : CallbackListener<Message>() {
      override fun onSuccess(message: Message) {

        // no_of_chats is parsed with toIntOrNull, and a null or non-numeric value defaults to 1.
        // So "0" or "-1" triggers onZeroChatRemaining, while "3", null or "abc" does not.
        val messagesRemain = body?.no_of_chats
        mvpView?.onMessageRemainingRecieved(messagesRemain)
        // With no chat left on the plan, the upgrade is offered.
        if ((messagesRemain?.toIntOrNull() ?: 1) <= 0) mvpView?.onZeroChatRemaining()

        mvpView?.onMessageSent(message)

      }

      override fun onError(p0: ErrorInfo?) {
        mvpView?.onError(R.string.error_sending_message)
      }
    })
  }


  /**
   * The status string becomes the attribute key and "Seen" its value. For example, status "read"
   * adds "read": "Seen" to the message's existing attributes, which are then written back with no
   * completion listener.
   */
  fun setMessageStatus(message: Message, status: String) {
    val attributes = message.attributes
    attributes.put(status, "Seen")
    Log.e(TAG, attributes.toString())
    message.setAttributes(attributes, null)
  }

  /**
   * Builds a multipart request from the file at the uri's path plus the channel sid, authenticated
   * with the app's stored token.
   */
  fun uploadPhoto(uri: Uri?, channelSid: String) {
    val file = File(uri?.path)

    val fileBody = ProgressRequestBody(file)
    val fileUpload = MultipartBody.Part.createFormData("file", file.name, fileBody)

    val channelSidUpload = MultipartBody.Part.createFormData("channel_sid", channelSid)

    val service = ServiceGenerator.createService(ApiService::class.java)

    val authToken = CaldeVikApplication.instance.authToken

    val uploadPhotoResponse = service.uploadChatImage(authToken, fileUpload, channelSidUpload)

    // The request body publishes upload progress as a float percentage; each value is truncated to
    // an Int for the view.
    fileBody.progressSubject
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : Consumer<Float> {
          override fun accept(percentage: Float?) {
            mvpView?.progressUpdate(percentage!!.toInt())
          }
        })


    mvpView?.onUploadStarted()

    compositeDisposable.add(uploadPhotoResponse
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : DisposableObserver<Response<com.caldevik.android.model.User>>() {

          override fun onComplete() {
            mvpView?.onUploadFinished()
          }

          override fun onError(e: Throwable) {
            Log.e(TAG, "onError Failed $e")
            mvpView?.onUploadFinished()
            mvpView?.onError(R.string.error_failed_update_user)
          }

          override fun onNext(response: Response<com.caldevik.android.model.User>) {
            // A successful upload sends an image message with the returned picture path through
            // sendMessage, so the remaining-chat check still applies. A 2xx response with no body
            // or picture sends nothing, while onComplete still ends the upload state.
            if (response.isSuccessful) {
              val user: com.caldevik.android.model.User? = response.body()

              if (user != null) {
                val imagePath = user.picture
                if (imagePath != null) {
                  sendMessage(image_url = imagePath)
                }
              }

            } else {
              Log.e(TAG, "onNext Failed $response")

              mvpView?.onError(R.string.error_failed_update_user)
            }
          }
        })

    )
  }


}
