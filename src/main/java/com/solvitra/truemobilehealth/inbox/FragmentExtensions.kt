package com.solvitra.truemobilehealth.inbox

import android.app.Activity
import android.app.Fragment
import android.view.View

/** The fragment's activity; it must be attached. */
internal fun Fragment.requireActivity(): Activity = activity ?: throw IllegalStateException("$this not attached to an activity")

/** The fragment's view; it must have one. */
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("$this has no view")
