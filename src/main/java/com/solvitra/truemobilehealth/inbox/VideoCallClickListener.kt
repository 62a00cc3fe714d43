/*
 * Click handler for the video call button. It shows a cancelable confirmation dialog that names
 * the coach from the conversation header. Start Call is wired to StartCallClickListener and Cancel
 * to CancelCallListener. StartCallClickListener receives this listener so it can reach the
 * fragment.
 */
package com.solvitra.truemobilehealth.inbox

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.solvitra.truemobilehealth.R

internal class VideoCallClickListener(val fragment: ConversationFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle("Request Video Call ?") // Title
        builder.setMessage("This will start a video conference and send an invitation to " + //Body
                fragment.requireView().findViewById<TextView>(R.id.conversation_coach_name).text)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setPositiveButton("Start Call", StartCallClickListener(this))
        builder.setNegativeButton("Cancel", CancelCallListener)
        val callDialog = builder.create()
        // Back press or an outside tap also closes the dialog without starting a call.
        callDialog.setCancelable(true)
        callDialog.show()
    }
}
