/*
 * Top-level extension helpers used across the app: view visibility, animation and button-state
 * toggles, date string formatting, image rotation from EXIF data, preference access and sign-out
 * flows. Most helpers read the private "preferences" file. The sign-out paths clear that file but
 * carry four birthday and sober-date keys across the wipe, then delete the database tables and
 * stop ActivitiesService. The variants differ only in what follows: the login screen after the
 * confirmation dialog, the mobile verification login, or no navigation.
 */
package com.solvitra.truemobilehealth

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.support.annotation.LayoutRes
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.solvitra.truemobilehealth.activities.ActivitiesService
import com.solvitra.truemobilehealth.journey.LocationModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Inflates against this group so the parent's layout params apply. With the default false, the
 * inflated view comes back detached for the caller to add; with true, LayoutInflater returns this
 * group instead of the inflated root.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Opens the same "preferences" file as getSharedPrefs, so values written through either are
 * visible to the other.
 */
fun Context.getSharedPreferences(): SharedPreferences {
    return this.getSharedPreferences("preferences", Context.MODE_PRIVATE)
}

/**
 * Yields the empty default rather than null when no token has been stored.
 */
fun Context.getAuthToken(): String? = getSharedPreferences().getString("auth_token", "")

fun Context.setAuthToken(value: String?) {
}

private val timeFormat = SimpleDateFormat("H:mm:ss")

/**
 * Returns the latest location stored today for the saved client id (-1 if none is saved), or null
 * when today has no rows. Rows are ordered by parsing their date with "yyyy-MM-dd H:mm" and the
 * last one is taken. Because sortedBy is stable, rows within the same minute keep their stored
 * order. A date that does not match the pattern throws ParseException.
 */
fun Context.getLastLocation(): LocationModel? {
    val id = getSharedPrefs().getInt("client_id", -1)
    // Today's date, formatted in the device's time zone, is the key the database query matches on.
    val locations = DatabaseHandler.getInstance(this).getLocations(id, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    if (locations.isEmpty()) return null
    val sortedLocations = locations.sortedBy {
        SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US).parse(it.date)
    }
    return sortedLocations.last()
}

/**
 * Always returns a String: a missing token gives the empty default.
 */
fun getToken(context: Context)= context.getSharedPreferences().getString("auth_token", "").toString()

val Context.token: String
    /**
     * Without the renamed getter this property would compile to a static getToken(Context),
     * clashing with the function above on the JVM.
     */
    @JvmName("token") get() = getToken(this)

val Context.sharedPrefs: SharedPreferences
    /**
     * Renamed for the same reason: the default getter name would clash with
     * getSharedPrefs(Context) below.
     */
    @JvmName("sharedPrefs") get() = getSharedPrefs()

/**
 * Picks a background by the current hour. The "H" pattern gives 0 to 23. For example, at 07:30 the
 * hour is 7, which takes the morning branch. Hours 19 to 23 and 0 to 5 give evening, and 12 to 18
 * give afternoon. Nothing changes if the view or the id lookup is null.
 */
fun Context.changeBackground(view: View?, id: Int) {
    val time = timeFormat.format(Date())
    val hour = time.split(":")[0].toInt()
    val v = view?.findViewById<View>(id)
    if ((19 <= hour && 24 >= hour || hour >= 0 && 5 >= hour) && v != null) {
        v.background = ContextCompat.getDrawable(this, R.drawable.background_evening)
    }
    if (6 <= hour && 11 >= hour && v != null) {
        v.background = ContextCompat.getDrawable(this, R.drawable.background_morning)
    }
    if (12 <= hour && 18 >= hour && v != null) {
        v.background = ContextCompat.getDrawable(this, R.drawable.background_afternoon)
    }
}

/**
 * Silently does nothing when there is no action bar, no custom view, or no button with that id.
 */
fun AppCompatActivity.toggleButton(id: Int, visibility: Int) {
    this.supportActionBar?.let {
        val view = it.customView
        view?.let { customView ->
            val button = customView.findViewById<ImageButton>(id)
            button?.let { button1 ->
                button1.visibility = visibility
            }
        }
    }
}

/**
 * GONE also frees the view's layout space, unlike INVISIBLE.
 */
fun View.toggleVisible(shouldShow: Boolean) {
    this.visibility = if (shouldShow) View.VISIBLE else View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    this.visibility = View.GONE
}

fun View.fade() {
    // Four alpha keyframes give three equal segments of about 83 ms each: fade out, hold at 0,
    // fade back in. The view ends fully opaque.
    val alphaAnim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f, 0f, 1f)
    alphaAnim.duration = 250
    alphaAnim.start()
}

fun View.slide() {
    this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.slide_in_right))
}

fun View.slideOut() {
    this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.slide_out_left))
}

fun ImageButton.toggleSelected() {
    this.isSelected = !this.isSelected
}

