package com.solvitra.truemobilehealth.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.MediaItem
import com.solvitra.truemobilehealth.S3CompletionListener
import com.solvitra.truemobilehealth.getToken
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Photos on the tenant's storage: uploads through a presigned PUT address and reads through a
 * presigned GET address, both handed out by the backend. Listeners are called on the main thread.
 */
class AmazonS3Util private constructor() {
    /**
     * A single client serves every upload, because the class has only the one instance.
     */
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    /** Uploads a picked image (a file, or a content uri when fromContentUri) and hands on its storage path. */
    @JvmOverloads
    fun uploadFile(context: Context, token: String, item: MediaItem, listener: S3CompletionListener, fromContentUri: Boolean = false) {
        // The network and file reads run on this thread. Only the listener call is posted back to
        // the main thread.
        thread {
            try {
                // An item without a name gets a random name, so each such upload has its own key.
                val name = if (item.name.isEmpty()) UUID.randomUUID().toString() + ".jpg" else item.name
                // With no presigned address the method returns quietly, and the listener is not
                // called.
                val put = MainApplication.tenantApi.getPresignedPut(token, name).execute().body() ?: return@thread
                // A content uri has no file path and must be read through the resolver. A file
                // item is read from its path.
                val bytes = if (fromContentUri) context.contentResolver.openInputStream(item.uri)!!.use { it.readBytes() }
                else java.io.File(item.uri.path!!).readBytes()
                val request = Request.Builder().url(put.presigned_put)
                        .put(RequestBody.create(MediaType.parse("image/jpeg"), bytes)).build()
                // Only a 2xx reply hands on the path. A failed PUT, like any exception, leaves the
                // listener uncalled.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) main.post { listener.onComplete(put.s3_path) }
                }
            } catch (e: Exception) {
                Log.e("AmazonS3Util", "Upload failed: ${e.message}")
            }
        }
    }

    /** Exchanges a storage path for an address that can be read. */
    fun getPresignedGet(context: Context, s3Url: String, listener: S3CompletionListener) {
        thread {
            try {
                // If the body or its presigned_get key is missing, url is null and the listener is
                // not called.
                val url = MainApplication.tenantApi.getPresignedGet(getToken(context), s3Url).execute().body()?.get("presigned_get")?.asString
                if (url != null) main.post { listener.onComplete(url) }
            } catch (e: Exception) {
                Log.e("AmazonS3Util", "Presigned get failed: ${e.message}")
            }
        }
    }

    companion object {
        private val instance = AmazonS3Util()

        @JvmStatic
        fun getInstance() = instance
    }
}
