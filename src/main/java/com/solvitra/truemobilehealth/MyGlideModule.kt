package com.solvitra.truemobilehealth

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.target.ViewTarget

/**
 * Application Glide module
 */
@GlideModule
class MyGlideModule : AppGlideModule() {

    /** Glide keeps its request under its own tag id, so the views' plain tags stay the app's. */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Glide only accepts a tag id before any view target is created, so it has to be set here,
        // at module setup.
        ViewTarget.setTagId(R.id.glide_tag)
    }
}
