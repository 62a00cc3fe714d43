/*
 * Reacts to connectivity broadcasts by comparing the current connection type with the last one
 * stored in AppHelper. When a change lands on a connected state, it starts the services that
 * upload queued offline progress deletions and additions, and also the GPS tracker. The static
 * helpers map the active network to this receiver's own codes and also serve as plain connectivity
 * checks.
 */
package com.solvitra.truemobilehealth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.activities.AddProgressService;
import com.solvitra.truemobilehealth.activities.DeleteProgressService;
import com.solvitra.truemobilehealth.services.GPSTracker;

import java.text.SimpleDateFormat;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private DatabaseHandler dbHandler;
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private boolean stateChanged = false;

    /**
     * App-specific codes, not the ConnectivityManager constants; AppHelper stores one of these as
     * the last seen status.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        dbHandler = DatabaseHandler.getInstance(context);

        int status = getConnectivityStatus(context);

        // A stored value of 1000 is overwritten with the current status here, so the comparison
        // below finds no difference on this call.
        if (AppHelper.getLastNetworkStatus() == 1000) {
            AppHelper.setLastNetworkStatus(status);
        }

        if (status != AppHelper.getLastNetworkStatus()) {
            AppHelper.setLastNetworkStatus(status);
            // stateChanged is only ever set to true and never cleared, so once this object has
            // seen a change, any later connected call on the same object also starts the services.
            stateChanged = true;
        }
        if (stateChanged) {
            // Queries the network again instead of reusing status; only WiFi or mobile counts as
            // connected here.
            if (getConnectivityStatus(context) != TYPE_NOT_CONNECTED) {
                Log.d("Network Status", getConnectivityStatusString(context));

                // Each sync service starts only when its offline queue has entries, while the GPS
                // tracker starts on every connected change.
                if (AppHelper.getOfflineProgressDel().size() > 0) {
                    Intent i = new Intent(context, DeleteProgressService.class);
                    context.startService(i);
                }
                if (AppHelper.getOfflineProgressAdd().size() > 0) {
                    Intent i = new Intent(context, AddProgressService.class);
                    context.startService(i);
                }

                Intent g = new Intent(context, GPSTracker.class);
                context.startService(g);
            }
        }
    }

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, or one of any type other than WiFi or mobile, maps to
        // TYPE_NOT_CONNECTED.
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        // getConnectivityStatus returns only 0, 1 or 2, so one branch always matches and null is
        // never returned.
        String status = null;
        if (conn == NetworkChangeReceiver.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == NetworkChangeReceiver.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == NetworkChangeReceiver.TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }

    public static Boolean isNetworkConnected(Context context) {
        if (getConnectivityStatus(context) == TYPE_NOT_CONNECTED) {
            return false;
        } else {
            return true;
        }
    }
}
