/*
 * Dispatches each push by its data type: call pushes go to the Twilio Voice SDK, message pushes
 * reload the inbox, and every other type is dropped. The inbox reload runs in a coroutine on the
 * main dispatcher, and the broadcast is sent only after both loads finish.
 */
package com.solvitra.truemobilehealth.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solvitra.truemobilehealth.Constants
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.activities.CallActivity
import com.solvitra.truemobilehealth.inbox.InboxDataManager
import com.twilio.voice.Voice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Push messages: a new message brings the inbox up to date and tells the screens ("updateUI"); an
 * incoming call shows a heads-up notification whose Answer action opens the call screen.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] == "call") {
            // The call push is Twilio's call invite: Answer takes it up on the call screen.
            Voice.handleMessage(this, message.data) { invite ->
                CallActivity.pendingInvite = invite
                showIncomingCall(invite.from)
            }
            return
        }
        if (message.data["type"] != "message") return
        // The application context lets the coroutine outlive the service without holding on to it.
        val context = applicationContext
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Both loads run at once; if either throws, awaitAll rethrows and the broadcast is
                // skipped.
                listOf(InboxDataManager.loadConversations(context), InboxDataManager.loadMessages(context)).awaitAll()
                context.sendBroadcast(Intent(Constants.ACTION.BROADCAST_UPDATE_UI))
            } catch (e: Exception) {
                android.util.Log.d("Push", "Inbox not updated: ${e.message}")
            }
        }
    }

    private fun showIncomingCall(caller: String) {
        // Answer goes to HeadsUpNotificationActionReceiver as a broadcast, with CALL_SID holding a
        // Bundle whose type is voip.
        val answer = Intent(this, HeadsUpNotificationActionReceiver::class.java)
                .putExtra("NOTIFICATION_ID", "NOTIFICATION_ID")
                .putExtra("CALL_SID", Bundle().apply { putString("type", "voip") })
        // Request code and notification id are both CALL_NOTIFICATION, so a new call replaces the
        // notification on show, and FLAG_UPDATE_CURRENT replaces the extras of the earlier pending
        // intent.
        val notification = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_logo)
                .setContentTitle(getString(R.string.incoming_call))
                .setContentText(caller)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(0, getString(R.string.answer), PendingIntent.getBroadcast(this, CALL_NOTIFICATION, answer, PendingIntent.FLAG_UPDATE_CURRENT))
                .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(CALL_NOTIFICATION, notification)
    }

    companion object {
        const val CALL_NOTIFICATION = 102
    }
}
