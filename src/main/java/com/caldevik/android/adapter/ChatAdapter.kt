/*
 * Shows a mutable list of MessageItem entries as chat rows in a RecyclerView, choosing each row's
 * layout from the message's attributes and from whether its author equals mId. getItemViewType
 * maps a position to one of five view-type codes, onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder fills in the text or image and then the status line. The list
 * is held by reference, so the caller's changes to it must be followed by the usual adapter
 * notifications. Long presses on the local user's own messages go to the OnChatAdapterInterAction
 * callback.
 */
package com.caldevik.android.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.caldevik.android.R
import com.caldevik.android.model.MessageItem

/**
 * mId is the local user's identity, compared with each message author; cornerRadius is passed to
 * Glide's RoundedCorners for image rows.
 */
class ChatAdapter(
    private val mDataSet: MutableList<MessageItem>, mId: String?,
    val cornerRadius: Int, val onChatAdapterInterAction: OnChatAdapterInterAction
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = ChatAdapter::class.java.simpleName


    /**
     * A null mId equals a null author, so a row whose message is null is treated as the user's
     * own.
     */
    private val mId: String? = mId

    /**
     * Base holder for text and image rows, so setChatBubbleStatus can reach the status view on
     * either.
     */
    open class ViewHolderChat(v: View) : RecyclerView.ViewHolder(v) {
        var textStatus: TextView

        init {
            textStatus = itemView.findViewById(R.id.textview_status)
        }
    }

    /**
     * Text shown on rows whose MessageItem carries no message.
     */
    var openingMessage: String = "Hi Welcome to Mobile Med. How may I help you?"
    /**
     * The status shows only on the last item, and only when mId wrote it; it shows seen_at when
     * that is non-empty, otherwise "delivered". For example, a last own message whose seen_at is
     * empty reads "delivered".
     */
    private fun setChatBubbleStatus(messageItem: MessageItem, viewHolderChat: ViewHolderChat) {
        if (messageItem == mDataSet.last() && mId == messageItem?.message?.author) {
            viewHolderChat.textStatus.visibility = View.VISIBLE
            val status = messageItem.message?.attributes?.optString("seen_at", "")
            viewHolderChat.textStatus.text = if (!status.isNullOrEmpty()) status else "delivered"
        } else {

            // Holders are recycled, so a status shown on an earlier bind must be hidden again
            // here.
            viewHolderChat.textStatus.visibility = View.GONE
        }


    }


    override fun getItemCount(): Int {
        return mDataSet.size
    }

    /**
     * An ended-consultation status takes priority over media type and author. A null media_type
     * fails the equals check, so such rows become text rows. For example, media_type "image" from
     * mId gives CHAT_RIGHT_IMAGE.
     */
    override fun getItemViewType(position: Int): Int {
        val message = mDataSet[position].message

        val chatStatus = message?.attributes?.optString("status", "")
        if (chatStatus?.equals("Consultation Ended") == true) {
            return CHAT_FINISHED
        }

        val mediaType = message?.attributes?.optString("media_type")
        return if (mediaType.equals("image")) {
            if (mId == message?.author) {
                CHAT_RIGHT_IMAGE
            } else {
                CHAT_LEFT_IMAGE
            }
        } else {
            if (mId == message?.author) {
                CHAT_RIGHT
            } else {
                CHAT_LEFT
            }
        }
    }

    /**
     * The long-press listener is set again on each bind so it captures this position's item.
     * Returning true consumes the press on own messages, and false lets other rows' presses pass
     * through.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val messageItem = mDataSet[position]
        val message = messageItem.message
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                if (mId == message?.author) {
                    onChatAdapterInterAction.onMessageLongPress(messageItem)
                    return true;
                }
                return false;
            }

        })
        // A null message shows openingMessage and skips the status line.
        if (message==null){
            (holder as ViewHolder).mTextView.text =openingMessage
            return
        }
        else if(holder is ChatAdapter.ViewHolderImage){
            // The placeholder shows while loading, and the image is center-cropped before its
            // corners are rounded.
            val options = RequestOptions()
                .placeholder(R.drawable.bg_image_placeholder)
                .transforms(CenterCrop(), RoundedCorners(cornerRadius))
                .priority(Priority.IMMEDIATE)

            // Without a "path" attribute, no image load is started and a recycled picture is cleared.
            if(message.attributes.has("path")){
                Glide.with(holder.itemView.context).load(message.attributes.getString("path")).apply(options).into(holder.imageViewChat)

            } else {
                // Clearing cancels any load from a previous bind, so a recycled view does not keep
                // another message's picture.
                Glide.with(holder.itemView.context).clear(holder.imageViewChat)
            }

        }else if(holder is ChatAdapter.ViewHolder){
            holder.mTextView.text = message?.messageBody
        }else {
            // ViewHolderEnded is not a ViewHolderChat, so it must return before the cast below.
            return
        }

        setChatBubbleStatus(messageItem, holder as ViewHolderChat)

    }

    /**
     * Any code not matched here, CHAT_LEFT_IMAGE included, falls to the left-image layout in the
     * last branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var viewHolder: RecyclerView.ViewHolder
        if (viewType == CHAT_LEFT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_left, parent, false)
            viewHolder = ViewHolder(view)
        } else if (viewType == CHAT_RIGHT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_right, parent, false)
            viewHolder = ViewHolder(view)
        } else if (viewType == CHAT_RIGHT_IMAGE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_right_image, parent, false)
            viewHolder = ViewHolderImage(view)
        } else if (viewType == CHAT_FINISHED) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_ended, parent, false)
            viewHolder = ViewHolderEnded(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_left_image, parent, false)
            viewHolder = ViewHolderImage(view)
        }

        return viewHolder
    }


    /**
     * Holder for image rows; its layout must contain image_chat as well as the status view.
     */
    inner class ViewHolderImage(v: View) : ChatAdapter.ViewHolderChat(v) {
        var imageViewChat: ImageView

        init {
            imageViewChat = itemView.findViewById(R.id.image_chat)
        }


    }

    inner class ViewHolder(v: View) : ViewHolderChat(v) {
        var mTextView: TextView = itemView.findViewById(R.id.tvMessage)

    }

    /**
     * Holder for the ended-consultation row, which binds no data.
     */
    inner class ViewHolderEnded(v: View) : RecyclerView.ViewHolder(v) {

    }

    /**
     * Implemented by the screen to act on long presses of the user's own messages.
     */
    interface OnChatAdapterInterAction {
        fun onMessageLongPress(messageItem: MessageItem)
    }

    /**
     * The codes only need to be distinct, since they are used only to pair getItemViewType with
     * onCreateViewHolder.
     */
    companion object {
        /**
         * View types
         */
        private val CHAT_LEFT: Int = 1
        private val CHAT_RIGHT: Int = 2
        private val CHAT_RIGHT_IMAGE: Int = 3
        private val CHAT_LEFT_IMAGE: Int = 4

        private val CHAT_FINISHED: Int = 5

    }


}
