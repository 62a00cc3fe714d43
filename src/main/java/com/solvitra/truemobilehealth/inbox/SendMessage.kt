package com.solvitra.truemobilehealth.inbox

import android.os.CountDownTimer
import android.util.Log
import android.widget.EditText
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.hideKeyboard
import com.solvitra.truemobilehealth.logMessagingEvent
import retrofit2.Call
import java.io.IOException

/**
 * Blocks on the network call, so this must run off the main thread; UI work below is posted back
 * with runOnUiThread.
 */
internal fun ConversationFragment.sendMessage(call: Call<Message>, timer: CountDownTimer) {
    // A request that fails to go through leaves the timer to report the unreachable network.
    val sendMessageResponse = try {
        call.execute()
    } catch (e: IOException) {
        Log.d("send message", "Failed : ${e.message}")
        ConversationFragment.messageIsSending = false
        return
    }
    if (sendMessageResponse != null) {
        if (sendMessageResponse.isSuccessful) {
            // Cancel the timer and clear the sending flag on every server reply, success or
            // failure, so a new send is allowed.
            timer.cancel()
            ConversationFragment.messageIsSending = false
            sendMessageResponse.body()?.let {
                dbHelper.insertMessage(it)
                // The fragment may have been left by now, so it may have no activity.
                activity?.let { context ->
                    context.logMessagingEvent(it.serviceType, it.senderType == "Client")
                }
                // Point the stored conversation at the new message so lists ordered by last
                // message pick it up.
                val conversation = dbHelper.getConversation(conversationId)
                conversation.lastMessageId = it.id
                dbHelper.insertConversation(conversation)
                // View changes must happen on the UI thread; view may be null by then, hence the
                // safe calls.
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    load()
                    view?.findViewById<EditText>(R.id.edittext_chatbox).hideKeyboard(activity)
                    scrollToBottom()
                    view?.findViewById<EditText>(R.id.edittext_chatbox)?.text?.clear()
                    view?.findViewById<EditText>(R.id.edittext_chatbox)?.clearFocus()
                }
            }
        } else {
            Log.d("send message", "Code : ${sendMessageResponse.code()}")
            ConversationFragment.messageIsSending = false
            timer.cancel()
        }
    }
}
