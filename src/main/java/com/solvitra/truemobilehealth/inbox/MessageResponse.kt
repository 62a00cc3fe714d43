/*
 * Gson target for a JSON body whose "messages" key holds the array of Message objects. Reading
 * messages before it has been set throws, because the property is lateinit.
 */
package com.solvitra.truemobilehealth.inbox

import com.google.gson.annotations.SerializedName

class MessageResponse {
    @SerializedName("messages")
    lateinit var messages: List<Message>
}
