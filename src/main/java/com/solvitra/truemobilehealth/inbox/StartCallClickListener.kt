/*
 * Handles the Start Call button. It shows a modal loader and asks the tenant API to schedule a
 * call that invites the fragment's coach as a User. On success it opens the returned host join URL
 * in Chrome. Every other outcome (a missing URL, an error status or a failed request) closes the
 * loader and shows a long toast centred on the screen. enqueue keeps the request off the main
 * thread, and Retrofit on Android delivers the callbacks on the main thread.
 */
package com.solvitra.truemobilehealth.inbox

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import com.solvitra.truemobilehealth.Invitee
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.Scheduled_calls
import com.solvitra.truemobilehealth.scheduled_callsResponse
import com.solvitra.truemobilehealth.utils.Loader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class StartCallClickListener(private val videoCallListener: VideoCallClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The loader cannot be cancelled by the user, so only the response or failure callback
        // closes it.
        val loader = Loader(videoCallListener.fragment.activity, android.R.style.Theme_Translucent_NoTitleBar)
        loader.show()
        loader.setCancelable(false)
        loader.setCanceledOnTouchOutside(false)
        // activity!! throws if the fragment is detached, at which point the loader is already on
        // screen.
        val token = videoCallListener.fragment.activity!!.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getString("auth_token", "")
        val invitees = ArrayList<Invitee>()
        val invitee = Invitee()
        Log.d("Invitees", Invitee().toString())
        invitee.type = "User"
        // The single invitee is the fragment's coach, sent with type User.
        invitee.id = videoCallListener.fragment.coachId
        invitees.add(invitee)
        val videoCall = Scheduled_calls()
        videoCall.invitees = invitees
        MainApplication.tenantApi!!.scheduled_calls(token, videoCall).enqueue(object : Callback<scheduled_callsResponse> {
            override fun onResponse(call: Call<scheduled_callsResponse>, response: Response<scheduled_callsResponse>) {

                // Checking isShowing first avoids dismissing a loader that is already closed.
                if (loader.isShowing) {
                    loader.dismiss()
                }

                if (response.isSuccessful) {
                    Log.d("Responsehere", response.toString())
                    // A successful status is not enough on its own; without hostJoinUrl the user
                    // sees msg_hostUrl instead.
                    if (response.body()?.hostJoinUrl != null) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(response.body()?.hostJoinUrl)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // setPackage limits the intent to Chrome, so startActivity throws
                        // ActivityNotFoundException when no matching app is installed.
                        intent.setPackage("com.android.chrome")
                        videoCallListener.fragment.activity?.startActivity(intent)
                    } else {
                        val toast = Toast.makeText(videoCallListener.fragment.activity,
                                R.string.msg_hostUrl, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()

                    }
                } else {
                    // Any exception while building or showing the error toast is swallowed.
                    try {
                        val toast = Toast.makeText(videoCallListener.fragment.activity,
                                response.message(), Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } catch (ignored: Exception) {
                    }

                }
            }

            // Runs when no response was received, for example on a network error; t.message may be
            // null.
            override fun onFailure(call: Call<scheduled_callsResponse>, t: Throwable) {
                if (loader.isShowing) {
                    loader.dismiss()
                }
                val toast = Toast.makeText(videoCallListener.fragment.activity, t.message, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        })
    }
}
