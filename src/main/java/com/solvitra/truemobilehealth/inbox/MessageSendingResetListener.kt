package com.solvitra.truemobilehealth.inbox

import android.content.DialogInterface

/**
 * Dialog button handler that clears the sending flag so the user can try to send again.
 */
internal object MessageSendingResetListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        ConversationFragment.messageIsSending = false
    }
}
