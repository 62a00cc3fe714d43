/*
 * Wraps a Message as a list row and picks its row type from the sender and the service type. A
 * message is treated as received when a current user exists and either senderId differs from that
 * user's id or senderType is not "Client". Otherwise, including when there is no current user, it
 * falls to the sent types.
 */
package com.solvitra.truemobilehealth.inbox

import com.solvitra.truemobilehealth.AppHelper

class MessageItem(val message: Message) : ListItem() {

    override fun getType(): Int {
        if (AppHelper.getCurrentUser() != null) {
            // For example, a message from a coach whose senderId happens to equal the user's id
            // still counts as received, because its senderType is not "Client".
            if (message.senderId != AppHelper.getCurrentUser().id || message.senderType != "Client") {
                // Mood and broadcast rows have one type for both directions. Any unrecognised
                // service type falls back to a plain text row.
                return when (message.serviceType) {
                    "text" -> TYPE_MESSAGE_RECEIVED
                    TYPE_CALL -> TYPE_CALL_RECEIVED
                    "email" -> TYPE_EMAIL_RECEIVED
                    "photo" -> TYPE_PHOTO_RECEIVED
                    "mood" -> TYPE_MOOD
                    "broadcast" -> TYPE_BROADCAST
                    TYPE_VIDEO_CALL -> TYPE_VIDEO_RECEIVED
                    else -> TYPE_MESSAGE_RECEIVED
                }
            }
        }

        return when (message.serviceType) {
            "text" -> TYPE_MESSAGE_SENT
            TYPE_CALL -> TYPE_CALL_SENT
            "email" -> TYPE_EMAIL_SENT
            "photo" -> TYPE_PHOTO_SENT
            "mood" -> TYPE_MOOD
            "broadcast" -> TYPE_BROADCAST
            TYPE_VIDEO_CALL -> TYPE_VIDEO_SENT
            else -> TYPE_MESSAGE_SENT
        }
    }
}
