/*
 * Copies inbox data from the tenant API into the local database, with each load running in Anko's
 * bg and calling the API synchronously through execute(). Conversations and messages are fetched
 * incrementally. A timestamp is saved in shared preferences after a successful fetch and sent with
 * the next request, and an empty one triggers a full fetch. Only a response with code 200 changes
 * stored state. Any other response is logged and leaves preferences and database as they were, so
 * the next call repeats the same window.
 */
package com.solvitra.truemobilehealth.inbox

import android.annotation.SuppressLint
import android.content.Context
import com.solvitra.truemobilehealth.DatabaseHandler
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.formatIso601
import com.solvitra.truemobilehealth.log
import com.solvitra.truemobilehealth.sharedPrefs
import com.solvitra.truemobilehealth.token
import org.jetbrains.anko.coroutines.experimental.bg
import java.util.Calendar
import java.util.Date

class InboxDataManager {

    companion object {
        /**
         * Shared-preference keys for the time of the last successful fetch, written by
         * formatIso601 and sent back as the lower bound of the next request.
         */
        const val LAST_MESSAGE_TIMESTAMP = "messageTimestamp"
        const val LAST_CONVERSATION_TIMESTAMP = "conversationTimestamp"
        fun loadConversations(context: Context) = bg {
            val timeStamp = context.sharedPrefs.getString(InboxDataManager.LAST_CONVERSATION_TIMESTAMP, "")
            // The timestamp is taken before the request, so conversations changed on the server
            // during the request fall inside the next incremental window.
            val now = Date()
            val response = if (timeStamp.isEmpty()) {
                MainApplication.tenantApi.getConversations(context.token).execute()
            } else {
                MainApplication.tenantApi.getConversations(context.token, timeStamp).execute()
            }
            if (response != null) {
                // A 204 or other 2xx code fails this check and is treated as a failed fetch.
                if (response.isSuccessful && response.code() == 200) {
                    log("Fetched Conversations\n${response.body()}")
                    context.sharedPrefs.edit().putString(LAST_CONVERSATION_TIMESTAMP, now.formatIso601()).apply()
                    val dbHandler = DatabaseHandler.getInstance(context)
                    val localConversationIds = dbHandler.conversationIds
                    val serverConversationIds = response.body()?.conversationIds

                    // Remove local conversations that the server no longer returns
                    if (serverConversationIds != null) {
                        // The server's id list is treated as the complete set of conversations,
                        // even on an incremental fetch. For local ids {1,2,3} and server ids
                        // {2,3}, only conversation 1 is removed.
                        val conversationIdsToBeDeleted = localConversationIds.subtract(serverConversationIds)
                        if (conversationIdsToBeDeleted.isNotEmpty()) {
                            dbHandler.removeConversations(conversationIdsToBeDeleted)
                        }
                    } else {
                        // A response without an id list clears every local conversation before the
                        // returned ones are inserted.
                        dbHandler.deleteConversations()
                    }

                    response.body()?.conversations?.let {
                        dbHandler.insertConversations(it)
                    }
                } else {
                    log("Failed fetching conversations :: Code: ${response.code()}")
                }
            }
        }

        /**
         * commit() writes the message timestamp synchronously on this background thread, and the
         * annotation silences the lint warning that prefers apply().
         */
        @SuppressLint("ApplySharedPref")
        fun loadMessages(context: Context) = bg {
            val timeStamp = context.sharedPrefs.getString(InboxDataManager.LAST_MESSAGE_TIMESTAMP, "")
            val response = if (timeStamp.isEmpty()) {
                MainApplication.tenantApi.getMessages(context.token).execute()
            } else {
                MainApplication.tenantApi.getMessages(context.token, timeStamp).execute()
            }
            if (response != null) {
                if (response.isSuccessful && response.code() == 200) {
                    log("Fetched Messages\n${response.body()?.messages}")
                    //The stored timestamp is shifted back by 60 seconds
                    val timeNow = Calendar.getInstance().timeInMillis - 60000
                    val now = Date(timeNow)
                    context.sharedPrefs.edit().putString(LAST_MESSAGE_TIMESTAMP, now.formatIso601()).commit()
                    val dbHandler = DatabaseHandler.getInstance(context)
                    response.body()?.messages?.let {
                        dbHandler.insertMessages(it)
                    }
                } else {
                    log("Failed fetching messages :: Code: ${response.code()}")
                }
            }
        }

        /**
         * No timestamp is sent, so each call receives the whole support network, and the local
         * table is made to match it.
         */
        fun loadSupportNetwork(context: Context) = bg {
            val response = MainApplication.tenantApi.getSupportNetwork(context.token).execute()
            if (response != null) {
                if (response.isSuccessful && response.code() == 200) {
                    log("Fetched SupportNetwork\n${response.body()}")
                    val dbHandler = DatabaseHandler.getInstance(context)
                    response.body()?.let {
                        val localSupportNetworkIds = dbHandler.supportNetworkIds
                        val serverSupportNetworkIds = it.map { it.id }
                        // Local ids missing from the server list are deleted one at a time.
                        val supportNetworkIdsToBeDeleted = localSupportNetworkIds.subtract(serverSupportNetworkIds)
                        if (supportNetworkIdsToBeDeleted.isNotEmpty()) {
                            supportNetworkIdsToBeDeleted.forEach {
                                dbHandler.deleteSupportContact(it)
                            }
                        }

                        // Every returned contact is passed to addSupportContact, including
                        // contacts that are already stored.
                        it.forEach {
                            dbHandler.addSupportContact(it)
                        }
                    }
                } else {
                    log("Failed fetching support network :: Code: ${response.code()}")
                }
            }
        }
    }

}
