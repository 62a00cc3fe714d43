/*
 * A full-screen dialog takes the user through changing a four-digit PIN in three stages: enter the
 * current PIN, enter a new one, then confirm it. Digit keys append to currentPin and fill the
 * indicator circles. On the fourth digit, a short delayed task picks the stage from
 * currentSavedPin and comparePin. The current PIN is checked against the "user_pin" settings
 * preference, and the confirmed new PIN is written back there by submit, which then removes the
 * fragment. reset clears the typed digits between stages, and the background follows the hour of
 * day.
 */
package com.solvitra.truemobilehealth.inbox

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.fade
import com.solvitra.truemobilehealth.getSettingsPrefs
import com.solvitra.truemobilehealth.hide
import com.solvitra.truemobilehealth.show
import com.solvitra.truemobilehealth.slide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UpdatePinFragment : DialogFragment() {

    override fun onStart() {
        super.onStart()
        // This runs after super.onStart has shown the dialog, so the window exists and can be
        // stretched to fill the screen.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        // Without a title bar, the inflated layout is the whole dialog content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.dialog_pin_creation, container, false)
        // A transparent window background lets the layout's own time-of-day background show
        // instead of the default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    /**
     * The view exists by now, so the first stage is set up here: the prompt asks for the current
     * PIN, cancel is visible and the reset button is hidden.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        changeBackground(view)
        setupKeyListeners()
        view.findViewById<TextView>(R.id.tv_pin_instruction).text =
            getString(R.string.msg_enter_current_pin)
        view.findViewById<TextView>(R.id.btn_cancel_pin_update).show()
        view.findViewById<TextView>(R.id.btn_reset_pin).hide()
    }

    /**
     * All ten digit keys share this listener, which appends the key's label to currentPin. For
     * example, tapping 1, 2, 3, 4 builds "1234" and fills digit1 through digit4 in turn.
     */
    private val keyListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            currentPin += (v as? TextView)?.text.toString()
            when (currentPin.length) {
                1 -> view.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.filled_pin_circle)
                2 -> view.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.filled_pin_circle)
                3 -> view.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.filled_pin_circle)
                4 -> {
                    view.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.filled_pin_circle)

                    // Waiting DISMISS_DELAY (100 ms) lets the fourth circle show as filled before
                    // the stage logic runs and may clear it.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            // The stage comes from state alone. An empty currentSavedPin means the
                            // current PIN is still unverified. A non-empty comparePin means this
                            // entry is the confirmation. Otherwise this is the first entry of the
                            // new PIN.
                            when {
                                currentSavedPin.isEmpty() -> {

                                    val pinPanel = view.findViewById<LinearLayout>(R.id.pinPanel)
                                    pinPanel.slide()

                                    val pref = activity.getSettingsPrefs()
                                    // A match stores the entry in currentSavedPin, which moves
                                    // every later four-digit entry past this branch. A mismatch
                                    // leaves the state unchanged, so the user retries the current
                                    // PIN.
                                    if (currentPin == pref.getString("user_pin", "")) {
                                        currentSavedPin = currentPin
                                        reset()
                                        view.findViewById<TextView>(R.id.tv_pin_instruction).text =
                                            getString(R.string.msg_enter_new_pin)
                                    } else {
                                        view.findViewById<TextView>(R.id.tv_pin_instruction).text =
                                            getString(R.string.msg_incorrect_pin)
                                        reset()
                                    }
                                }
                                comparePin.isNotEmpty() -> submit()
                                else -> {
                                    view.findViewById<LinearLayout>(R.id.pinPanel).slide()
                                    // This keeps the first new-PIN entry so the next four digits
                                    // are routed to submit and compared with it.
                                    comparePin = currentPin
                                    reset()
                                    view.findViewById<TextView>(R.id.tv_pin_instruction).text =
                                        getString(R.string.msg_confirm_pin)
                                }
                            }
                        }
                    }, DISMISS_DELAY)
                }
            }
        }
    }

    /**
     * This is true when the confirmation entry equals the first new-PIN entry held in comparePin.
     */
    private val validPin: Boolean
        get() = comparePin == currentPin

    fun submit() {

        // On a mismatch only currentPin is cleared and comparePin stays set, so the next entry is
        // checked again against the same first entry.
        if (!validPin) {
            view.findViewById<TextView>(R.id.tv_pin_instruction).text =
                getString(R.string.msg_pins_dont_match)
            reset()
        } else {
            // The new PIN replaces the "user_pin" value that the first stage compared against.
            activity.getSettingsPrefs().edit()
                .putString("user_pin", currentPin)
                .apply()
            fragmentManager!!.beginTransaction().remove(this).commit()
            Toast.makeText(activity, getString(R.string.msg_pin_updated), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the typed digits and circles are cleared, and the stage fields are kept. Callers set
     * the prompt text themselves.
     */
    fun reset() {
        currentPin = ""
        view.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
        view.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
        view.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
        view.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
    }

    private fun setupKeyListeners() {

        view.findViewById<TextView>(R.id.keyDelete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The circle at the index of the last typed digit is emptied before that digit is
                // dropped. For example, "12" empties digit2 and leaves "1". With nothing typed,
                // nothing changes.
                v.fade()

                when (currentPin.length) {
                    1 -> view.findViewById<ImageView>(R.id.digit1).setImageResource(R.drawable.empty_pin_circle)
                    2 -> view.findViewById<ImageView>(R.id.digit2).setImageResource(R.drawable.empty_pin_circle)
                    3 -> view.findViewById<ImageView>(R.id.digit3).setImageResource(R.drawable.empty_pin_circle)
                    4 -> view.findViewById<ImageView>(R.id.digit4).setImageResource(R.drawable.empty_pin_circle)
                }

                if (currentPin.isNotEmpty()) currentPin = currentPin.substring(0, currentPin.length - 1)
            }
        })


        view.findViewById<TextView>(R.id.btn_cancel_pin_update).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        view.findViewById<TextView>(R.id.key0).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key1).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key2).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key3).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key4).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key5).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key6).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key7).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key8).setOnClickListener(keyListener)
        view.findViewById<TextView>(R.id.key9).setOnClickListener(keyListener)

    }

    private fun changeBackground(view: View) {
        // The "H" pattern gives a 0–23 hour, and the part before the first colon is parsed. For
        // example, "14:05:09" gives 14, which selects the afternoon background.
        val simpleDateFormat = SimpleDateFormat("H:mm:ss", Locale.US)
        val date = Date()
        val time = simpleDateFormat.format(date)
        val timeOfDay = time.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val hour = Integer.parseInt(timeOfDay[0])

        /** Evening  */
        if ((hour in 19..24) || (hour >= 0 && hour <= 5)) {
            view.background = ContextCompat.getDrawable(activity, R.drawable.background_evening)
        }
        /** Morning  */
        if (hour in 6..11) {
            view.background = ContextCompat.getDrawable(activity, R.drawable.background_morning)
        }
        /** Afternoon  */
        if (hour in 12..18) {
            view.background = ContextCompat.getDrawable(activity, R.drawable.background_afternoon)
        }
    }

    companion object {

        const val NAME = "UpdatePinFragment"
        /**
         * This is the delay in milliseconds between the fourth digit and the stage logic.
         */
        const val DISMISS_DELAY = 100L
        @JvmStatic
        fun newInstance() = UpdatePinFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * This stays empty until the current PIN matches the stored one, then holds it and marks that
     * stage as passed.
     */
    var currentSavedPin = ""
    /**
     * These are the digits typed in the current stage, at most four before the stage logic runs.
     */
    var currentPin = ""
    /**
     * This holds the first entry of the new PIN and stays empty until that entry is made.
     */
    var comparePin = ""
}
