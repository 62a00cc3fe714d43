package com.solvitra.truemobilehealth.inbox

import com.solvitra.truemobilehealth.MainActivity

/**
 * Post to the UI thread; the cast fails if the fragment's activity is not MainActivity or is
 * detached.
 */
internal class InboxBadgeUpdater(private val count: Int, private val fragment: ConversationFragment) : Runnable {
    override fun run() {
        val mainActivity = fragment.activity as MainActivity
        mainActivity.setInboxBadgeCount(count)
    }
}
