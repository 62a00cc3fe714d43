/*
 * Stand-in for the view accessors that the kotlin-android-extensions plugin generated for
 * layout conversation_recycler_item; the plugin does not exist for this Kotlin.
 */
package kotlinx.android.synthetic.main.conversation_recycler_item.view

import android.view.View
import android.widget.TextView
import com.solvitra.truemobilehealth.R

val View.coachNameTv: TextView get() = findViewById(R.id.coachNameTv)
val View.timestampTv: TextView get() = findViewById(R.id.timestampTv)
val View.unreadIndicator: View get() = findViewById(R.id.unreadIndicator)
