/*
 * Represents a conversation linking a user and a client, with Gson's SerializedName mapping
 * snake_case JSON keys onto these camelCase properties.
 */
package com.solvitra.truemobilehealth.inbox

import com.google.gson.annotations.SerializedName

data class Conversation(
    val id: Int,
    @SerializedName(value = "user_id")
    val userId: Int,
    @SerializedName(value = "client_id")
    val clientId: Int,
    @SerializedName(value = "last_message_id")
    var lastMessageId: String? = null,
    @SerializedName(value = "created_at")
    val createdAt: String? = null,
    @SerializedName(value = "updated_at")
    val updatedAt: String? = null
)
