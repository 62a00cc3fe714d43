/*
 * Shows one photo message full screen: the stored path from the arguments is exchanged for a
 * readable address in the background, and Glide then loads it into the dialog's single image view.
 */
package com.solvitra.truemobilehealth.inbox

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.solvitra.truemobilehealth.GlideApp
import com.solvitra.truemobilehealth.MyGlideUrl
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.S3CompletionListener
import com.solvitra.truemobilehealth.utils.AmazonS3Util

/**
 * A photo message shown whole; a tap closes it.
 */
class FullPhotoDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout's root must itself be an ImageView, or the cast throws.
        val image = inflater.inflate(R.layout.dialog_full_photo, container, false) as ImageView
        image.setOnClickListener { dismiss() }
        // Both argument keys are forced non-null, so the dialog must be made through newInstance.
        AmazonS3Util.getInstance().getPresignedGet(activity, arguments.getString(URL)!!, object : S3CompletionListener {
            override fun onComplete(resultUrl: String) {
                // The address can arrive after the dialog was dismissed; isAdded stops Glide from
                // loading for a detached fragment.
                if (isAdded) GlideApp.with(this@FullPhotoDialog).load(MyGlideUrl(resultUrl, arguments.getString(ID)!!)).into(image)
            }
        })
        return image
    }

    companion object {
        private const val URL = "url"
        private const val ID = "id"

        fun newInstance(url: String, messageId: String) = FullPhotoDialog().apply {
            arguments = Bundle().apply {
                putString(URL, url)
                putString(ID, messageId)
            }
        }
    }
}
