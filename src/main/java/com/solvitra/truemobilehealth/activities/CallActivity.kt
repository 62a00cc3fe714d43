/*
 * Runs a single call through Twilio Voice. onCreate checks the microphone permission; placeCall
 * then either accepts the stored CallInvite or fetches an access token from the tenant API and
 * dials out. The Call.Listener callbacks update the status line and the timer. connectedAt stays 0
 * until onConnected, which lets onDisconnected tell a completed call from a cancelled one.
 */
package com.solvitra.truemobilehealth.activities

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.widget.Chronometer
import android.widget.TextView
import com.google.gson.JsonElement
import com.solvitra.truemobilehealth.AppHelper
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.getToken as authToken
import com.solvitra.truemobilehealth.logVoiceEvent
import com.solvitra.truemobilehealth.permissionGranted
import com.solvitra.truemobilehealth.requestPermission
import com.solvitra.truemobilehealth.services.MyFirebaseMessagingService
import com.twilio.voice.Call
import com.twilio.voice.CallInvite
import com.twilio.voice.Voice
import retrofit2.Callback
import retrofit2.Response

/**
 * The audio call screen: fetches a Twilio access token, calls the contact (extra coachNumber, else
 * coachId) or answers the incoming call, shows ringing, connected and the duration, and hangs up.
 */
class CallActivity : AppCompatActivity(), Call.Listener {
    /**
     * Null until an invite is accepted or an outgoing call is made.
     */
    private var call: Call? = null
    private var connectedAt = 0L

    /** Opened with no contact to call (the incoming call's Answer), the screen answers the pending invite. */
    private val invite by lazy { pendingInvite.takeIf { !intent.hasExtra("coachNumber") && !intent.hasExtra("coachId") } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        AppHelper.skipPinForTwilio = true
        findViewById<TextView>(R.id.call_name).text = invite?.from ?: intent.getStringExtra("caller_name")
        // With a live call, disconnect leads to onDisconnected, which closes the screen; with no
        // call yet, the screen closes at once.
        findViewById<TextView>(R.id.btn_hang_up).setOnClickListener { call?.disconnect() ?: finish() }
        if (permissionGranted(Manifest.permission.RECORD_AUDIO)) {
            placeCall()
        } else {
            requestPermission(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denial, or an empty result when the request is cancelled, closes the screen, because a
        // call cannot go ahead without the microphone.
        if (requestCode == REQUEST_AUDIO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) placeCall() else finish()
    }

    private fun placeCall() {
        status(R.string.call_connecting)
        invite?.let {
            // Cleared before accepting, so the screen cannot answer the same invite a second time
            // if it is opened again later.
            pendingInvite = null
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(MyFirebaseMessagingService.CALL_NOTIFICATION)
            call = it.accept(this, this)
            return
        }
        // An empty string is sent when no push token is stored.
        val device = getSharedPreferences("device", Context.MODE_PRIVATE).getString("firebase_token", "")
        MainApplication.tenantApi.getAccessToken(authToken(this), "android", device, "production").enqueue(object : Callback<JsonElement> {
            override fun onResponse(request: retrofit2.Call<JsonElement>, response: Response<JsonElement>) {
                val token = response.body()?.asJsonObject?.get("token")?.asString
                // If the token is missing or the screen is already closing, the attempt ends here
                // as failed and no call is made.
                if (token == null || isFinishing) return failed()
                // coachNumber wins over coachId; coachId 42 becomes "42", and with neither extra
                // set the target is "0".
                val to = intent.getStringExtra("coachNumber") ?: intent.getIntExtra("coachId", 0).toString()
                call = Voice.call(this@CallActivity, token, mapOf("to" to to, "callee_type" to (intent.getStringExtra("callee_type") ?: "coach")), this@CallActivity)
            }

            override fun onFailure(request: retrofit2.Call<JsonElement>, t: Throwable) = failed()
        })
    }

    private fun failed() {
        status(R.string.call_failed)
        logVoiceEvent("Failed", true)
    }

    private fun status(text: Int) {
        findViewById<TextView>(R.id.call_status).setText(text)
    }

    override fun onRinging(call: Call) = status(R.string.call_ringing)

    override fun onConnected(call: Call) {
        status(R.string.call_connected)
        connectedAt = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.call_duration).apply { base = connectedAt; start() }
    }

    override fun onDisconnected(call: Call) {
        // seconds stays null when the call never connected; connected at 10,000 ms and ended at
        // 75,500 ms, it is 65,500 / 1000 = 65.
        val seconds = if (connectedAt == 0L) null else (SystemClock.elapsedRealtime() - connectedAt) / 1000
        logVoiceEvent(if (seconds == null) "Cancelled" else "Completed", true, seconds)
        finish()
    }

    override fun onDestroy() {
        // Leaving the screen also ends any call still open.
        call?.disconnect()
        super.onDestroy()
    }

    companion object {
        /**
         * This request code is the one onRequestPermissionsResult checks before it places the
         * call.
         */
        private const val REQUEST_AUDIO = 1

        /** The latest incoming call, until it is answered. */
        @JvmStatic
        var pendingInvite: CallInvite? = null

        /**
         * Carries no extras, so the caller must add coachNumber or coachId; without them the
         * screen answers pendingInvite instead.
         */
        fun getOutgoingIntent(context: Context) = Intent(context, CallActivity::class.java)
    }
}
