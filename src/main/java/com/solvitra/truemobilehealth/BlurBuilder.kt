package com.solvitra.truemobilehealth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

object BlurBuilder {
    private const val BLUR_RADIUS = 7.5f
    private const val MAX_BLUR = 25f
    private const val BITMAP_SCALE = 0.4f

    /**
     * Output is at 40% of the source size, e.g. 1000x600 becomes 400x240, so it must be stretched
     * to cover the original area.
     */
    fun blur(context: Context, image: Bitmap, amount: Float? = null): BitmapDrawable {
        val width = Math.round(image.width * BITMAP_SCALE)
        val height = Math.round(image.height * BITMAP_SCALE)
        val inputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
        // Starts as a copy of the scaled input and is then overwritten with the blurred pixels.
        val outputBitmap = Bitmap.createBitmap(inputBitmap)
        // A new RenderScript context is created on every call and destroyed once the blur is copied.
        val rs = RenderScript.create(context)
        val intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        val tmpIn = Allocation.createFromBitmap(rs, inputBitmap)
        val tmpOut = Allocation.createFromBitmap(rs, outputBitmap)
        // Set the blur radius
        intrinsicBlur.setRadius(amount ?: BLUR_RADIUS)
        intrinsicBlur.setInput(tmpIn)
        // Start the ScriptIntrinisicBlur
        intrinsicBlur.forEach(tmpOut)
        // Copy the output to the blurred bitmap
        tmpOut.copyTo(outputBitmap)
        rs.destroy()
        return BitmapDrawable(context.resources, outputBitmap)
    }
}
