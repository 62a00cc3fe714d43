/*
 * Shows ConversationCoach entries in a RecyclerView. onCreateViewHolder inflates one
 * conversation_recycler_item row per holder and passes it the activity and the itemClick callback.
 * onBindViewHolder hands the entry at each position to ConversationHolder.bindUnit, which fills in
 * the coach name, the timestamp text and the unread dot, and routes taps back through itemClick.
 */
package com.solvitra.truemobilehealth.inbox

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.formatConversationTimestamp
import com.solvitra.truemobilehealth.inflate
import kotlinx.android.synthetic.main.conversation_recycler_item.view.*

class InboxRecyclerAdapter(val activity: Activity, var conversationList: List<ConversationCoach>, private val itemClick: (conversation: ConversationCoach) -> Unit) : RecyclerView.Adapter<InboxRecyclerAdapter.ConversationHolder>() {
    override fun onBindViewHolder(holder: ConversationHolder, position: Int) {
        holder.bindUnit(conversationList[position])
    }

    override fun getItemCount(): Int {
        return conversationList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationHolder {
        val view = parent.inflate(R.layout.conversation_recycler_item, false)
        return ConversationHolder(view, activity, itemClick)
    }

    class ConversationHolder(v: View, private val activity: Activity, private val itemClick: (conversation: ConversationCoach) -> Unit) : RecyclerView.ViewHolder(v) {
        private var view = v
        fun bindUnit(conversation: ConversationCoach) {
            view.coachNameTv.text = conversation.coachName
            // A null timestamp means the conversation has no messages yet, so the no_messages
            // string is shown instead of a formatted time.
            view.timestampTv.text = if (conversation.timestamp == null) activity.getString(R.string.no_messages) else conversation.timestamp.formatConversationTimestamp()
            view.unreadIndicator.visibility = if (conversation.unreadCount > 0) View.VISIBLE else View.GONE
            // Setting the listener on every bind replaces the one from the row's previous use, so
            // a recycled row reports the conversation it now shows.
            view.setOnClickListener { itemClick(conversation) }
        }
    }
}
