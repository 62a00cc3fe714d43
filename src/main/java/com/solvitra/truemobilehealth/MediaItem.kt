package com.solvitra.truemobilehealth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.util.Log

/**
 * Simple data holding class that represents a taken photo stored on the device
 *
 * @param uri the local URI path to the photo
 * @param name the name of the photo, used as the S3 object name
 * @param dateAdded the date the photo was saved as a readable string
 * @param bitmap the photo as a bitmap
 * @param type the type of the photo
 * @param isSelected whether the item is selected
 */
data class MediaItem(val uri: Uri, val name: String, val dateAdded: String, val bitmap: Bitmap? = null, val type: String, var isSelected: Boolean? = null) {

    /**
     * Only the URI is set here; name, dateAdded and type are empty and bitmap is null.
     */
    constructor(uri: Uri) : this(uri, "", "", null, "")

    /**
     * Extracts a thumbnail of the photo and wraps it in an image span.
     *
     * @return the thumbnail as a SpannableString
     */
    fun toSpannableString(context: Context, loadFromMediaStore: Boolean? = null): SpannableString {
        Log.i(this::class.java.name, "•••••\u00a0$name •••••")

        // True reads the image through the content resolver. False or null treats uri.path as a
        // file path on disk.
        val bitmap: Bitmap = if (loadFromMediaStore == true)
            ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(context.contentResolver, uri), Constants.THUMBNAIL.THUMB_SIZE, Constants.THUMBNAIL.THUMB_SIZE)
        else
            ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(uri.path), Constants.THUMBNAIL.THUMB_SIZE, Constants.THUMBNAIL.THUMB_SIZE)

        // The thumbnail is rotated by the orientation read from the URI so it displays the right
        // way up.
        val rotatedBitmap = bitmap.rotate(uri.getOrientation())

        // The single character is only a placeholder for the image span to cover, so the span
        // range must match its length.
        val ss = SpannableString("\u00a2")
        // The span keeps this item's name as its tag and its URI, so each image in the text can be
        // traced back to its photo.
        val imageSpan = CustomImageSpan(context, rotatedBitmap, DynamicDrawableSpan.ALIGN_BASELINE).apply {
            tag = name
            this.uri = this@MediaItem.uri
        }
        ss.setSpan(imageSpan, 0, "\u00a2".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }

    /**
     * @return the S3 source URL for this photo
     */
    fun getS3Url() = "https://s3-us-west-2.amazonaws.com/${Constants.AMAZON.S3_BUCKET}/photos/$name"
}
