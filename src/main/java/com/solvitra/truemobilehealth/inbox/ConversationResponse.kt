/*
 * Gson model of a conversations response, holding the conversation ids and the conversations;
 * either list is null when its key is absent from the JSON.
 */
package com.solvitra.truemobilehealth.inbox

import com.google.gson.annotations.SerializedName

data class ConversationResponse(
        @SerializedName("conversation_ids") val conversationIds: List<Int>?,
        @SerializedName("conversations") val conversations: List<Conversation>?
)
