/*
 * Defines the row kinds for message lists: each subclass returns one of the integer TYPE constants
 * from getType, for use as a view type. The two string constants are the Message.serviceType
 * values MessageItem checks for calls, and TYPE_LOADING sits at 100, apart from the 0 to 12
 * message kinds.
 */
package com.solvitra.truemobilehealth.inbox

abstract class ListItem {

    abstract fun getType(): Int

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_MESSAGE_SENT = 1
        const val TYPE_MESSAGE_RECEIVED = 2
        const val TYPE_CALL_SENT = 3
        const val TYPE_CALL_RECEIVED = 4
        const val TYPE_EMAIL_SENT = 5
        const val TYPE_EMAIL_RECEIVED = 6
        const val TYPE_PHOTO_SENT = 7
        const val TYPE_PHOTO_RECEIVED = 8
        const val TYPE_MOOD = 9
        const val TYPE_BROADCAST = 10
        const val TYPE_VIDEO_SENT = 11
        const val TYPE_VIDEO_RECEIVED = 12

        //Service type strings
        const val TYPE_CALL = "call"
        const val TYPE_VIDEO_CALL = "video_call"

        //Loading placeholder item type
        const val TYPE_LOADING = 100
    }
}
