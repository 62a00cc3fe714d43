/*
 * A self-rescheduling runnable on the main looper starts an inbox load, then posts itself again
 * after INTERVAL ms. The running flag, set by the first start command and cleared by onDestroy,
 * keeps a single loop alive and stops it once the service is destroyed.
 */
package com.solvitra.truemobilehealth.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.solvitra.truemobilehealth.Constants
import com.solvitra.truemobilehealth.getToken as authToken
import com.solvitra.truemobilehealth.inbox.InboxDataManager
import com.solvitra.truemobilehealth.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * While the app is in use, loads conversations, messages and the support network every
 * [INTERVAL] ms and tells the screens through the "updateUI" broadcast.
 */
class SyncService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val sync = object : Runnable {
        override fun run() {
            // A run already dequeued when onDestroy cleared the flag ends here instead of posting
            // again.
            if (!running) return
            // Signed out, no loading happens but the loop keeps ticking, so syncing begins once a
            // token appears.
            if (authToken(this@SyncService).isNotEmpty()) {
                val context = applicationContext
                @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        listOf(InboxDataManager.loadConversations(context),
                                InboxDataManager.loadMessages(context),
                                InboxDataManager.loadSupportNetwork(context)).awaitAll()
                        context.sendBroadcast(Intent(Constants.ACTION.BROADCAST_UPDATE_UI))
                    } catch (e: Exception) {
                        log("Sync failed: ${e.message}")
                    }
                }
            }
            // launch returns at once, so the next run comes 15000 ms later even while this run's
            // loads are still pending.
            handler.postDelayed(this, INTERVAL)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated starts while running add no second loop.
        if (!running) {
            running = true
            handler.post(sync)
        }
        // After the system kills it, the service is not recreated until start is called again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(sync)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val INTERVAL = 15000L

        fun start(context: Context) {
            context.startService(Intent(context, SyncService::class.java).setAction(Constants.ACTION.START_FOREGROUND_ACTION))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SyncService::class.java))
        }
    }
}
