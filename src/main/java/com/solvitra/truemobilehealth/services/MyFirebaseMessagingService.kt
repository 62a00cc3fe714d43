package com.solvitra.truemobilehealth.services

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solvitra.truemobilehealth.Constants
import com.solvitra.truemobilehealth.inbox.InboxDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Push messages: a new message brings the inbox up to date and tells the screens ("updateUI").
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "message") return
        val context = applicationContext
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                listOf(InboxDataManager.loadConversations(context), InboxDataManager.loadMessages(context)).awaitAll()
                context.sendBroadcast(Intent(Constants.ACTION.BROADCAST_UPDATE_UI))
            } catch (e: Exception) {
                android.util.Log.d("Push", "Inbox not updated: ${e.message}")
            }
        }
    }
}
