/*
 * Runnable that marks the given message ids as read on the server with a blocking call. On success
 * it applies the same change to the fragment's local database, recounts unread messages for the
 * current user, sets the launcher badge, and posts an InboxBadgeUpdater to the UI thread. Because
 * execute() is synchronous, run() must not run on the main thread.
 */
package com.solvitra.truemobilehealth.inbox

import android.util.Log
import com.solvitra.truemobilehealth.MainActivity
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.getToken
import me.leolin.shortcutbadger.ShortcutBadger

internal class ConversationMarkAsRead(private val fragment: ConversationFragment, private val ids: List<String>): Runnable {

    override fun run() {

        // activity!! throws if the fragment is no longer attached when this runs.
        val markAsRead = MainApplication.tenantApi.markMessagesRead(getToken(fragment.activity!!), ids).execute()

        markAsRead.let {

            Log.d("markAsRead", it.code().toString())

            if (it.isSuccessful) {
                Log.d("markAsRead", "Marked: $ids")

                try {

                    // The local database changes only after the server accepts the request; any
                    // exception from here to the log line is swallowed, so the badges may stay as
                    // they were.
                    fragment.dbHelper.markMessagesRead(ids)
                    val unreadCount = fragment.dbHelper.unreadCount(fragment.currentUserId)
                    ShortcutBadger.applyCount(fragment.activity, unreadCount)

                    // The inbox badge is updated through runOnUiThread, since run() is off the
                    // main thread.
                    if (fragment.activity is MainActivity) {
                        (fragment.activity as MainActivity).runOnUiThread(InboxBadgeUpdater(unreadCount, fragment))
                    }

                    Log.d("markAsRead", "Success")
                } catch (ignored: Exception) {}
            } else {
                Log.e("markAsRead", "failure")
            }
        }
    }
}
