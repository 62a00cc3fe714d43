/*
 * Click handler that toggles the fragment's media panel. When the panel is shown, it hides the
 * panel and sets the closed camera icon. Otherwise it hides the keyboard, loads the gallery grid
 * on first open, and schedules ShowMediaHolderRunnable to show the panel 100 ms later.
 */
package com.solvitra.truemobilehealth.inbox

import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.hide
import com.solvitra.truemobilehealth.hideKeyboard

internal class MediaHolderToggleListener(val fragment: ConversationFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        if (fragment.requireView().findViewById<RelativeLayout>(R.id.mediaHolder).isShown) {
            fragment.requireView().findViewById<RelativeLayout>(R.id.mediaHolder).hide()
            fragment.requireView().findViewById<ImageButton>(R.id.btn_camera).setImageDrawable(
                    ContextCompat.getDrawable(fragment.activity!!, R.drawable.ic_camera_closed))
        } else {

            // Dismiss keyboard
            fragment.requireView().hideKeyboard(fragment.activity!!)

            // Load the images grid
            val gridView = fragment.requireView().findViewById<GridView>(R.id.imageGrid)
            // A null adapter means the gallery has not been loaded yet, so later opens reuse the
            // grid that is already filled.
            if (gridView.adapter == null) {
                fragment.fetchGalleryImages()
            }
            // Handler() binds to the looper of the clicking thread. The panel therefore appears
            // 100 ms after the keyboard hide is requested, rather than at once.
            Handler().postDelayed(ShowMediaHolderRunnable(this), 100)
        }
    }
}
