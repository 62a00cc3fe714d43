/*
 * Second, delayed step of opening the media panel. It shows the panel and switches the camera
 * button to the open icon, reaching the fragment through the MediaHolderToggleListener that posted
 * it.
 */
package com.solvitra.truemobilehealth.inbox

import android.support.v4.content.ContextCompat
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.show

internal class ShowMediaHolderRunnable(private val mediaHolderListener: MediaHolderToggleListener): Runnable {

    override fun run() {
        // requireView() throws if the fragment's view is gone by the time the delay ends.
        mediaHolderListener.fragment.requireView().findViewById<RelativeLayout>(R.id.mediaHolder).show()
        mediaHolderListener.fragment.requireView().findViewById<ImageButton>(R.id.btn_camera).setImageDrawable(
                ContextCompat.getDrawable(mediaHolderListener.fragment.activity!!,  R.drawable.ic_camera_open))
    }
}
