/*
 * Callback taking a result URL; onComplete's empty default body makes overriding optional.
 */
package com.solvitra.truemobilehealth

interface S3CompletionListener {
    fun onComplete(resultUrl: String) {}
}
