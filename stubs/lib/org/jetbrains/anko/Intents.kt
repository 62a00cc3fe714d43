/* Stand-in for anko-commons (org.jetbrains.anko), which no registry serves: placing a phone call. */
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.makeCall(number: String): Boolean = try {
    startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    true
} catch (e: Exception) {
    false
}
