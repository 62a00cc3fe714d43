/*
 * Forwards a permission named in the broadcast's "permission" extra to the activity held by
 * MainApplication, requesting it together with microphone, calendar and full-screen-intent
 * permissions under request code 1000.
 */
package com.solvitra.truemobilehealth.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvitra.truemobilehealth.ExtensionsKt;
import com.solvitra.truemobilehealth.MainApplication;

public class RequestPermissionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        String permission = bundle.getString("permission", "");
        boolean isValid = !permission.isEmpty();

        // Nothing is requested when the extra is empty or absent, or when MainApplication has no
        // activity.
        if (isValid && MainApplication.getActivity() != null)
            ExtensionsKt.requestPermission(MainApplication.getActivity(),
                    new String[]{permission, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALENDAR,"android.permission.USE_FULL_SCREEN_INTENT"}, 1000);
    }
}
