/*
 * Asks the tenant API for an access token and room name, then connects to that room with the
 * activity as its listener. The room handle ties hang-up and teardown together: disconnecting
 * leads to onDisconnected, which closes the screen.
 */
package com.solvitra.truemobilehealth.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.solvitra.truemobilehealth.AppHelper
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.VideoCallResponse
import com.solvitra.truemobilehealth.getToken as authToken
import com.twilio.video.Room
import com.twilio.video.Video
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The video call screen: gets a token and room for the contact (extra coachId) and joins it with
 * the local preview; hanging up leaves the room.
 */
class VideoCallActivity : AppCompatActivity(), Room.Listener {
    /**
     * Null until the token reply arrives and connect is called; other code can read it but only
     * this class sets it.
     */
    var room: Room? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)
        AppHelper.skipPinForTwilio = true
        // Before a room exists the button closes the screen directly; afterwards it only
        // disconnects, and onDisconnected does the closing.
        findViewById<TextView>(R.id.btn_video_hang_up).setOnClickListener { room?.disconnect() ?: finish() }
        status(R.string.call_connecting)
        // An intent without coachId asks for invitee 0; missing callee_type and media_type fall
        // back to coach and audio_video.
        val args = hashMapOf<String, Any>("invitee_id" to intent.getIntExtra("coachId", 0),
                "callee_type" to (intent.getStringExtra("callee_type") ?: "coach"),
                "media_type" to (intent.getStringExtra("media_type") ?: "audio_video"))
        MainApplication.tenantApi.getVideoAccessToken(authToken(this), args).enqueue(object : Callback<VideoCallResponse> {
            override fun onResponse(call: Call<VideoCallResponse>, response: Response<VideoCallResponse>) {
                val body = response.body()
                // A reply without a body, or one that lands after the screen began closing, shows
                // failure and joins no room.
                if (body == null || isFinishing) return status(R.string.call_failed)
                room = Video.connect(this@VideoCallActivity, body.token, body.room, this@VideoCallActivity)
            }

            override fun onFailure(call: Call<VideoCallResponse>, t: Throwable) = status(R.string.call_failed)
        })
    }

    private fun status(text: Int) {
        findViewById<TextView>(R.id.video_call_status).setText(text)
    }

    override fun onConnected(room: Room) = status(R.string.call_connected)

    override fun onDisconnected(room: Room) = finish()

    override fun onDestroy() {
        room?.disconnect()
        super.onDestroy()
    }

    companion object {
        fun getOutgoingIntent(context: Context) = Intent(context, VideoCallActivity::class.java)
    }
}
