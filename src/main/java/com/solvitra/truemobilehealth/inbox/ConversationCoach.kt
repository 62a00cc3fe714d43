/*
 * Inbox entry for one coach; only coachId is required, and unreadCount starts at zero.
 */
package com.solvitra.truemobilehealth.inbox

class ConversationCoach(
    var coachId: Int,
    var conversationId: Int? = null,
    var timestamp: String? = null,
    var coachName: String? = null,
    var unreadCount: Int = 0) {
}
