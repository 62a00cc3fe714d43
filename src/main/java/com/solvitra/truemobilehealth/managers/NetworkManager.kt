/*
 * Reports being offline by negating NetworkChangeReceiver's check, so callers test the failing
 * case directly.
 */
package com.solvitra.truemobilehealth.managers

import android.content.Context
import com.solvitra.truemobilehealth.receivers.NetworkChangeReceiver

object NetworkManager {
    fun isNotConnected(context: Context) = !NetworkChangeReceiver.isNetworkConnected(context)
}
