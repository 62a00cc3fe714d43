package com.solvitra.truemobilehealth.inbox

import com.solvitra.truemobilehealth.MainActivity

/**
 * Post to the UI thread; nothing is updated once the fragment has left its MainActivity.
 */
internal class InboxBadgeUpdater(private val count: Int, private val fragment: ConversationFragment) : Runnable {
    override fun run() {
        val mainActivity = fragment.activity as? MainActivity ?: return
        mainActivity.setInboxBadgeCount(count)
    }
}
