/*
 * Renders a conversation timeline as a RecyclerView list of date headers, text messages, calls,
 * emails, photos, moods, broadcasts and a loading row. Each item's integer type chooses both the
 * layout and holder class in onCreateViewHolder and the casts used in onBindViewHolder. The shared
 * listItems list backs every position and is changed through addItem and removeLoadingItem, which
 * send the matching notifications. Mood rows look up displayMoods by uuid. Photo rows load from
 * Glide's cache when offline, or from an S3 presigned URL when online, and use a view tag to
 * ignore callbacks that arrive after the holder was rebound.
 */
package com.solvitra.truemobilehealth.inbox

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.util.Linkify
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.solvitra.truemobilehealth.DisplayMood
import com.solvitra.truemobilehealth.GlideApp
import com.solvitra.truemobilehealth.MainActivity
import com.solvitra.truemobilehealth.MyGlideUrl
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.S3CompletionListener
import com.solvitra.truemobilehealth.inflate
import com.solvitra.truemobilehealth.inBold
import com.solvitra.truemobilehealth.receivers.NetworkChangeReceiver
import com.solvitra.truemobilehealth.utils.AmazonS3Util
import me.saket.bettermovementmethod.BetterLinkMovementMethod

/**
 * Photo clicks cast the adapter's context to MainActivity, so opening the full photo dialog needs
 * this adapter to be built with a MainActivity.
 */
