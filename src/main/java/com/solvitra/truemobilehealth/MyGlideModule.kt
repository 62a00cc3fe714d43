package com.solvitra.truemobilehealth

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Application Glide module
 */
@GlideModule
class MyGlideModule : AppGlideModule()
