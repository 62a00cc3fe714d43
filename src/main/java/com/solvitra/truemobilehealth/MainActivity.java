package com.solvitra.truemobilehealth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.roughike.bottombar.BottomBar;

/**
 * The signed-in screen: an action bar with the screen's title and buttons, the tab content in
 * selectedTabFrame and the bottom bar of tabs. A PIN is asked for when it opens and whenever the
 * app comes back from the background.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_LOCATION = 1;

    public static boolean conversationOpen;
    public BottomBar bottomBar;
    private boolean pinRequired = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.action_bar);
        }
        bottomBar = findViewById(R.id.bottomBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ExtensionsKt.getSharedPrefs(this).getBoolean("logoutOnResume", false)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("showDialog", ExtensionsKt.getSharedPrefs(this).getBoolean("showDialog", false));
            ExtensionsKt.getSharedPrefs(this).edit().remove("logoutOnResume").remove("showDialog").apply();
            startActivity(intent);
            finish();
            return;
        }
        if (pinRequired && !AppHelper.skipPinForTwilio) {
            pinRequired = false;
            showPinGate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MainApplication.isBackgrounded()) {
            pinRequired = true;
        }
    }

    /** Asks for a new PIN when none is stored, otherwise for the stored one. */
    private void showPinGate() {
        if (getFragmentManager().findFragmentByTag(PinUnlockDialog.NAME) != null
                || getFragmentManager().findFragmentByTag(PinCreationDialog.NAME) != null) {
            return;
        }
        if (ExtensionsKt.getSettingsPrefs(this).getString("user_pin", "").isEmpty()) {
            PinCreationDialog.Companion.newInstance().show(getFragmentManager(), PinCreationDialog.NAME);
        } else {
            PinUnlockDialog.Companion.newInstance().show(getFragmentManager(), PinUnlockDialog.NAME);
        }
    }

    /** Asks for the location permission the journey needs, when it is not granted yet. */
    public static void showpermissionbox(Activity activity) {
        if (!ExtensionsKt.permissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ExtensionsKt.requestPermission(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }
}
