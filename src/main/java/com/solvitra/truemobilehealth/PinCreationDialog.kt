/*
 * Runs a full-screen dialog where the user picks a four-digit PIN by typing it twice on an
 * on-screen keypad. Once the view exists, the dialog puts a blurred screenshot of the activity
 * behind itself and wires the keypad. Each key press goes to keyListener, which adds a digit to
 * currentPin and fills one circle. On the fourth digit, the first round is copied into comparePin
 * and the keypad is cleared; the second round goes to submit, which either clears the keypad for
 * another try or saves the PIN and dismisses. Dismissing sends a broadcast and removes any
 * PinUnlockDialog fragment.
 */
package com.solvitra.truemobilehealth

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.solvitra.truemobilehealth.services.LocationsService

class PinCreationDialog : DialogFragment() {

    companion object {
        const val NAME = "PinCreationDialog"
        /**
         * Passed to BlurBuilder.blur for the background screenshot.
         */
        const val BLUR_AMOUNT = 15F
        /**
         * Delay in milliseconds between the fourth digit and the check that follows it.
         */
        const val DISMISS_DELAY = 100L

        fun newInstance(): PinCreationDialog {
            val fragment = PinCreationDialog()
            fragment.arguments = Bundle()
            // Not cancelable, so back presses and outside touches do not close the dialog; only a
            // matching PIN dismisses it.
            fragment.isCancelable = false
            return fragment
        }
    }

    /**
     * Digits typed in the current round, at most four before a check runs.
     */
    private var currentPin = ""
    /**
     * The first four-digit entry; it stays empty until the first round ends and is not cleared
     * when a confirmation fails.
     */
    private var comparePin = ""

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            // Stretches the window to full screen behind a translucent status bar, so the blurred
            // background covers the whole display.
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            setLayout(MATCH_PARENT, MATCH_PARENT)
        }
    }

    /**
     * A plain dialog with no title bar; onCreateView provides all of its content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_pin_creation, container, false)
        dialog?.window?.let {
            // A transparent window background lets the dialog show through until
            // setDialogBackground installs the blurred screenshot.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDialogBackground()
        setupKeyListeners()

        // The reset button is hidden because this dialog only creates a PIN.
        view.findViewById<TextView>(R.id.btn_reset_pin).hide()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        try {
            // Sent even when a step fails, since the catch only guards the fragment removal;
            // super.onDismiss still runs afterwards.
            activity!!.sendBroadcast(Intent("com.solvitra.solvitra.pinUnlocked"))
            fragmentManager!!.findFragmentByTag("PinUnlockDialog")?.also {
                fragmentManager!!.beginTransaction().remove(it).commit()
            }
        } catch (e: Exception) {
            // Something went wrong trying to dismiss the dialogs
        }
        super.onDismiss(dialog)
    }

    /**
     * True only when both rounds have the same four characters.
     */
    private val validPin get() = comparePin == currentPin

    private fun setDialogBackground() {
        activity.findViewById<View>(android.R.id.content).run {
            rootView.fitsSystemWindows = true

            // Capture the bitmap after it is drawn
            if (rootView.width > 0) {
                dialog?.let { it.window!!.setBackgroundDrawable(BlurBuilder.blur(activity, getScreenshot(rootView), BLUR_AMOUNT)) }
            } else {
                rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed at once so the screenshot and blur run a single time, not on
                        // every later layout pass.
                        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        dialog?.let { it.window!!.setBackgroundDrawable(BlurBuilder.blur(activity, getScreenshot(rootView), BLUR_AMOUNT)) }
                    }
                })
            }
        }
    }

    private fun setupKeyListeners() {
        view!!.findViewById<TextView>(R.id.keyDelete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                view.fade()
                // The circle for the current length is emptied before the last character is
                // dropped; for example "123" clears digit3 and becomes "12". On an empty PIN
                // nothing changes.
                when (currentPin.length) {
                    1 -> this@PinCreationDialog.view!!.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
                    2 -> this@PinCreationDialog.view!!.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
                    3 -> this@PinCreationDialog.view!!.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
                    4 -> this@PinCreationDialog.view!!.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
                }
                if (currentPin.isNotEmpty())
                    currentPin = currentPin.substring(0, currentPin.length - 1)
            }
        })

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

    private fun reset() {
        currentPin = ""
        view!!.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
        view!!.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
        view!!.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
        view!!.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
    }

    /**
     * On a mismatch, comparePin is kept, so the user types the confirmation again against the same
     * first PIN.
     */
    private fun submit() {
        if (!validPin) {
            view!!.findViewById<TextView>(R.id.tv_pin_instruction).text = activity.getString(R.string.msg_pins_dont_match)
            reset()
        } else {
            // Once the user gets a valid PIN we are good to navigate to checking for permissions
            MainActivity.showpermissionbox(activity)
            LocationsService.start(activity)
            activity.getSettingsPrefs().edit().putString("user_pin", currentPin).apply()
            dismiss()
        }
    }

    private val keyListener = View.OnClickListener {
        // Adds the tapped key's label text, which is its digit, to the current round.
        currentPin += (it as? TextView)?.text.toString()
        when (currentPin.length) {
            1 -> view!!.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.filled_pin_circle)
            2 -> view!!.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.filled_pin_circle)
            3 -> view!!.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.filled_pin_circle)
            // Only the fourth digit starts a check; for lengths above four, no branch matches.
            4 -> {
                view!!.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.filled_pin_circle)

                // Just short delay to allow the drawing to be seen as inputted by the user
                Handler().postDelayed({
                    // If we already have the first PIN input, then its time to check for match
                    if (comparePin.isNotEmpty()) {
                        submit()
                    } else {
                        view!!.findViewById<LinearLayout>(R.id.pinPanel).slide()

                        // The first round is kept in comparePin and the keypad is cleared so the
                        // same four circles can be used for the confirmation.
                        comparePin = currentPin
                        reset()

                        view!!.findViewById<TextView>(R.id.tv_pin_instruction).text = activity.getString(R.string.msg_confirm_pin)
                    }
                }, DISMISS_DELAY)
            }
        }
    }
}
