/*
 * Button handler that only closes the dialog it belongs to, whichever button was pressed.
 */
package com.solvitra.truemobilehealth.inbox

import android.content.DialogInterface

internal object CallDialogDismissListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
