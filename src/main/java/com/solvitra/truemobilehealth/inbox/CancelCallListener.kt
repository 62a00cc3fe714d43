/*
 * Closes the dialog when its button is pressed; it serves as the Cancel button of the video call
 * prompt.
 */
package com.solvitra.truemobilehealth.inbox

import android.content.DialogInterface

internal object CancelCallListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
