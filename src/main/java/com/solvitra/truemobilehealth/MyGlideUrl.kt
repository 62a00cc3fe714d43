package com.solvitra.truemobilehealth

import com.bumptech.glide.load.model.GlideUrl

/**
 * Glide URL that uses the given id as its cache key instead of the URL
 */
class MyGlideUrl(val url: String, val id: String) : GlideUrl(url) {
    /**
     * The cache is keyed on id alone, so two different URLs with the same id share one cached
     * image.
     */
    override fun getCacheKey(): String = id
}