fun ImageButton.select() {
    this.isSelected = true
}

fun ImageButton.deselect() {
    this.isSelected = false
}

/**
 * Dims to 30% alpha so the disabled state is visible; enable restores full opacity.
 */
fun ImageButton.disable() {
    this.isEnabled = false
    this.alpha = .3f
}

fun ImageButton.enable() {
    this.isEnabled = true
    this.alpha = 1f
}

/**
 * Builds a new formatter per call, using the default locale and time zone.
 */
fun Date?.format(s: String): String? = SimpleDateFormat(s).format(this)

fun String?.formatConversationTimestamp(): String? {
    // The input must include milliseconds. It has no zone, so it is read in the device's time
    // zone, and the output uses a 12-hour clock with an AM/PM marker.
    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(this)
    return date.format("MMM d, yyyy • hh:mm a")
}

/**
 * Declares the checked exception so Java callers must handle a parse failure.
 */
@Throws(ParseException::class)
fun String?.formatHeaderTimestamp(): String? {
    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(this)
    return date.format("EEEE, MMMM d, yyyy")
}

/**
 * The Z pattern appends an RFC 822 offset such as +0000.
 */
fun Date?.formatIso601(): String? = this.format("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

fun log(message: String) {
    Log.d("com.solvitra", message)
}

fun Context.getSharedPrefs(): SharedPreferences {
    return this.getSharedPreferences("preferences", Context.MODE_PRIVATE)
}

/**
 * Uses this view's window token; a null receiver passes a null token.
 */
fun View?.hideKeyboard(context: Context) {
    (context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(this?.windowToken, 0)
}

fun Context.permissionGranted(permission: String): Boolean = ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Disabled buttons drop to 50% alpha, unlike the 30% used for image buttons.
 */
fun Button.toggle(enable: Boolean) {
    if (enable) {
        this.isEnabled = true
        this.alpha = 1f
    } else {
        this.isEnabled = false
        this.alpha = .5f
    }
}

fun EditText.getTextString(): String = text.toString()

/**
 * Lowercases with the default locale.
 */
fun ServiceType.getRealName(): String = this.name.toLowerCase()

/**
 * Rotates the whole bitmap by the given degrees into a new bitmap, with filtering on. At 90 or 270
 * the width and height swap.
 */
fun Bitmap.rotate(currentOrientation: Int): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(currentOrientation.toFloat())
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Maps the standard EXIF orientation codes to the degrees needed to upright the image. Code 3
 * gives 180, 6 gives 90, 8 gives 270, and anything else gives 0. The URI's path is used as a file
 * path, and any failure reading it also yields 0.
 */
fun Uri.getOrientation(): Int {
    return try {
        val ei = ExifInterface(this.getPath())
        val currentOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        when (currentOrientation) {
            3 -> 180
            6 -> 90
            8 -> 270
            else -> 0
        }
    } catch (e: Exception) {
        0
    }

}

fun EditText.getAllSpans(): List<CustomImageSpan> {
    // Collects every CustomImageSpan across the full text, in the order getSpans reports them.
    return (text.getSpans(0, editableText.length, CustomImageSpan::class.java).toMutableList())
}

fun getScreenshot(view: View): Bitmap {
    // Bitmap.createBitmap throws for zero width or height, so the view must already be laid out.
    val screenshot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(screenshot)
    // Re-lays out the view at its current bounds before drawing it onto the canvas.
    view.layout(view.left, view.top, view.right, view.bottom)
    view.draw(canvas)
    return screenshot
}

/**
 * A separate "settings" file; the sign-out helpers here clear only "preferences".
 */
fun Context.getSettingsPrefs(): SharedPreferences {
    return this.getSharedPreferences("settings", Context.MODE_PRIVATE)
}

fun Activity.requestPermission(permissions: Array<out String>, code: Int) {
    // The request is asynchronous; the result arrives later in the activity's permission callback,
    // while the flag is set at once.
    ActivityCompat.requestPermissions(this, permissions, code)
    AppHelper.permissionRequested = true
}

fun isTMH(): Boolean = BuildConfig.FLAVOR == "trueMobileHealth"

/**
 * On "yes", sends the logout request with the stored token. Local sign-out then runs on success,
 * on an error response and on a network failure alike, so the user is signed out even offline.
 */
fun Context.showLogoutDialog() {
    AlertDialog.Builder(this)
            .setMessage(R.string.msg_logout_confirmation)
            .setPositiveButton(R.string.yes, { dialog, id ->

                val authToken = getSharedPrefs().getString("auth_token", "")
                MainApplication.tenantApi
                        .logoutUser(authToken)
                        .enqueue(object : Callback<User> {
                            override fun onResponse(call: Call<User>,
                                                    response: Response<User>) {
                                if (response.isSuccessful) {
                                    logout(this@showLogoutDialog)
                                } else {
                                    logout(this@showLogoutDialog)
                                    Log.e(javaClass.name, response.message())
                                }
                            }

                            override fun onFailure(call: Call<User>, t: Throwable) {
                                logout(this@showLogoutDialog)
                                Log.e(javaClass.name, t.message)
                            }
                        })
            })
            .setNegativeButton(R.string.cancel, { dialog, id ->
                dialog.dismiss()
            })
            .create()
            .show()
}

/**
 * Public entry to pinlogout below.
 */
fun Activity.Pinlogout() {
    pinlogout(this)
}
/**
 * Performs the same local cleanup as logout but shows no toast and starts no activity.
 */
fun Activity.Acceptlogout() {
    val context: Context = this
    context.logSessionEvent("Authentication", "Signed Out")
    AppHelper.unregisterTwilio(context)
    // These four values are read before the wipe so they can be written back afterward.
    val birthdaySeen = context.getSharedPrefs().getString("birthdaySeen", "")
    val birthdaySent = context.getSharedPrefs().getString("birthdaySent", "")
    val soberSeen = context.getSharedPrefs().getString("soberDateSeen", "")
    val soberSent = context.getSharedPrefs().getString("soberDateSent", "")
    // commit finishes the clear synchronously before the restoring edit is applied.
    context.getSharedPrefs().edit().clear().commit()
    context.getSharedPrefs().edit()
            .putString("birthdaySeen", birthdaySeen)
            .putString("birthdaySent", birthdaySent)
            .putString("soberDateSeen", soberSeen)
            .putString("soberDateSent", soberSent)
            .apply()
    // Resets AppHelper's LAST_ACTIVITIES_LOAD value to empty.
    AppHelper.LAST_ACTIVITIES_LOAD = ""
    DatabaseHandler.getInstance(context).deleteTables()
    context.stopService(Intent(context, ActivitiesService::class.java))

}
/**
 * Bolds the characters from start up to, but not including, end. For example, "Hello
 * world".inBold(0, 5) bolds "Hello". The inclusive flags make text inserted later at either edge
 * bold too. Out-of-range indices make setSpan throw.
 */
fun String.inBold(start: Int, end: Int): SpannableStringBuilder {
    val str = SpannableStringBuilder(this)
    str.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            end,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
    )
    return str
}

/**
 * Shared completion path for the logout dialog: it does the cleanup, then shows a toast and opens
 * LoginActivity.
 */
private fun logout(context: Context) {
    context.logSessionEvent("Authentication", "Signed Out")
    AppHelper.unregisterTwilio(context)
    val birthdaySeen = context.getSharedPrefs().getString("birthdaySeen", "")
    val birthdaySent = context.getSharedPrefs().getString("birthdaySent", "")
    val soberSeen = context.getSharedPrefs().getString("soberDateSeen", "")
    val soberSent = context.getSharedPrefs().getString("soberDateSent", "")
    context.getSharedPrefs().edit().clear().commit()
    context.getSharedPrefs().edit()
            .putString("birthdaySeen", birthdaySeen)
            .putString("birthdaySent", birthdaySent)
            .putString("soberDateSeen", soberSeen)
            .putString("soberDateSent", soberSent)
            .apply()
    AppHelper.LAST_ACTIVITIES_LOAD = ""
    DatabaseHandler.getInstance(context).deleteTables()
    context.stopService(Intent(context, ActivitiesService::class.java))
    Toast.makeText(context, context.getString(R.string.msg_logged_out), Toast.LENGTH_LONG).show()
    context.startActivity(Intent(context, LoginActivity::class.java))
}
/**
 * Same cleanup as logout, then hands the activity to MobileVerificationLoginActivity.login instead
 * of the plain login screen.
 */
private fun pinlogout(activity: Activity) {
    val context: Context = activity
    context.logSessionEvent("Authentication", "Signed Out")
    AppHelper.unregisterTwilio(context)
    val birthdaySeen = context.getSharedPrefs().getString("birthdaySeen", "")
    val birthdaySent = context.getSharedPrefs().getString("birthdaySent", "")
    val soberSeen = context.getSharedPrefs().getString("soberDateSeen", "")
    val soberSent = context.getSharedPrefs().getString("soberDateSent", "")
    context.getSharedPrefs().edit().clear().commit()
    context.getSharedPrefs().edit()
            .putString("birthdaySeen", birthdaySeen)
            .putString("birthdaySent", birthdaySent)
            .putString("soberDateSeen", soberSeen)
            .putString("soberDateSent", soberSent)
            .apply()
    AppHelper.LAST_ACTIVITIES_LOAD = ""
    DatabaseHandler.getInstance(context).deleteTables()
    activity.stopService(Intent(context, ActivitiesService::class.java))
    MobileVerificationLoginActivity.login(activity)
}
