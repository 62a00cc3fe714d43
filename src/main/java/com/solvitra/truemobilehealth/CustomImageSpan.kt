/*
 * An ImageSpan that draws a bitmap inline in text and also carries a uri and a tag, which start as
 * null and empty.
 */
package com.solvitra.truemobilehealth

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.style.ImageSpan

class CustomImageSpan(context: Context, bitmap: Bitmap, verticalAlignment: Int) : ImageSpan(context, bitmap, verticalAlignment) {
    var uri: Uri? = null
    var tag: String = ""
}
