/*
 * Holds one conversation entry as Gson maps it from snake_case JSON keys. For media messages,
 * filename and filetype are derived from body rather than stored.
 */
package com.solvitra.truemobilehealth.inbox

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class Message(
        val id: String = UUID.randomUUID().toString(),
        @SerializedName("conversation_id") val conversationId: Int,
        @SerializedName("sender_type") val senderType: String,
        @SerializedName("sender_id") val senderId: Int,
        @SerializedName("service_type") val serviceType: String,
        @SerializedName("created_at") val createdAt: String,
        @SerializedName("updated_at") val updatedAt: String,
        @SerializedName("service_id") var serviceId: String? = null,
        @SerializedName("recipient_id") var recipientId: Int? = null,
        val body: String? = null,
        var read: Boolean = false,
        @SerializedName("thumbnail_url") var thumbnailUrl: String? = null) {
    /**
     * The file name is the body text itself, so any message with a non-null body has a filename.
     */
    val filename: String?
        get() = body

    val filetype: String
        get() {
            if (filename == null) return ""

            // Matching is by substring anywhere in the name, and the first hit in the order gif,
            // jpg, png wins. For example, "pic.png" gives ".png", "jpg_copy.png" gives ".jpg", and
            // "pic.jpeg" gives "" because it contains no "jpg".
            return when {
                filename!!.contains("gif") -> ".gif"
                filename!!.contains("jpg") -> ".jpg"
                filename!!.contains("png") -> ".png"
                else -> ""
            }
        }
}
