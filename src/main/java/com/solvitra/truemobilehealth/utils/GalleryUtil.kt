/*
 * One shared instance holds mediaList; fetchMedia queries the media store on a worker thread and
 * merges the page into the list on the UI thread. The companion flags isLoading and gallerySize
 * tell callers whether a fetch is running and how many images exist.
 */
package com.solvitra.truemobilehealth.utils

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import com.solvitra.truemobilehealth.Constants
import com.solvitra.truemobilehealth.MediaItem
import java.io.File
import kotlin.concurrent.thread

/**
 * The device's images, newest first, fetched a page at a time into one list; each page that
 * lands is announced with the "updateGallery" broadcast.
 */
class GalleryUtil private constructor() {
    val mediaList: MutableList<MediaItem> = ArrayList()

    /**
     * Takes rows from position from up to but not including to: from 0 and to 50 gives rows 0 to
     * 49.
     */
    fun fetchMedia(activity: Activity, from: Int, to: Int) {
        isLoading = true
        val context = activity.applicationContext
        thread {
            val page = ArrayList<MediaItem>()
            context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED),
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cursor ->
                gallerySize = cursor.count
                // A start beyond the last row yields an empty page, which still clears or extends
                // the list and sends the broadcast.
                if (cursor.moveToPosition(from)) {
                    do {
                        page.add(MediaItem(Uri.fromFile(File(cursor.getString(0))), cursor.getString(1), cursor.getString(2), null, "image"))
                    } while (cursor.position < to - 1 && cursor.moveToNext())
                }
            }
            activity.runOnUiThread {
                // A first page replaces the list; later pages append.
                if (from == 0) mediaList.clear()
                mediaList.addAll(page)
                isLoading = false
                context.sendBroadcast(android.content.Intent(Constants.ACTION.BROADCAST_UPDATE_GALLERY))
            }
        }
    }

    companion object {
        private val instance = GalleryUtil()

        @JvmStatic
        var isLoading = false

        @JvmStatic
        var gallerySize = 0

        @JvmStatic
        fun getInstance() = instance
    }
}
