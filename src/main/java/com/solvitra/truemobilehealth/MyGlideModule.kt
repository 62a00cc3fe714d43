package com.solvitra.truemobilehealth

import com.bumptech.glide.module.AppGlideModule

/**
 * Application Glide module
 */
class MyGlideModule : AppGlideModule()
