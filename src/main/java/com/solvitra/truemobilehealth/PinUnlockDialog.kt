/*
 * Shows a full-screen PIN pad over the current activity and unlocks when four typed digits equal
 * the stored "user_pin". Each digit key appends to enteredPin and fills the matching indicator
 * circle. The fourth digit schedules submit, which either clears the entry with an error message
 * or starts GPSTracker and dismisses. Dismissal sends the pinUnlocked broadcast. A second panel
 * takes an email and password, checks them through tenantApi and on success opens
 * PinCreationDialog, while two logout helpers clear stored preferences under different rules.
 */
package com.solvitra.truemobilehealth

import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.solvitra.truemobilehealth.activities.ActivitiesService
import com.solvitra.truemobilehealth.receivers.NetworkChangeReceiver
import com.solvitra.truemobilehealth.services.GPSTracker

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lifecycle order matters here: onCreateDialog builds the Dialog, onCreateView inflates the
 * layout, onViewCreated wires keys and preferences, and onStart sizes the window.
 */
class PinUnlockDialog
/**
 * Empty constructor required for DialogFragment.
 */
() : DialogFragment() {
    // Both preferences and prefEditor are filled in onViewCreated and read with !! in
    // logoutResetPassword, so that method works only after the view has been created.
    private var preferences: SharedPreferences? = null
    private var prefEditor: SharedPreferences.Editor? = null
    // Holds the digits typed so far. Its length selects which circle keyListener fills and which
    // one the delete key empties; only reset and the delete key shorten it.
    var enteredPin = ""
    // All ten digit keys share this listener, which appends the key's own text. Example: pressing
    // 7 then 3 gives "73", length 2, so digit2 is filled.
    private val keyListener = View.OnClickListener { key ->
        enteredPin += (key as? TextView)?.text.toString()
        when (enteredPin.length) {
            1 -> view!!.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.filled_pin_circle)
            2 -> view!!.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.filled_pin_circle)
            3 -> view!!.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.filled_pin_circle)
            4 -> {
                view!!.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.filled_pin_circle)
                // The delay lets the fourth filled circle show before the panel slides and the PIN
                // is checked. The runnable reads view!!, so the dialog must still have its view
                // after DISMISS_DELAY ms.
                Handler().postDelayed({
                    val pinPanel = view!!.findViewById<LinearLayout>(R.id.pinPanel)
                    pinPanel.slide()
                    submit()
                }, DISMISS_DELAY)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.getWindow()
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // MATCH_PARENT on both axes makes the dialog window cover the whole screen instead of
        // wrapping the layout.
        window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(STYLE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_pin_entry, container, false)
        val window = dialog?.getWindow()
        // The transparent background leaves only the inflated layout visible until
        // setDialogBackground installs the BlurBuilder drawable.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.getDecorView()?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogBackground()
        setupKeyListeners()
        // Preferences are loaded here rather than in the constructor, because activity is only
        // available once the fragment is attached.
        preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        prefEditor = preferences!!.edit()
        // Sign-out hands control to the activity's showLogoutDialog and leaves this dialog open.
        this.view!!.findViewById<TextView>(R.id.btn_pin_sign_out).setOnClickListener {
            it.fade()
            activity.showLogoutDialog()
        }
        // Starting MobileVerificationLoginActivity does not dismiss this dialog, so no pinUnlocked
        // broadcast is sent at this point.
        this.view!!.findViewById<TextView>(R.id.btn_reset_pin).setOnClickListener {
            val intent = Intent(activity, MobileVerificationLoginActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // The broadcast goes out on every dismissal, including the successful path in submit. The
        // safe call sends nothing when the fragment has no activity.
        activity?.sendBroadcast(Intent("com.solvitra.solvitra.pinUnlocked"))
        super.onDismiss(dialog)
    }

    // This is an exact string comparison, so leading zeros count: "0123" does not match "123".
    private fun getValidPin(): Boolean {
        val pin = activity.getSettingsPrefs().getString("user_pin", "")
        return pin == enteredPin
    }

    // Called from keyListener once four digits are in. A wrong PIN shows msg_incorrect_pin and
    // clears all circles so entry starts over. A right PIN starts GPSTracker first and then
    // dismisses, which triggers the broadcast.
    internal fun submit() {
        if (!getValidPin()) {
            val pinInstructions: TextView = view!!.findViewById<TextView>(R.id.tv_pin_instruction)
            pinInstructions.text = activity.getString(R.string.msg_incorrect_pin)
            reset()
        } else {
            activity.startService(Intent(activity, GPSTracker::class.java))
            dismiss()
        }
    }

    private fun setDialogBackground() {
        val content = activity.findViewById<View>(android.R.id.content)
        val root = content.rootView
        root.setFitsSystemWindows(true)
        // A width of 0 means the root has not been laid out yet, so a capture taken now would have
        // no size. The listener waits for the first layout pass and removes itself, so the
        // background is built only once.
        if (root.width == 0) {
            val viewTreeObserver = root.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    root.viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                    // The dialog may already be gone when layout finishes, so the background is
                    // set only if it still exists.
                    if (dialog != null) {
                        dialog.window!!.setBackgroundDrawable(BlurBuilder.blur(activity, getScreenshot(root), BLUR_AMOUNT))
                    }

                }
            })
        } else {
            if (dialog != null) {
                dialog.window!!.setBackgroundDrawable(BlurBuilder.blur(activity, getScreenshot(root), BLUR_AMOUNT))
            }
        }
    }

    private fun setupKeyListeners() {
        // Delete empties the circle for the current length before trimming. For example, at "482"
        // it clears digit3 and leaves "48". When nothing has been entered, the key does nothing.
        view!!.findViewById<TextView>(R.id.keyDelete).setOnClickListener {
            it.fade()
            when (enteredPin.length) {
                1 -> view!!.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
                2 -> view!!.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
                3 -> view!!.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
                4 -> view!!.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
            }
            if (enteredPin.length > 0) {
                enteredPin = enteredPin.substring(0, enteredPin.length - 1)
            }
        }

        // Each key's displayed text is the digit that keyListener appends, so the layout text of
        // these views is the value entered.
        view!!.findViewById<TextView>(R.id.key0).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key1).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key2).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key3).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key4).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key5).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key6).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key7).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key8).setOnClickListener(keyListener)
        view!!.findViewById<TextView>(R.id.key9).setOnClickListener(keyListener)
    }

    // Clears the typed digits and all four circles. The instruction text stays as the caller set
    // it.
    private fun reset() {
        this.enteredPin = ""
        view!!.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
        view!!.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
        view!!.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
        view!!.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
    }

    // Slides the PIN panel out and, after 400 ms, swaps it for the reset panel. It shows the
    // cancel button and hides sign-out, so the two panels are never shown together.
    private fun resetPin() {
        view!!.findViewById<LinearLayout>(R.id.pinParent).slideOut()
        view!!.findViewById<LinearLayout>(R.id.pinParent).postDelayed(Runnable{
            view!!.findViewById<LinearLayout>(R.id.pinParent).hide()
            view!!.findViewById<LinearLayout>(R.id.pinResetParent).show()
            view!!.findViewById<TextView>(R.id.btn_cancel_pin_reset).show()
            view!!.findViewById<TextView>(R.id.btn_pin_sign_out).hide()
        },400)

    }

    // Reverses resetPin: it restores the enter-PIN text, the panels and the buttons, then drops
    // any partly typed PIN.
    private fun cancelReset() {
        val pinInstructions: TextView = view!!.findViewById<TextView>(R.id.tv_pin_instruction)
        pinInstructions.text = getString(R.string.msg_enter_pin)

        view!!.findViewById<LinearLayout>(R.id.pinResetParent).hide()
        view!!.findViewById<TextView>(R.id.btn_cancel_pin_reset).hide()
        view!!.findViewById<LinearLayout>(R.id.pinParent).show()
        view!!.findViewById<TextView>(R.id.btn_pin_sign_out).show()
        reset()
    }

    // Wires the reset panel. Every lookup uses view!!, so this must be called after the view
    // exists.
    fun setupResetFunctionality() {

        view!!.findViewById<TextView>(R.id.btn_cancel_pin_reset).setOnClickListener{
            cancelReset()
        }

        view!!.findViewById<TextView>(R.id.btn_validate_user).setOnClickListener{
            it.fade()
            // If either field is empty, the handler stops here and no network call is made.
            if (!getCredentialsValid()) {
                return@setOnClickListener
            }
            validateUser()
        }
        view!!.findViewById<EditText>(R.id.pin_email).requestFocus()
    }


    private fun validateUser() {
        val v = view!!.findViewById<EditText>(R.id.pin_email)
        v.hideKeyboard(activity)
        // The auth_token from getSharedPrefs is sent alongside a JSON body that holds the typed
        // email and password.
        val authToken = activity.getSharedPrefs().getString("auth_token", "")
        val json = JsonObject()
        json.addProperty("email", view!!.findViewById<EditText>(R.id.pin_email).getTextString())
        json.addProperty("password", view!!.findViewById<EditText>(R.id.pin_password).getTextString())

        // When offline, only a toast is shown and no request is queued, so the user must tap
        // again.
        if (!NetworkChangeReceiver.isNetworkConnected(activity)) {
            val toast = Toast.makeText(activity, getString(R.string.msg_no_network), Toast.LENGTH_SHORT)
            toast.show()
            toast.setGravity(Gravity.CENTER, 0, 0)
        } else {
            MainApplication.tenantApi.validateUser(authToken, json).enqueue(object : Callback<Void> {

                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    // A transport failure is only logged, and the user sees no message.
                    Log.e(javaClass.name, t?.message)
                }

                override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                    // A null response or any unsuccessful status is reported as an invalid login.
                    if (response != null && response.isSuccessful) {
                        view!!.findViewById<LinearLayout>(R.id.pinResetParent).slideOut()
                        // This follows the same 400 ms slide-then-swap pattern as resetPin, then
                        // shows PinCreationDialog on this fragment's fragmentManager.
                        view!!.findViewById<LinearLayout>(R.id.pinParent).postDelayed(Runnable{
                            view!!.findViewById<LinearLayout>(R.id.pinResetParent).hide()

                            PinCreationDialog.newInstance().show(fragmentManager, "PinCreationDialog")
                        },400)

                    } else {
                        val toast = Toast.makeText(activity, getString(R.string.msg_invalid_login), Toast.LENGTH_SHORT)
                        toast.show()
                        toast.setGravity(Gravity.CENTER, 0, 0)
                    }
                }
            })
        }
    }

    // Returns true only when both the email and the password fields are non-empty.
    private fun getCredentialsValid(): Boolean {
        return if (view!!.findViewById<EditText>(R.id.pin_email).getTextString().isEmpty() ||
                view!!.findViewById<EditText>(R.id.pin_password).getTextString().isEmpty()) {
            false
        } else {
            true
        }
    }

    /**
     * Logs a user out of the app. It clears all the shared preferences except a few and clears the
     * app's database tables.
     */
    private fun logout(context: Context) {
        // Logs the sign-out and unregisters Twilio before any stored data is cleared.
        context.logSessionEvent("Authentication", "Signed Out")
        AppHelper.unregisterTwilio(context)

        // keep the birthday and sober date markers across the clear
        val birthdaySeen = context.getSharedPrefs().getString("birthdaySeen", "")
        val birthdaySent = context.getSharedPrefs().getString("birthdaySent", "")
        val soberDateSeen = context.getSharedPrefs().getString("soberDateSeen", "")
        val soberDateSent = context.getSharedPrefs().getString("soberDateSent", "")

        // commit writes synchronously, so the clear is finished before the four saved markers are
        // written back below.
        context.getSharedPrefs().edit().clear().commit()

        context.getSharedPrefs().edit()
                .putString("birthdaySeen", birthdaySeen)
                .putString("birthdaySent", birthdaySent)
                .putString("soberDateSeen", soberDateSeen)
                .putString("soberDateSent", soberDateSent)
                .apply()

        // Also resets the last activities load marker and deletes the database tables. This
        // ensures the next user starts without cached data.
        AppHelper.LAST_ACTIVITIES_LOAD = ""

        DatabaseHandler.getInstance(context).deleteTables()

        context.stopService(Intent(context, ActivitiesService::class.java))
        Toast.makeText(context, context.getString(R.string.msg_logged_out), Toast.LENGTH_LONG).show()
    }

    /**
     * Logout before the user resets their password so that they are required to log in again.
     */
    private fun logoutResetPassword(sendExtra: Boolean) {
        activity.logSessionEvent("Authentication", "Signed Out")
        AppHelper.unregisterTwilio(activity)
        val authToken: String
        // Uses the current user's token when there is one, and otherwise the token from the
        // "preferences" file.
        if (AppHelper.getCurrentUser() == null) {
            authToken = preferences!!.getString("auth_token", "")
        } else {
            authToken = AppHelper.getCurrentUser()!!.auth_token
        }

        MainApplication.tenantApi.logoutUser(authToken)

        // The clear is committed before the "resetpin" flag is read, so the read sees the file as
        // it is after clearing.
        prefEditor!!.clear()
        prefEditor!!.commit()

        // With "resetpin" set (true when absent), this path turns the flag off and defers logout
        // to the next resume. The requested showDialog value is stored for that moment.
        if (preferences!!.getBoolean("resetpin", true)) {
            prefEditor!!.putBoolean("resetpin", false)
            prefEditor!!.putBoolean("logoutOnResume", true)
            prefEditor!!.putBoolean("showDialog", sendExtra)
            prefEditor!!.commit()

        } else {
            val logoutIntent = Intent(activity, LoginActivity::class.java)
            if (sendExtra) {
                logoutIntent.putExtra("showDialog", true)
            }
            // FLAG_ACTIVITY_NEW_TASK is added so LoginActivity opens in a new task. When the app
            // is in the background, the logout is instead deferred through logoutOnResume.
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (AppHelper.appInForeground()) {
                startActivity(logoutIntent)
            } else {
                prefEditor!!.putBoolean("logoutOnResume", true)
                prefEditor!!.putBoolean("showDialog", sendExtra)
                prefEditor!!.commit()
            }
        }
    }

    companion object {

        const val NAME = "PinUnlockDialog"
        /**
         * Delay in milliseconds between the fourth digit and submit.
         */
        const val DISMISS_DELAY: Long = 100
        /**
         * Blur strength passed to BlurBuilder.blur for the dialog background.
         */
        const val BLUR_AMOUNT = 20f


        /**
         * Create a new instance of PinUnlockDialog.
         */
        fun newInstance(): PinUnlockDialog {
            // The arguments start as an empty Bundle. isCancelable set to false means back presses
            // and outside touches do not dismiss the dialog.
            val fragment = PinUnlockDialog()
            fragment.setArguments(Bundle())
            fragment.isCancelable = false
            return fragment
        }
    }
}