class MessageListAdapter(var context: Activity,
                         var listItems: MutableList<ListItem>,
                         var displayMoods : MutableList<DisplayMood>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * The same integer drives holder creation and binding, so every type must map to one holder
     * class and one item class in both methods.
     */
    override fun getItemViewType(position: Int): Int {
        return listItems[position].getType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type not listed falls to the else branch and gets a MessageHolder, which uses the
        // received layout only for TYPE_MESSAGE_RECEIVED and the sent layout otherwise.
        when (viewType) {
            ListItem.TYPE_LOADING -> return LoadingHolder(parent.inflate(R.layout.conversation_loading))
            // Inflating with attachToRoot false leaves attaching the view to the RecyclerView.
            ListItem.TYPE_HEADER -> return HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_message_header, parent, false))
            // Sent calls and video calls use the sent call layout, received ones the received
            // layout; all four bind through CallHolder.
            ListItem.TYPE_CALL_SENT, ListItem.TYPE_CALL_RECEIVED, ListItem.TYPE_VIDEO_SENT, ListItem.TYPE_VIDEO_RECEIVED -> return CallHolder(parent.inflate(if (viewType == ListItem.TYPE_CALL_SENT || viewType == ListItem.TYPE_VIDEO_SENT) R.layout.conversation_call_sent else R.layout.conversation_call_received))
            // Only TYPE_EMAIL_SENT gets the sent layout; TYPE_EMAIL_RECEIVED gets the received
            // one.
            ListItem.TYPE_EMAIL_SENT, ListItem.TYPE_EMAIL_RECEIVED -> return MailHolder(parent.inflate(if (viewType == ListItem.TYPE_EMAIL_SENT) R.layout.conversation_email_sent else R.layout.conversation_email_received))
            ListItem.TYPE_PHOTO_SENT, ListItem.TYPE_PHOTO_RECEIVED -> return PhotoHolder(parent.inflate(if (viewType == ListItem.TYPE_PHOTO_SENT) R.layout.conversation_photo_sent else R.layout.conversation_photo_received))
            ListItem.TYPE_MOOD -> return MoodHolder(parent.inflate(R.layout.conversation_mood))
            ListItem.TYPE_BROADCAST -> return BroadcastHolder(parent.inflate(R.layout.conversation_broadcast))
            else -> return MessageHolder(LayoutInflater.from(parent.context).inflate(if (viewType == ListItem.TYPE_MESSAGE_RECEIVED) R.layout.conversation_message_received else R.layout.conversation_message_sent, parent, false))
        }
    }

    /**
     * Header positions must hold a HeaderItem and every other non-loading position a MessageItem,
     * or the casts below throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type: Int = getItemViewType(position)
        when (type) {
            ListItem.TYPE_HEADER -> (holder as HeaderHolder).bind(listItems[position] as HeaderItem)
            ListItem.TYPE_CALL_SENT, ListItem.TYPE_CALL_RECEIVED, ListItem.TYPE_VIDEO_SENT, ListItem.TYPE_VIDEO_RECEIVED -> (holder as CallHolder).bind(listItems[position] as MessageItem)
            ListItem.TYPE_EMAIL_SENT, ListItem.TYPE_EMAIL_RECEIVED -> (holder as MailHolder).bind(listItems[position] as MessageItem)
            // The adapter's Activity is passed in as the context that PhotoHolder uses for Glide,
            // S3 and the dialog.
            ListItem.TYPE_PHOTO_SENT, ListItem.TYPE_PHOTO_RECEIVED -> (holder as PhotoHolder).bind(context, listItems[position] as MessageItem)
            ListItem.TYPE_MOOD -> (holder as MoodHolder).bind(listItems[position] as MessageItem)
            ListItem.TYPE_BROADCAST -> (holder as BroadcastHolder).bind(listItems[position] as MessageItem)
            ListItem.TYPE_LOADING -> (holder as LoadingHolder).bind()
            else -> (holder as MessageHolder).bind(listItems[position] as MessageItem)
        }
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * Appends at the end and reports one insertion at the new last index; with four items after
     * the add, position 3 is notified.
     */
    fun addItem(item: ListItem) {
        listItems.add(item)
        notifyItemRangeInserted(listItems.size - 1, 1)
    }

    fun removeLoadingItem() {
        // Only the first loading item found is removed.
        listItems.firstOrNull { it.getType() == ListItem.TYPE_LOADING }?.let {
            listItems.remove(it)
            // After removal, the list size equals the removed item's index when the loading item
            // was the last entry.
            notifyItemRemoved(listItems.size)
        }
    }

    private inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal fun bind(headerItem: HeaderItem) {
            val header = itemView.findViewById<View>(R.id.conversation_date_header) as TextView
            header.text = headerItem.date
        }
    }

    inner class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal fun bind(messageItem: MessageItem) {
            val message = messageItem.message
            val messageBody = itemView.findViewById<View>(R.id.text_message_body) as TextView
            messageBody.text = message.body
            // Links of every Linkify kind are detected, and the listener takes over clicks;
            // returning true tells the library the click was handled.
            BetterLinkMovementMethod.linkify(Linkify.ALL, context)
                    .setOnLinkClickListener { _: TextView?, url: String? ->
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // NEW_TASK lets the view intent start its own task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Restricts the view intent to the Chrome package rather than offering a
                        // chooser.
                        i.setPackage("com.android.chrome")
                        context.startActivity(i)
                        true
                    }
        }
    }

    inner class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The image is cleared first, so a recycled holder does not show the previous message's
         * photo while the new one loads.
         */
        internal fun bind(context: Context, messageItem: MessageItem) {
            (itemView.findViewById<View>(R.id.photo_message_image) as ImageView).setImageDrawable(null)
            // A photo with no address sets no click listener, so the previous photo's is dropped here.
            itemView.setOnClickListener(null)

            val message = messageItem.message
            var crop = false
            // Non-GIF photos without a thumbnail are shown cropped
            if (message.filetype != "gif" && message.filetype != ".gif" && (message.thumbnailUrl == null || message.thumbnailUrl!!.isEmpty())) {
                crop = true
            }

            toggleCroppedImageView(crop, itemView.findViewById<View>(R.id.photo_message_image) as ImageView)

            // The message id stored here is compared in the S3 callback to detect that the holder
            // has since been bound to another message.
            itemView.setTag(R.id.photo_message_image, messageItem.message.id)
            // Offline, Glide is told to use only its cache, so a photo never fetched before stays
            // on the placeholder.
            if (!NetworkChangeReceiver.isNetworkConnected(context)) {
                // The thumbnail URL is preferred and the body used as fallback; if both are null
                // bind returns here and no click listener is set.
                val url = messageItem.message.thumbnailUrl ?: messageItem.message.body ?: return
                url.let {
                    // thumbnail(0.7f) first shows a version at 70 percent of the target size, and
                    // RoundedCorners(7) rounds the corners with a 7 pixel radius.
                    GlideApp.with(context).load(MyGlideUrl(it, messageItem.message.id))
                            .transform(RoundedCorners(7))
                            .placeholder(R.drawable.rounded_rectangle_transp)
                            .thumbnail(0.7f)
                            .onlyRetrieveFromCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(itemView.findViewById<ImageView>(R.id.photo_message_image))
                }
            } else {
                val url = messageItem.message.thumbnailUrl ?: messageItem.message.body ?: return
                url.let {
                    // Online, a presigned GET URL is requested for the stored address and the
                    // image is loaded only when the listener receives it.
                    AmazonS3Util.getInstance().getPresignedGet(context, it, object : S3CompletionListener {
                        override fun onComplete(resultUrl: String) {
                            super.onComplete(resultUrl)
                            // The holder may have been bound to another message meanwhile.
                            if (itemView.getTag(R.id.photo_message_image) != messageItem.message.id) return
                            GlideApp.with(context).load(MyGlideUrl(resultUrl, messageItem.message.id))
                                    .transform(RoundedCorners(7))
                                    .placeholder(R.drawable.rounded_rectangle_transp)
                                    .thumbnail(0.7f)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(itemView.findViewById<ImageView>(R.id.photo_message_image))
                        }
                    })
                }
            }
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The dialog gets the body, not the thumbnail URL, together with the message
                    // id.
                    val fragment: DialogFragment = FullPhotoDialog.newInstance(messageItem.message.body!!, messageItem.message.id)
                    fragment.show((context as MainActivity).fragmentManager, "")
                }
            })
        }
    }


    /**
     * Cropped photos get a fixed 200dp height filled with CENTER_CROP; uncropped ones wrap their
     * content with FIT_CENTER.
     */
    private fun toggleCroppedImageView(crop: Boolean, photoView: ImageView) {
        if (crop) {
            photoView.scaleType = ImageView.ScaleType.CENTER_CROP
            photoView.cropToPadding = true
            // Converts 200dp to pixels for the current screen; at density 2.0 this gives 400 px.
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, context.resources.displayMetrics).toInt()
            photoView.layoutParams.height = px
        } else {
            photoView.scaleType = ImageView.ScaleType.FIT_CENTER
            photoView.cropToPadding = false
            // Resetting to WRAP_CONTENT matters because a recycled ImageView may still carry the
            // fixed height of an earlier cropped photo.
            photoView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    private inner class CallHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The body holds a call length in seconds that is turned into a label.
         */
        internal fun bind(messageItem: MessageItem) {
            val message = messageItem.message
            message.body?.let {
                try {
                    val callDuration = it.toInt()
                    // For example, "0" gives the missed call text, "125" gives 125 / 60.0 = 2.08,
                    // floored to "2 Minute Call", and "60" is not above 60 and gives "60 Second
                    // Call".
                    val callDurationMessage = when {
                        callDuration == 0 -> context.getString(R.string.missed_call)
                        callDuration > 60 -> {
                            val d = callDuration / 60.0
                            Math.floor(d).toInt().toString() + " Minute Call"
                        }
                        else -> callDuration.toString() + " Second Call"
                    }
                    (itemView.findViewById<View>(R.id.tv_call_body) as TextView).text = callDurationMessage
                } catch (e: NumberFormatException) {
                    // A body that is not an integer, such as "abc", is shown as a missed call, and
                    // so is a null body in the run block below.
                    e.printStackTrace()
                    (itemView.findViewById<View>(R.id.tv_call_body) as TextView).text = context.getString(R.string.missed_call)
                }
            } ?: run {
                (itemView.findViewById<View>(R.id.tv_call_body) as TextView).text = context.getString(R.string.missed_call)
            }
            // The icon comes from serviceType, not from the item's view type.
            if (messageItem.message.serviceType == "video_call") {
                itemView.findViewById<ImageView>(R.id.call_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.video_call))
            } else {
                itemView.findViewById<ImageView>(R.id.call_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.call))
            }
        }
    }

    /**
     * Shows the email body text as it is stored.
     */
    private inner class MailHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal fun bind(messageItem: MessageItem) {
            val message = messageItem.message
            val mailBodyText = itemView.findViewById<View>(R.id.tv_mail_body) as TextView
            mailBodyText.text = message.body
        }
    }

    private inner class MoodHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal fun bind(messageItem: MessageItem) {
            val message = messageItem.message
            // The body carries a mood uuid; with no matching DisplayMood the recycled view is
            // cleared of its previous image and text.
            displayMoods.firstOrNull { it.uuid == message.body }?.let {
                // Loads the mood's list image and shows its name.
                GlideApp.with(context).load(it.list_image_url).into(itemView.findViewById<ImageView>(R.id.mood_message_image))
                itemView.findViewById<TextView>(R.id.mood_message_text).text = it.name
            } ?: run {
                GlideApp.with(context).clear(itemView.findViewById<ImageView>(R.id.mood_message_image))
                itemView.findViewById<TextView>(R.id.mood_message_text).text = ""
            }
        }
    }

    /**
     * Prefixes the body with the system message label.
     */
    private inner class BroadcastHolder(private val v: View) : RecyclerView.ViewHolder(v) {
        internal fun bind(messageItem: MessageItem) {
            // inBold gets 0 to the label length plus one, the span of the label and its colon; a
            // 6-character label gives 0 to 7.
            val client: String = v.context.getString(R.string.system_message)
            (v.findViewById<View>(R.id.tv_broadcast_body) as TextView).text = (client + ": " + messageItem.message.body).inBold(0, client.length + 1)
        }
    }

    /**
     * The loading row's layout needs no data, so bind sets nothing.
     */
    private inner class LoadingHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal fun bind() {
        }
    }
}
