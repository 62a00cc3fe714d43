package com.solvitra.truemobilehealth.inbox

import android.widget.TextView
import com.solvitra.truemobilehealth.R
import org.jetbrains.anko.coroutines.experimental.bg

internal suspend fun ConversationFragment.loadConversation() {
    // Database reads run in the background and are awaited here, keeping the main thread free.
    val asyncGetMessages = bg { dbHelper.getMessagesForConversation(conversationId) }
    val messages: List<Message> = asyncGetMessages.await()
    val coachNameView = view?.findViewById<TextView>(R.id.conversation_coach_name)
    // The coach name is looked up only while the header is still empty
    if (coachNameView?.text?.isEmpty() == true && coachId > 0) {
        // Not awaited: the name fills in later without delaying the message list.
        bg {
            val coachName = dbHelper.getCoachName(coachId)
            requireActivity().runOnUiThread {
                view?.findViewById<TextView>(R.id.conversation_coach_name)?.text = coachName
            }
        }
    }
    show(messages, bg { dbHelper.displayMoods }.await())
}
